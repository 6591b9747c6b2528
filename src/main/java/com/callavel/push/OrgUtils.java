/*
 * Resolves push targets to person ids, and person ids to terminals, by querying organisation
 * tables through DBUtils. getPersons decides by the targets' shape: a "*" anywhere selects every
 * loaded person, and entries starting with "/" match as org-path prefixes against each person's
 * fids. Other entries are taken as person ids. getTerminals loads a person's active terminals and
 * filters them by requested type or, when no type is requested, keeps the defaults. Database
 * errors are logged and give empty or partial results rather than exceptions.
 */
package com.callavel.push;

import com.callavel.push.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class OrgUtils {
	
	public static final Logger logger = Logger.getLogger(OrgUtils.class);
	
	private static boolean hasWildcard(Set<String> targets) {
		for(String str : targets) {
			if("*".equals(str)) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean hasPathPrefix(Set<String> targets) {
		for(String str : targets) {
			if(str.startsWith("/")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a map from each person id to every fid it has among the rows this query selects, so a
	 * person with several rows collects several fids.
	 */
	private static Map<String,Set<String>> loadPersonFids() {
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = DBUtils.getConnection();
			ps = con.prepareStatement("select sFID as sFID, sPersonID as sPersonID from SA_OPOrg where sValidState>0 and sOrgKindID='psm'");
			rs = ps.executeQuery();
			while(rs.next()) {
				String sFID = rs.getString("sFID");
				String sPersonID = rs.getString("sPersonID");
				Set<String> fids = map.get(sPersonID);
				if(fids == null) {
					fids = new HashSet<String>();
					map.put(sPersonID, fids);
				}
				fids.add(sFID);
			}
		} catch (Exception e) {
			// On failure the map read so far is returned, so targets resolve against whatever rows
			// arrived before the error.
			logger.error(e.getMessage() + "", e);
		} finally {
			// Each resource is closed in its own try so that one failing close does not skip the
			// others.
			try {
				if(rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			try {
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}

		}
	

		return map;
	}
	
	public static Set<String> getPersons(Set<String> targets) {
		Set<String> persons = new HashSet<String>();
		// The wildcard outranks every other target, e.g. {"*", "p1"} returns all loaded persons,
		// not only p1.
		if(hasWildcard(targets)) {
			persons.addAll(loadPersonFids().keySet());
		} else if(hasPathPrefix(targets)){
			// Mixed targets work in this branch: {"/org/dept", "p7"} adds each person with a fid
			// under /org/dept plus p7 exactly as given.
			Map<String, Set<String>> map = loadPersonFids();
			for(String target : targets) {
				if(target.startsWith("/")) {
					for(String personId : map.keySet()) {
						for(String fid : map.get(personId)) {
							if(fid.startsWith(target)) {
								persons.add(personId);
							}
						}
					}
				} else {
					persons.add(target);
				}
			}
			
		} else {
			// With no "*" and no "/" entries the targets are returned as person ids without any
			// query, so unknown ids pass through unchecked.
			persons.addAll(targets);
		}
		return persons;
	}
	
	private static Set<Terminal> loadTerminals(String personId) {
		Set<Terminal> terminals = new HashSet<Terminal>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = DBUtils.getConnection();
			ps = con.prepareStatement("select sTypeID as sTypeID, sAccountNumber as sAccountNumber, sProtocol as sProtocol, sIsDefault as sIsDefault from SA_Terminal where sValidState=1 and sPersonID=?");
			ps.setString(1, personId);
			rs = ps.executeQuery();
			while(rs.next()) {
				String sTypeID = rs.getString("sTypeID");
				String sAccountNumber = rs.getString("sAccountNumber");
				String sProtocol = rs.getString("sProtocol");
				
				// sIsDefault is read as an int and only the value 1 marks a default terminal.
				int sIsDefault = rs.getInt("sIsDefault");
				terminals.add(new Terminal(sAccountNumber, sTypeID, sProtocol, sIsDefault == 1));
			}
		} catch (Exception e) {
			logger.error(e.getMessage() + "", e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			try {
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}

		}
	

		return terminals;
	}
	
	
	public static Set<Terminal> getTerminals(String user, Set<String> terminalTypes) {
		Set<Terminal> result = new HashSet<Terminal>();
		Set<Terminal> userTerminals = loadTerminals(user);
		// Requested types are matched exactly, e.g. {"MobileDevice"} keeps only that type; a "*"
		// adds all terminals and ends the loop.
		if(!terminalTypes.isEmpty()) {
			for(String terminalType : terminalTypes) {
				if("*".equals(terminalType)) {
					result.addAll(userTerminals);
					break;
				} else {
					for(Terminal terminal : userTerminals) {
						if(terminal.getType().equals(terminalType)) {
							result.add(terminal);
						}
					}
				}
			}
		} else {
			// An empty type set falls back to default terminals only, so a person with none
			// receives nothing.
			for(Terminal terminal : userTerminals) {
				if(terminal.isDefault()) {
					result.add(terminal);
				}
			}
		}
		return result;
	}
}
