/*
 * Holds one person's organisation paths and registered terminals, parsed from a JSON object in the
 * format shown in the class comment. The constructor fills the fid list in array order and puts
 * each terminal in the full set and, if marked default, also in the default set. inOrg then tests
 * an org path against those fids by prefix, and the getters return the synchronized collections
 * themselves.
 */
package com.callavel.push;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callavel.common.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *<pre>
 * Title:OrgInfo
 * Description:帐号信息类。构造方法，JSONObject对象。
 * JSONObject格式：
 * { 
 * 		fids:["法人","部门"],
 * 		terminals:[
 * 			{sAccountNumber:"MobileDevice01",sTypeID:"MobileDevice",sProtocol:"{PLATFORM:IOS}",sIsDefault:"true"},
 * 			{sAccountNumber:"AlarmDevice01",sTypeID:"AlarmDevice",sProtocol:"{PLATFORM:IOS}",sIsDefault:"true"}]
 * }
 *</pre>
 */
public class OrgInfo {
	private String personId =  null;
	private List<String> fids =  Collections.synchronizedList(new ArrayList<String>());
	private Set<Terminal> terminals =  Collections.synchronizedSet(new HashSet<Terminal>());
	/**
	 * Every terminal whose sIsDefault parses as true is kept in both this set and terminals.
	 */
	private Set<Terminal> defaultTerminals =  Collections.synchronizedSet(new HashSet<Terminal>());
	public OrgInfo(String personId, JSONObject json) {
		this.personId = personId;
		// A missing fids or terminals key leaves that collection empty rather than null.
		if(json.containsKey("fids")) {
			JSONArray fidArray = json.getJSONArray("fids");
			for(int i = 0; i < fidArray.size(); i++) {
				fids.add(fidArray.getString(i));
			}
		}
		if(json.containsKey("terminals")) {
			JSONArray terminalArray = json.getJSONArray("terminals");
			for(int i = 0; i < terminalArray.size(); i++) {
				JSONObject terminal = terminalArray.getJSONObject(i);
				// fastjson's getBooleanValue gives false when sIsDefault is absent, so such a
				// terminal is treated as non-default.
				Terminal ter = new Terminal(terminal.getString("sAccountNumber"), terminal.getString("sTypeID"), terminal.getString("sProtocol"), terminal.getBooleanValue("sIsDefault"));
				if(ter.isDefault()) {
					defaultTerminals.add(ter);
				}
				terminals.add(ter);
			}
		}
	}

	public String getPersonID() {
		return personId;
	}
	
	public List<String> getFIDs() {
		return fids;
	}
	
	public Set<Terminal> getTerminals() {
		return terminals;
	}
	
	public Set<Terminal> getDefaultTerminals() {
		return defaultTerminals;
	}

	/**
	 * True when the given path starts with any stored fid, meaning it lies at or below one of this
	 * person's org nodes; e.g. stored "/a/b" matches "/a/b/c" but not "/a"; null or empty input
	 * gives false.
	 */
	public boolean inOrg(String fid) {
		if(SystemUtils.isEmptyString(fid)) {
			return false;
		}
		Iterator<String> it = fids.iterator();
		while(it.hasNext()) {
			String s = it.next();
			if(fid.startsWith(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Terminals appear in hash-set order, not the order they had in the JSON.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n\tid: " + personId);
		sb.append("\n\tfids: [");
		for(int i = 0; i < fids.size(); i++) {
			if(i != 0) {
				sb.append(",");
				}
			sb.append(fids.get(i));
			
		}
		sb.append("]");
		
		sb.append("\n\tterminals: [");
		boolean notFirst = false;
		for(Terminal terminal : terminals) {
			if(notFirst) {
				sb.append(",");
			} else {
				notFirst = true;
			}
			sb.append("{");
			sb.append("sAccountNumber: " + terminal.getAccountNumber());
			sb.append(",sTypeID: " + terminal.getType());
			sb.append(",sProtocol: " + terminal.getProtocol());
			sb.append(",sIsDefault: " + terminal.isDefault());
			sb.append("}");
			
		}
		sb.append("]");
		return sb.toString();
	}
	
}
