/*
 * Tests how DBUtils.executeSql binds values, using a scratch table in the web app's database. The
 * cases are plain values, null, input streams, CLOB and BLOB objects, and the error raised for bad
 * SQL. Rows are read back over a connection from getConnection and compared with what was bound.
 * The table is created once per class if absent and emptied first.
 */
package com.callavel.push.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callavel.push.PushException;
import com.callavel.push.WebApp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBUtilsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		WebApp.start();
		DBUtils.executeSql("create table if not exists DBUtilsTest (sName varchar(32), nAmount numeric(10,2), sNote varchar(32), bData bytea)", Collections.emptyList());
		DBUtils.executeSql("delete from DBUtilsTest", Collections.emptyList());
	}

	@Test
	public void insertBindsValuesInOrder() throws Exception {
		byte[] data = { 1, 2, 3, (byte) 255 };
		// The null must be stored as SQL NULL and the ByteArrayInputStream as its bytes, including
		// 255, which is -1 as a Java byte.
		int count = DBUtils.executeSql("insert into DBUtilsTest (sName, nAmount, sNote, bData) values (?, ?, ?, ?)",
				Arrays.<Object>asList("first", new BigDecimal("12.34"), null, new ByteArrayInputStream(data)));
		// executeSql returns the update count, here one row.
		assertEquals(1, count);
		Connection con = DBUtils.getConnection();
		try {
			ResultSet rs = con.createStatement().executeQuery("select sName, nAmount, sNote, bData from DBUtilsTest where sName = 'first'");
			assertTrue(rs.next());
			assertEquals("first", rs.getString(1));
			assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(2));
			assertNull(rs.getString(3));
			assertArrayEquals(data, rs.getBytes(4));
		} finally {
			con.close();
		}
	}

	@Test
	public void largeObjectsAndStreamsAreStoredWhole() throws Exception {
		final byte[] head = { 1, 2 }, tail = { 3, 4, 5 };
		// a SequenceInputStream reports only the bytes of its current part as available
		SerialBlob blob = new SerialBlob(new byte[0]) {
			public InputStream getBinaryStream() {
				return new SequenceInputStream(new ByteArrayInputStream(head), new ByteArrayInputStream(tail));
			}
		};
		DBUtils.executeSql("insert into DBUtilsTest (sName, sNote, bData) values (?, ?, ?)",
				Arrays.<Object>asList("lob", new SerialClob("\u4f60\u597d \u00e9".toCharArray()), blob));
		DBUtils.executeSql("insert into DBUtilsTest (sName, bData) values (?, ?)",
				Arrays.<Object>asList("stream", new SequenceInputStream(new ByteArrayInputStream(head), new ByteArrayInputStream(tail))));
		Connection con = DBUtils.getConnection();
		try {
			// Ordered by name so the lob row is read before the stream row.
			ResultSet rs = con.createStatement().executeQuery("select sName, sNote, bData from DBUtilsTest where sName in ('lob', 'stream') order by sName");
			assertTrue(rs.next());
			assertEquals("\u4f60\u597d \u00e9", rs.getString(2));
			assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, rs.getBytes(3));
			assertTrue(rs.next());
			assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, rs.getBytes(3));
		} finally {
			con.close();
		}
	}

	@Test
	public void badSqlGives340010WithTheSql() {
		String sql = "insert into NoSuchTable values (?)";
		try {
			DBUtils.executeSql(sql, Arrays.<Object>asList("x"));
			fail();
		} catch (PushException e) {
			// The message puts the binds in brackets after the SQL, as CALLAVEL340010 formats
			// them.
			assertEquals("CALLAVEL340010: SQL " + sql + " with binds [x] failed", e.getMessage());
		}
	}
}
