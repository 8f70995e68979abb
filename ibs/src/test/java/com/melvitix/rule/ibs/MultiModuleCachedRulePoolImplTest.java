/*
 * Checks a pool that keeps one rule set for each module id given to setModuleIds, answers each
 * call for the module it names, and returns null for an id it was not given. A reload notice
 * naming a module reloads only that module, while "/NodeTree" rebuilds the shared dept tree for
 * every module.
 */
package com.melvitix.rule.ibs;

import static com.melvitix.rule.ibs.RuleDatabase.ALL;
import static com.melvitix.rule.ibs.RuleDatabase.DEPT11;
import static com.melvitix.rule.ibs.RuleDatabase.DEPT30;
import static com.melvitix.rule.ibs.RuleDatabase.LIMIT;
import static com.melvitix.rule.ibs.RuleDatabase.MENU;
import static com.melvitix.rule.ibs.RuleDatabase.TRANSFER;
import static com.melvitix.rule.ibs.RuleDatabase.scope;
import static com.melvitix.rule.ibs.RuleDatabase.setOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MultiModuleCachedRulePoolImplTest {

	private RuleDatabase db;

	/**
	 * Built once per test instance; the constructor wires it to that instance's fresh database.
	 */
	private MultiModuleCachedRulePoolImpl pool = new MultiModuleCachedRulePoolImpl();

	public MultiModuleCachedRulePoolImplTest() throws Exception {
		db = new RuleDatabase();
		pool.setModuleIds("M1,M2");
		pool.setSqlMap(db.sqlMap);
	}

	@Test
	public void rulesByModule() {
		assertEquals("on", pool.getRule("M1", DEPT11, TRANSFER).getRuleDef());
		assertEquals("off", pool.getRule("M2", DEPT11, TRANSFER).getRuleDef());
		assertEquals("Account, Transfer", pool.getRules("M1", DEPT11, ALL).get(MENU).getRuleDef());
		// M2 holds only its system TrsDef row in the fixture, so the result has one entry.
		assertEquals(1, pool.getRules("M2", DEPT11, ALL).size());
		assertEquals(setOf("Account", "Transfer"), pool.getSetRule("M1", DEPT11, MENU).getCachedRuleBean());
		// M3 is not among the configured ids, so both calls return null rather than throw.
		assertNull(pool.getRule("M3", DEPT11, TRANSFER));
		assertNull(pool.getRules("M3", DEPT11, ALL));
	}

	@Test
	public void noticesReloadTheNamedModulesAndTheTree() {
		pool.getRule("M1", DEPT11, TRANSFER);
		db.change("on", "on2");
		db.change("off", "off2");
		// Only M2's system rows reload; M1's TrsDef keeps the old "on".
		pool.setDirtyFlag(scope("/Rule/M2/System"));
		assertEquals("off2", pool.getRule("M2", DEPT11, TRANSFER).getRuleDef());
		assertEquals("on", pool.getRule("M1", DEPT11, TRANSFER).getRuleDef());
		db.change("Account, Transfer", "Account, Loan");
		pool.setDirtyFlag(scope("/Rule/M1/Dept/1"));
		assertEquals("Account, Loan", pool.getRule("M1", DEPT11, MENU).getRuleDef());

		db.dept("30", "3", null);
		db.rule("M2", "3", null, "LimitControl", "Transfer", "10000");
		pool.setDirtyFlag(scope("/NodeTree"));
		assertEquals("10000", pool.getRule("M2", DEPT30, LIMIT).getRuleDef());
		// M1's system TrsDef was rewritten earlier but never covered by a notice; "on2" here shows
		// the tree notice reloaded M1 too, and dept 30 inherits it.
		assertEquals("on2", pool.getRule("M1", DEPT30, TRANSFER).getRuleDef());
	}
}
