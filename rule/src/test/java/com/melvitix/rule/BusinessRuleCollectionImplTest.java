/*
 * Checks a flat collection of rules keyed by path. getRule looks up an exact path; getRules takes
 * a pattern in which a null node matches any value. Existing entries can be replaced, removed or
 * cleared. The errors test lists the message keys for a duplicate add, an update or remove of an
 * absent path, and a getRules pattern with no null node.
 */
package com.melvitix.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

public class BusinessRuleCollectionImplTest {

	private BusinessRuleCollectionImpl<BusinessRuleImpl> collection = new BusinessRuleCollectionImpl<BusinessRuleImpl>();

	/**
	 * Varargs helpers, so that path("#", "Menu", "a") and a rule at that path read like the path
	 * itself.
	 */
	static RulePath path(Object... nodes) {
		return new RulePathImpl(nodes);
	}

	static BusinessRuleImpl rule(Object... nodes) {
		return new BusinessRuleImpl(path(nodes));
	}

	@Test
	public void addUpdateRemoveClearAndFind() throws PeException {
		BusinessRuleImpl menuA = rule("#", "Menu", "a");
		collection.add(menuA);
		collection.add(rule("#", "Fee", "b"));
		collection.add(rule("x", "Menu", "c"));

		assertSame(menuA, collection.getRule(path("#", "Menu", "a")));
		assertNull(collection.getRule(path("x", "Menu", "a")));
		// ("#", null, null) fixes the namespace and matches any type and id, giving two of the
		// three rules.
		assertEquals(new HashSet<RulePath>(Arrays.asList(path("#", "Menu", "a"), path("#", "Fee", "b"))),
				collection.getRules(path("#", null, null)).keySet());
		// A null first node matches both namespaces, "#" and "x", for type Menu.
		assertEquals(new HashSet<RulePath>(Arrays.asList(path("#", "Menu", "a"), path("x", "Menu", "c"))),
				collection.getRules(path(null, "Menu", null)).keySet());
		assertTrue(collection.getRules(path("y", null, null)).isEmpty());

		BusinessRuleImpl newMenuA = rule("#", "Menu", "a");
		collection.update(newMenuA);
		assertSame(newMenuA, collection.getRule(path("#", "Menu", "a")));
		// The pattern lookup returns the new object too, so update also replaces the entry that
		// getRules reads.
		assertSame(newMenuA, collection.getRules(path("#", "Menu", null)).get(path("#", "Menu", "a")));

		collection.remove(path("#", "Menu", "a"));
		assertNull(collection.getRule(path("#", "Menu", "a")));
		assertEquals(1, collection.getRules(path("#", null, null)).size());

		collection.clear();
		assertNull(collection.getRule(path("#", "Fee", "b")));
		// clear leaves the collection usable: the same rule can be added again afterwards.
		assertTrue(collection.getRules(path(null, null, null)).isEmpty());
		collection.add(menuA);
		assertSame(menuA, collection.getRule(path("#", "Menu", "a")));
	}

	@Test
	public void errors() throws PeException {
		collection.add(rule("#", "Menu", "a"));
		assertEquals("perule.duplicate_businessrule",
				assertThrows(PeException.class, () -> collection.add(rule("#", "Menu", "a"))).getMessageKey());
		assertEquals("perule.cannot_find_a_valid_businessrule",
				assertThrows(PeException.class, () -> collection.update(rule("#", "Menu", "b"))).getMessageKey());
		assertEquals("perule.cannot_find_a_valid_businessrule",
				assertThrows(PeException.class, () -> collection.remove(path("x", "Menu", "a"))).getMessageKey());
		// A path with no null node is not a pattern, and getRules rejects it unchecked, while the
		// other errors are checked.
		assertEquals("rule.invalid_rule_path",
				assertThrows(PeRuntimeException.class, () -> collection.getRules(path("#", "Menu", "a"))).getMessage());
	}
}
