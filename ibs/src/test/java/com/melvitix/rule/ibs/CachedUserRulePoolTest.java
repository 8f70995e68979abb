/*
 * Checks a pool for a user node hung under dept 11 in its own small tree, which answers from the
 * user's rules first and falls back to the M1 parent pool for anything the user lacks. Edits and
 * clears act only on the user pool, and the last assertion shows that the parent's dept 11 rule is
 * left as it was.
 */
package com.melvitix.rule.ibs;

import static com.melvitix.rule.ibs.RuleDatabase.ALL;
import static com.melvitix.rule.ibs.RuleDatabase.DEPT11;
import static com.melvitix.rule.ibs.RuleDatabase.LIMIT;
import static com.melvitix.rule.ibs.RuleDatabase.MENU;
import static com.melvitix.rule.ibs.RuleDatabase.TRANSFER;
import static com.melvitix.rule.ibs.RuleDatabase.setOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.Test;

import com.melvitix.pe.core.PeException;
import com.melvitix.rule.RulePath;

public class CachedUserRulePoolTest {

	@Test
	public void ownRulesOverTheParentPool() throws Exception {
		CachedRulePoolImpl parent = new RuleDatabase().pool("M1");
		// The user tree is rooted at dept 11; climbing past that root continues in the parent
		// pool.
		IbsRuleNodeTree userTree = new IbsRuleNodeTree(DEPT11);
		IbsRuleNode user = new IbsRuleNode(IbsRuleNodeType.USER, "u1");
		userTree.addMapping(DEPT11, user);
		CachedUserRulePool pool = new CachedUserRulePool(userTree, parent);
		IbsRule own = new IbsRule(MENU);
		own.setRuleDef("Transfer");
		pool.add(user, own);

		assertSame(own, pool.getRule(user, MENU));
		// The user has no LIMIT rule, so bank 1's 50000 comes through the parent.
		assertEquals("50000", pool.getRule(user, LIMIT).getRuleDef());
		// A node known only to the parent's tree can be asked directly.
		assertEquals("Account, Transfer", pool.getRule(DEPT11, MENU).getRuleDef());
		Map<RulePath, IbsRule> merged = pool.getRules(user, ALL);
		assertSame(own, merged.get(MENU));
		assertEquals("on", merged.get(TRANSFER).getRuleDef());
		// The set bean comes from the user's own "Transfer" definition, not the parent's menu.
		assertEquals(setOf("Transfer"), pool.getSetRule(user, MENU).getCachedRuleBean());

		IbsRule updated = new IbsRule(MENU);
		pool.update(user, updated);
		assertSame(updated, pool.getRule(user, MENU));
		pool.remove(user, MENU);
		// After the remove, the lookup falls through to dept 11's menu in the parent.
		assertEquals("Account, Transfer", pool.getRule(user, MENU).getRuleDef());
		pool.add(user, own);
		pool.clear(user);
		assertEquals("Account, Transfer", pool.getRule(user, MENU).getRuleDef());
		pool.clear();
		assertFalse(pool.contains(user));
		assertEquals("Account, Transfer", parent.getRule(DEPT11, MENU).getRuleDef());
	}
}
