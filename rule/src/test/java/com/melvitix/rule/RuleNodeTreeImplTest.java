/*
 * Tests the tree of rule nodes: adding children one at a time or as a list, asking for a node's
 * parent, children and descendants, and removing a subtree while a listener hears each removed
 * node. Nodes are matched by type and id rather than by identity. The errors test lists the
 * mappings and removals the tree refuses.
 */
package com.melvitix.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.melvitix.pe.core.PeRuntimeException;

public class RuleNodeTreeImplTest {

	/**
	 * The root is a System node with an empty id.
	 */
	static final RuleNode<String, String> SYSTEM = new RuleNodeImpl<String, String>("System", "");
	static final RuleNode<String, String> BANK = new RuleNodeImpl<String, String>("Bank", "1");
	static final RuleNode<String, String> DEPT = new RuleNodeImpl<String, String>("Dept", "10");
	static final RuleNode<String, String> DEPT2 = new RuleNodeImpl<String, String>("Dept", "20");
	static final RuleNode<String, String> SUBDEPT = new RuleNodeImpl<String, String>("Dept", "11");

	private RuleNodeTreeImpl<String, String> tree = new RuleNodeTreeImpl<String, String>(SYSTEM);

	@SafeVarargs
	static <E> Set<E> setOf(E... items) {
		return new HashSet<E>(Arrays.asList(items));
	}

	@Test
	public void buildSearchAndRemove() {
		tree.addMapping(SYSTEM, BANK);
		tree.addMapping(BANK, Arrays.asList(DEPT, DEPT2));
		tree.addMapping(DEPT, SUBDEPT);
		List<RuleNode<String, String>> removed = new ArrayList<RuleNode<String, String>>();
		// The listener gets every removed node; the order asserted below puts descendants before
		// the node itself.
		tree.registerRuleNodeRemoveListener(removed::add);

		assertSame(SYSTEM, tree.getRootNode());
		assertSame(BANK, tree.getParent(DEPT));
		assertNull(tree.getParent(SYSTEM));
		assertTrue(tree.contains(SYSTEM));
		// A new object with the same type and id is found, so lookups go by equality.
		assertTrue(tree.contains(new RuleNodeImpl<String, String>("Dept", "11")));
		assertEquals(setOf(DEPT, DEPT2), tree.findChildren(BANK));
		Set<RuleNode<String, String>> descendants = new HashSet<RuleNode<String, String>>();
		// findDescendants fills the caller's set rather than returning one, reaching SUBDEPT two
		// levels down.
		tree.findDescendants(BANK, descendants);
		assertEquals(setOf(DEPT, DEPT2, SUBDEPT), descendants);

		// remove returns the descendants removed along with the node, not the node itself.
		assertEquals(setOf(SUBDEPT), tree.remove(DEPT));
		assertEquals(Arrays.asList(SUBDEPT, DEPT), removed);
		assertFalse(tree.contains(DEPT));
		assertFalse(tree.contains(SUBDEPT));
		assertEquals(setOf(DEPT2), tree.findChildren(BANK));
		// Removing an absent node gives null, not an empty set.
		assertNull(tree.remove(DEPT));
	}

	@Test
	public void errors() {
		tree.addMapping(SYSTEM, BANK);
		tree.addMapping(BANK, DEPT);
		// The root cannot become anyone's child.
		assertEquals("perule.root_node_cannot_have_parent",
				assertThrows(PeRuntimeException.class, () -> tree.addMapping(BANK, SYSTEM)).getMessage());
		// DEPT is already under BANK, so making BANK a child of DEPT would close a loop.
		assertEquals("perule.root_node_loop_found",
				assertThrows(PeRuntimeException.class, () -> tree.addMapping(DEPT, BANK)).getMessage());
		assertEquals("perule.cannot_remove_root_node",
				assertThrows(PeRuntimeException.class, () -> tree.remove(SYSTEM)).getMessage());
	}
}
