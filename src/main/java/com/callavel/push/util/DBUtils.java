/*
 * Runs one parameterized SQL update per call on a connection from a DataSource found by the JNDI
 * name in CallavelConfig. executeSql opens its own connection and binds each value by position,
 * choosing the setter from the value's runtime type. It then executes the update, closes the
 * statement and then the connection, and logs the elapsed time at debug level. Lookup and
 * execution failures are wrapped in PushException with an error code, and execution failures also
 * carry the SQL and its binds.
 */
package com.callavel.push.util;

import com.callavel.common.SystemUtils;
import com.callavel.push.CallavelConfig;
import com.callavel.push.PushException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DBUtils {
	
	private static final Logger logger = Logger.getLogger(DBUtils.class);

	public static Connection getConnection() {
		String jndi = CallavelConfig.getDataSource();
		if (SystemUtils.isEmptyString(jndi))
			throw PushException.create("CALLAVEL340008", jndi);
		try {
			// A new InitialContext is created on each call, and a lookup or connection failure is
			// wrapped with the JNDI name.
			return ((DataSource) new InitialContext().lookup(jndi)).getConnection();
		} catch (Exception e) {
			throw PushException.create(e, "CALLAVEL340009", jndi);
		}
	}
	
	/**
	 * Returns the update count from executeUpdate; binds must not be null, because it is iterated
	 * and its toString goes into the error.
	 */
	public static int executeSql(String sql, List<Object> binds) {
		if(logger.isDebugEnabled()){
			logger.debug("执行 sql : "+sql+", binds: "+binds);
		}
		Connection con = null;
		PreparedStatement ps = null;
		long startTime = System.currentTimeMillis();
		try {
			con = getConnection();
			ps = con.prepareStatement(sql);
			// i is incremented before each setter, so binding starts at index 1; for binds [null,
			// "x"], the calls are setNull(1) and then setObject(2, "x").
			int i = 0;
			for (Object o : binds) {
				if (o == null) {
					i++;
					ps.setNull(i, Types.NULL);
				} else if (o instanceof InputStream) {
					i++;
					// Read to its end: available() may report fewer bytes than the stream holds.
					ps.setBinaryStream(i, (InputStream) o);
				} else if(o instanceof BigDecimal){
					i++;
					ps.setBigDecimal(i, (BigDecimal) o);
				} else if (o instanceof Blob) {
					InputStream is = ((Blob) o).getBinaryStream();
					i++;
					ps.setBinaryStream(i, is);
				} else if (o instanceof Clob) {
					// A Clob is bound through its character stream as text.
					Reader reader = ((Clob) o).getCharacterStream();
					i++;
					ps.setCharacterStream(i, reader);
				} else {
					i++;
					ps.setObject(i, o);
				}
			}
			return ps.executeUpdate();
		} catch (Exception e) {
			throw PushException.create(e, "CALLAVEL340010", sql, binds.toString());
		} finally {
			// Each close has its own try block, so a failing statement close still lets the
			// connection close.
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
			}
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
			}
			// The duration is taken in finally, so it covers failed runs and connection lookup as
			// well.
			long duration = System.currentTimeMillis() - startTime;
			if(logger.isDebugEnabled()){
				logger.debug("sql "+sql+" 执行时间："+duration+"ms");
			}
		}
	}

}
