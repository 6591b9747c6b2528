/*
 * Tests OrgUtils against rows inserted into SA_OPOrg and SA_Terminal for persons whose ids start
 * with org. One test resolves target strings to person ids; the other chooses a person's terminals
 * by type. The rows are deleted and inserted again once per class, after the web app has started.
 */
package com.callavel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callavel.push.util.DBUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class OrgUtilsTest {

	private static void sql(String sql, Object... binds) {
		DBUtils.executeSql(sql, Arrays.asList(binds));
	}

	private static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	@BeforeClass
	public static void setUp() throws Exception {
		WebApp.start();
		sql("delete from SA_OPOrg where sPersonID like 'org%'");
		sql("delete from SA_Terminal where sPersonID like 'org%'");
		// orgX has sValidState 0 and orgY has kind dpt, so neither may count as a person.
		sql("insert into SA_OPOrg (sFID, sPersonID, sValidState, sOrgKindID) values "
				+ "('/orgT/d1/orgA.psm', 'orgA', 1, 'psm'), ('/orgT/d2/orgB.psm', 'orgB', 1, 'psm'), "
				+ "('/orgT/d1/orgX.psm', 'orgX', 0, 'psm'), ('/orgT/d1/orgY', 'orgY', 1, 'dpt')");
		// Of orgA's terminals, only those with sValidState 1 are expected: p2 (state 0) and m3
		// (state 2) appear in no result.
		sql("insert into SA_Terminal (sPersonID, sTypeID, sAccountNumber, sProtocol, sIsDefault, sValidState) values "
				+ "('orgA', 'Mobile', 'm1', '{}', 1, 1), ('orgA', 'Mobile', 'm2', '{}', 0, 1), ('orgA', 'PC', 'p1', '{}', 1, 1), "
				+ "('orgA', 'PC', 'p2', '{}', 1, 0), ('orgA', 'Mobile', 'm3', '{}', 1, 2)");
	}

	@Test
	public void getPersonsByWildcardPathPrefixAndId() {
		// The wildcard returns valid persons found in the table. orgZ, which has no row, is
		// expected to be dropped from that result.
		Set<String> all = OrgUtils.getPersons(set("*", "orgZ"));
		assertTrue(all.containsAll(set("orgA", "orgB")));
		assertFalse(all.contains("orgX"));
		assertFalse(all.contains("orgY"));
		assertFalse(all.contains("orgZ"));
		// A path prefix returns the valid persons under it, here only orgA. A plain id is expected
		// back as given, whether or not it has a row, as orgZ and orgQ show.
		assertEquals(set("orgA", "orgZ"), OrgUtils.getPersons(set("/orgT/d1/", "orgZ")));
		assertEquals(set("orgA", "orgQ"), OrgUtils.getPersons(set("orgA", "orgQ")));
	}

	private static Set<String> accounts(Set<Terminal> terminals) {
		Set<String> result = new TreeSet<String>();
		for (Terminal terminal : terminals) {
			result.add(terminal.getAccountNumber());
		}
		return result;
	}

	@Test
	public void getTerminalsByDefaultWildcardAndType() {
		// An empty type set selects the default terminals of every type: m1 and p1. * selects all
		// valid terminals. A type name selects all valid terminals of that type, default or not.
		assertEquals(set("m1", "p1"), accounts(OrgUtils.getTerminals("orgA", set())));
		assertEquals(set("m1", "m2", "p1"), accounts(OrgUtils.getTerminals("orgA", set("*"))));
		assertEquals(set("m1", "m2"), accounts(OrgUtils.getTerminals("orgA", set("Mobile"))));
	}
}
