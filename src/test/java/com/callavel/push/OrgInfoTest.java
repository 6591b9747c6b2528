/*
 * Tests OrgInfo built from a JSON object that holds a list of fids and terminal records. The
 * checks cover the parsed terminals, the default subset, org membership by path, and the toString
 * text.
 */
package com.callavel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class OrgInfoTest {

	/**
	 * Flattens each terminal to "account type protocol" in a sorted set, so the comparison ignores
	 * the iteration order of the returned set.
	 */
	private static Set<String> accounts(Set<Terminal> terminals) {
		Set<String> result = new TreeSet<String>();
		for (Terminal terminal : terminals) {
			result.add(terminal.getAccountNumber() + " " + terminal.getType() + " " + terminal.getProtocol());
		}
		return result;
	}

	@Test
	public void readsFidsAndTerminalsFromJson() {
		// the class comment's example, and one terminal without sIsDefault
		OrgInfo info = new OrgInfo("p1", JSONObject.parseObject("{ fids:[\"法人\",\"部门\"], terminals:["
				+ "{sAccountNumber:\"MobileDevice01\",sTypeID:\"MobileDevice\",sProtocol:\"{PLATFORM:IOS}\",sIsDefault:\"true\"},"
				+ "{sAccountNumber:\"AlarmDevice01\",sTypeID:\"AlarmDevice\",sProtocol:\"{PLATFORM:IOS}\",sIsDefault:\"true\"},"
				+ "{sAccountNumber:\"PC01\",sTypeID:\"PC\",sProtocol:\"{}\"}]}"));
		assertEquals(Arrays.asList("法人", "部门"), info.getFIDs());
		assertEquals(new TreeSet<String>(Arrays.asList("AlarmDevice01 AlarmDevice {PLATFORM:IOS}", "MobileDevice01 MobileDevice {PLATFORM:IOS}", "PC01 PC {}")),
				accounts(info.getTerminals()));
		assertEquals(new TreeSet<String>(Arrays.asList("AlarmDevice01 AlarmDevice {PLATFORM:IOS}", "MobileDevice01 MobileDevice {PLATFORM:IOS}")),
				accounts(info.getDefaultTerminals()));
		// Membership is matched as a prefix: a path that starts with a fid matches, one that only
		// contains a fid later does not, and an empty path matches none.
		assertTrue(info.inOrg("部门/组/p2"));
		assertFalse(info.inOrg("其他/部门"));
		assertFalse(info.inOrg(""));
		assertTrue(info.toString(), info.toString().contains("id: p1"));
		assertTrue(info.toString(), info.toString().contains("fids: [法人,部门]"));
		// A terminal without sIsDefault is shown with sIsDefault false and is left out of the
		// default terminals above.
		assertTrue(info.toString(), info.toString().contains("sAccountNumber: PC01,sTypeID: PC,sProtocol: {},sIsDefault: false"));
	}
}
