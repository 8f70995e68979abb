/*
 * Tests a collection that stores rules for each node of a RuleNodeTree and resolves a lookup by
 * climbing from the asked node toward the root, where the nearest node holding the path wins.
 * getRules merges all levels in the same way. A collection can have a parent collection over
 * another tree, and the climb continues there after its own root. The tests also check that
 * removing a node from the tree drops its rules, and that bad nodes give distinct errors.
 */
package com.melvitix.rule;

import static com.melvitix.rule.BusinessRuleCollectionImplTest.path;
import static com.melvitix.rule.BusinessRuleCollectionImplTest.rule;
import static com.melvitix.rule.RuleNodeTreeImplTest.BANK;
import static com.melvitix.rule.RuleNodeTreeImplTest.DEPT;
import static com.melvitix.rule.RuleNodeTreeImplTest.SUBDEPT;
import static com.melvitix.rule.RuleNodeTreeImplTest.SYSTEM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

public class HierarchicBusinessRuleCollectionImplTest {

	/**
	 * After load the tree is System, Bank 1, Dept 10; SUBDEPT stays out so that the error test can
	 * use it.
	 */
	private RuleNodeTreeImpl<String, String> tree = new RuleNodeTreeImpl<String, String>(SYSTEM);

	private HierarchicBusinessRuleCollectionImpl<String, String, BusinessRuleImpl> rules =
			new HierarchicBusinessRuleCollectionImpl<String, String, BusinessRuleImpl>(tree);

	/**
	 * systemA and deptA share a path: DEPT sees deptA, while BANK still sees systemA.
	 */
	private BusinessRuleImpl systemA = rule("#", "Menu", "a");
	private BusinessRuleImpl systemC = rule("#", "Menu", "c");
	private BusinessRuleImpl bankB = rule("#", "Menu", "b");
	private BusinessRuleImpl deptA = rule("#", "Menu", "a");

	@Before
	public void load() throws PeException {
		tree.addMapping(SYSTEM, BANK);
		tree.addMapping(BANK, DEPT);
		rules.add(SYSTEM, systemA);
		rules.add(SYSTEM, systemC);
		rules.add(BANK, bankB);
		rules.add(DEPT, deptA);
	}

	@Test
	public void nearestRuleWins() throws PeException {
		assertSame(deptA, rules.getRule(DEPT, path("#", "Menu", "a")));
		assertSame(bankB, rules.getRule(DEPT, path("#", "Menu", "b")));
		assertSame(systemA, rules.getRule(BANK, path("#", "Menu", "a")));
		assertNull(rules.getRule(DEPT, path("#", "Menu", "x")));
		Map<RulePath, BusinessRuleImpl> merged = rules.getRules(DEPT, path("#", null, null));
		// Three rules: deptA for a, bankB for b and systemC for c; systemA is hidden by deptA.
		assertEquals(3, merged.size());
		assertSame(deptA, merged.get(path("#", "Menu", "a")));
		assertSame(bankB, merged.get(path("#", "Menu", "b")));

		BusinessRuleImpl newDeptA = rule("#", "Menu", "a");
		rules.update(DEPT, newDeptA);
		assertSame(newDeptA, rules.getRule(DEPT, path("#", "Menu", "a")));
		rules.remove(DEPT, path("#", "Menu", "a"));
		// Removing dept's own rule exposes the system rule at the same path again.
		assertSame(systemA, rules.getRule(DEPT, path("#", "Menu", "a")));

		// clear(node) drops the node's rules but keeps the node, so DEPT no longer finds anything
		// for b.
		rules.clear(BANK);
		assertTrue(rules.contains(BANK));
		assertNull(rules.getRule(DEPT, path("#", "Menu", "b")));
		// clear() drops the nodes themselves, not only their rules.
		rules.clear();
		assertFalse(rules.contains(SYSTEM));
		assertNull(rules.getRule(DEPT, path("#", "Menu", "c")));
	}

	@Test
	public void nodeRemovedFromTreeLosesItsRules() {
		// Removing BANK from the tree also makes the collection forget BANK and its descendant
		// DEPT, while SYSTEM stays.
		tree.remove(BANK);
		assertFalse(rules.contains(BANK));
		assertFalse(rules.contains(DEPT));
		assertTrue(rules.contains(SYSTEM));
	}

	@Test
	public void climbsIntoParentCollection() throws PeException {
		// The user tree is rooted at DEPT, which is also a node of the parent collection's tree.
		RuleNodeTreeImpl<String, String> userTree = new RuleNodeTreeImpl<String, String>(DEPT);
		RuleNode<String, String> user = new RuleNodeImpl<String, String>("User", "u1");
		userTree.addMapping(DEPT, user);
		HierarchicBusinessRuleCollectionImpl<String, String, BusinessRuleImpl> userRules =
				new HierarchicBusinessRuleCollectionImpl<String, String, BusinessRuleImpl>(userTree);
		userRules.setParent(rules);
		BusinessRuleImpl userC = rule("#", "Menu", "c");
		userRules.add(user, userC);

		assertSame(userC, userRules.getRule(user, path("#", "Menu", "c")));
		assertSame(bankB, userRules.getRule(user, path("#", "Menu", "b")));
		// BANK is not in the user tree, yet the test expects the lookup to be passed to the parent
		// and to find systemA.
		assertSame(systemA, userRules.getRule(BANK, path("#", "Menu", "a")));
		Map<RulePath, BusinessRuleImpl> merged = userRules.getRules(user, path("#", null, null));
		assertSame(userC, merged.get(path("#", "Menu", "c")));
		// The user holds no rule for a, so the merge takes deptA from the parent.
		assertSame(deptA, merged.get(path("#", "Menu", "a")));
	}

	@Test
	public void errors() {
		// SUBDEPT is not in the tree yet, so add rejects it with a checked error.
		assertEquals("perule.invalid_ruleNode",
				assertThrows(PeException.class, () -> rules.add(SUBDEPT, rule("#", "Menu", "z"))).getMessageKey());
		tree.addMapping(DEPT, SUBDEPT);
		// Once in the tree SUBDEPT is a valid node, but it holds no rules, so remove finds nothing
		// to act on.
		assertEquals("perule.cannot_find_a_valid_rulenode",
				assertThrows(PeException.class, () -> rules.remove(SUBDEPT, path("#", "Menu", "a"))).getMessageKey());
		RuleNode<String, String> unknown = new RuleNodeImpl<String, String>("Dept", "99");
		// A node in neither tree fails unchecked on lookup.
		assertEquals("perule.unsupport_rule_node",
				assertThrows(PeRuntimeException.class, () -> rules.getRule(unknown, path("#", "Menu", "a"))).getMessage());
		RuleNode<String, String> orphan = new RuleNodeImpl<String, String>("Dept", "98");
		// orphan's chain of parents ends at unknown, which never reaches the root, so the climb
		// breaks on the way.
		tree.addMapping(unknown, orphan);
		assertEquals("perule.broken_rule_node_chain",
				assertThrows(PeRuntimeException.class, () -> rules.getRule(orphan, path("#", "Menu", "a"))).getMessage());
	}
}
