package com.callavel.push.url;

import com.callavel.push.PushException;
import com.callavel.push.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Looks short URL keys up in SA_ShortUrl (sID: the key, sURL: the long URL).
 */
public class ShortUrl {
	private static final String SQL = "select sURL as sURL from SA_ShortUrl where sID=?";

	/**
	 * Throws PushException CALLAVEL340007 for a key that is not there.
	 */
	public static String getLongUrl(String key) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = DBUtils.getConnection();
			ps = con.prepareStatement(SQL);
			ps.setString(1, key);
			rs = ps.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				return rs.getString("sURL");
			}
		} catch (SQLException e) {
			// The key is shown in brackets as the bind list, e.g. "[abc]".
			throw PushException.create(e, "CALLAVEL340010", SQL, "[" + key + "]");
		} finally {
			// Closed in reverse order of opening. Close failures are ignored so they cannot
			// replace the result or the exception.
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
		// Reached only when no row matched.
		throw PushException.create("CALLAVEL340007", key);
	}
}
