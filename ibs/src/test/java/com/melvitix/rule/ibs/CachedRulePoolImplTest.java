/*
 * Exercises an M1 pool over a fresh RuleDatabase: loading on the first read, lookup from dept
 * through bank to system, typed cached beans, reload notices limited to a scope, and edits. JUnit
 * 4 builds a new instance per test method, so each test gets its own database and pool from the
 * constructor, and rows rewritten by db.change in one test never reach another.
 */
package com.melvitix.rule.ibs;

import static com.melvitix.rule.ibs.RuleDatabase.ALL;
import static com.melvitix.rule.ibs.RuleDatabase.DEPT10;
import static com.melvitix.rule.ibs.RuleDatabase.DEPT11;
import static com.melvitix.rule.ibs.RuleDatabase.DEPT20;
import static com.melvitix.rule.ibs.RuleDatabase.DEPT30;
import static com.melvitix.rule.ibs.RuleDatabase.LIMIT;
import static com.melvitix.rule.ibs.RuleDatabase.MEMO;
import static com.melvitix.rule.ibs.RuleDatabase.MENU;
import static com.melvitix.rule.ibs.RuleDatabase.PAYEE;
import static com.melvitix.rule.ibs.RuleDatabase.TRANSFER;
import static com.melvitix.rule.ibs.RuleDatabase.scope;
import static com.melvitix.rule.ibs.RuleDatabase.setOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import org.junit.Test;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.rule.RulePath;

public class CachedRulePoolImplTest {

	private RuleDatabase db;

	private CachedRulePoolImpl pool;

	public CachedRulePoolImplTest() throws Exception {
		db = new RuleDatabase();
		pool = db.pool("M1");
	}

	/**
	 * Throws NullPointerException when the node sees no rule at the path, so assertions of absence
	 * call getRule directly.
	 */
	private String def(IbsRuleNode node, RulePath path) {
		return pool.getRule(node, path).getRuleDef();
	}

	@Test
	public void firstReadLoadsTheTreeAndTheModuleRules() {
		assertEquals("Account, Transfer", def(DEPT11, MENU));
		assertEquals("Account", def(DEPT10, MENU));
		assertEquals("50000", def(DEPT11, LIMIT));
		assertEquals("20000", def(DEPT20, LIMIT));
		assertEquals("on", def(DEPT11, TRANSFER));
		// No Menu row exists for dept 20, for its bank 2 or at system level, so the lookup gives
		// null.
		assertNull(pool.getRule(DEPT20, MENU));
		Map<RulePath, IbsRule> rules = pool.getRules(DEPT11, ALL);
		// The five are dept 11's Menu, bank 1's LimitControl, the system TrsDef and the two system
		// FieldFilters; dept 10's Menu is hidden by dept 11's at the same path.
		assertEquals(5, rules.size());
		assertEquals("Account, Transfer", rules.get(MENU).getRuleDef());
		assertEquals("on", rules.get(TRANSFER).getRuleDef());
	}

	@Test
	public void fieldFilterHoldsABooleanAndSetRuleKeepsItsSet() {
		assertEquals(Boolean.TRUE, pool.getRule(DEPT11, PAYEE).getCachedRuleBean());
		assertEquals(Boolean.FALSE, pool.getRule(DEPT11, MEMO).getCachedRuleBean());
		Object set = pool.getSetRule(DEPT11, MENU).getCachedRuleBean();
		assertEquals(setOf("Account", "Transfer"), set);
		// assertSame shows the set is built once and kept, not rebuilt on each call.
		assertSame(set, pool.getSetRule(DEPT11, MENU).getCachedRuleBean());
	}

	@Test
	public void ruleNoticeReloadsOnlyItsScope() {
		def(DEPT11, MENU);
		// Four cached values now differ from the database; which of them show up depends on the
		// scopes sent below.
		db.change("on", "on2");
		db.change("50000", "60000");
		db.change("20000", "30000");
		db.change("Account, Transfer", "Account, Payment");

		// A scope naming module M2 leaves this M1 pool's cache as it was.
		pool.setDirtyFlag(scope("/Rule/M2/*"));
		assertEquals("on", def(DEPT11, TRANSFER));

		// Only bank 1's rows reload: bank 2's 30000, the system TrsDef and dept 11's menu all stay
		// at their old values.
		pool.setDirtyFlag(scope("/Rule/M1/Bank/1"));
		assertEquals("60000", def(DEPT11, LIMIT));
		assertEquals("20000", def(DEPT20, LIMIT));
		assertEquals("on", def(DEPT11, TRANSFER));
		assertEquals("Account, Transfer", def(DEPT11, MENU));

		// The scope names bank 1 and dept 11, so dept 11's menu reloads while the system TrsDef is
		// still stale.
		pool.setDirtyFlag(scope("/Rule/M1/Dept/1/11"));
		assertEquals("Account, Payment", def(DEPT11, MENU));
		assertEquals("on", def(DEPT11, TRANSFER));

		db.change("Account, Payment", "Account, Loan");
		// With no dept id the scope covers every dept of bank 1, picking up the second rewrite of
		// dept 11's menu.
		pool.setDirtyFlag(scope("/Rule/M1/Dept/1"));
		assertEquals("Account, Loan", def(DEPT11, MENU));

		// With no argument everything reloads, so the system and bank 2 changes finally show.
		pool.setDirtyFlag();
		assertEquals("on2", def(DEPT11, TRANSFER));
		assertEquals("30000", def(DEPT20, LIMIT));
	}

	@Test
	public void nodeTreeNoticeLoadsANewBankAndItsDepts() {
		def(DEPT11, MENU);
		db.dept("30", "3", null);
		db.rule("M1", "3", null, "LimitControl", "Transfer", "10000");
		// "/NodeTree" rebuilds the tree, so bank 3 and dept 30 exist and their rules load, while
		// dept 11's cached menu stays.
		pool.setDirtyFlag(scope("/NodeTree"));
		assertEquals("10000", def(DEPT30, LIMIT));
		assertEquals("Account, Transfer", def(DEPT11, MENU));
	}

	@Test
	public void editsRunAfterThePendingReload() throws PeException {
		def(DEPT10, MENU);
		db.change("Account", "Account, Fee");
		// A dept 10 reload is pending when add runs; the test expects it to happen first, so the
		// added rule survives and the menu reads "Account, Fee".
		pool.setDirtyFlag(scope("/Rule/M1/Dept/1/10"));
		IbsRulePath extra = new IbsRulePath(IbsRuleType.Menu, "Extra");
		IbsRule added = new IbsRule(extra);
		pool.add(DEPT10, added);
		// Added at dept 10, the rule is found from child dept 11 by climbing the tree.
		assertSame(added, pool.getRule(DEPT11, extra));
		assertEquals("Account, Fee", def(DEPT10, MENU));

		IbsRule updated = new IbsRule(extra);
		pool.update(DEPT10, updated);
		assertSame(updated, pool.getRule(DEPT10, extra));
		pool.remove(DEPT10, extra);
		assertNull(pool.getRule(DEPT10, extra));
		// Dept 10 already holds MENU, so the add fails; the pool raises it unchecked with the
		// message key.
		assertEquals("perule.duplicate_businessrule",
				assertThrows(PeRuntimeException.class, () -> pool.add(DEPT10, new IbsRule(MENU))).getMessage());

		// Clearing dept 11's own rules lets its menu fall back to dept 10's.
		pool.clear(DEPT11);
		assertEquals("Account, Fee", def(DEPT11, MENU));
		// With dept 10 gone together with its rules, dept 11 finds no menu at any level.
		pool.removeNode(DEPT10);
		assertNull(pool.getRule(DEPT11, MENU));
		// clear() empties every node, the system node too.
		pool.clear();
		assertNull(pool.getRule(DEPT11, TRANSFER));
		assertFalse(pool.contains(IbsRuleNode.SystemNode));
	}
}
