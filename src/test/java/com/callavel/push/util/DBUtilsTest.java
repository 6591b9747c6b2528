package com.callavel.push.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callavel.push.PushException;
import com.callavel.push.WebApp;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;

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
		int count = DBUtils.executeSql("insert into DBUtilsTest (sName, nAmount, sNote, bData) values (?, ?, ?, ?)",
				Arrays.<Object>asList("first", new BigDecimal("12.34"), null, new ByteArrayInputStream(data)));
		assertEquals(1, count);
		Connection con = DBUtils.getConnection();
		try {
			ResultSet rs = con.createStatement().executeQuery("select sName, nAmount, sNote, bData from DBUtilsTest");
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
	public void badSqlGives340010WithTheSql() {
		String sql = "insert into NoSuchTable values (?)";
		try {
			DBUtils.executeSql(sql, Arrays.<Object>asList("x"));
			fail();
		} catch (PushException e) {
			assertEquals("CALLAVEL340010: SQL " + sql + " with binds [x] failed", e.getMessage());
		}
	}
}
