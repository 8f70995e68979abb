/*
 * Keeps one rule collection per rule node and resolves lookups up the node tree, so a rule defined
 * on an ancestor is visible from its descendants unless a nearer node defines the same path. When
 * the top of the chain in this tree is reached, lookups continue in the optional parent collection
 * given through setParent. The constructor registers this instance with the tree, so removing a
 * node from the tree drops that node's rules through removeNode.
 */
package com.melvitix.rule;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class HierarchicBusinessRuleCollectionImpl<T, I, R extends BusinessRule> implements
		HierarchicBusinessRuleCollection<T, I, R> {

	/**
	 * 缓存Node对应的规则集合，key是RuleNode，value是BusinessRuleCollection对象
	 */
	private Map<RuleNode<T, I>, BusinessRuleCollection<R>> cachedRuleCollections;

	/**
	 * 节点树对象
	 */
	private RuleNodeTree<T, I> ruleNodeTree;

	/**
	 * 父规则集合
	 */
	private HierarchicBusinessRuleCollection<T, I, R> parent;

	public HierarchicBusinessRuleCollectionImpl(RuleNodeTree<T, I> ruleNodeTree) {
		cachedRuleCollections = new ConcurrentHashMap<RuleNode<T, I>, BusinessRuleCollection<R>>();
		this.ruleNodeTree = ruleNodeTree;
		ruleNodeTree.registerRuleNodeRemoveListener(this);
	}

	public void addMapping(RuleNode<T, I> parentNode, RuleNode<T, I> ruleNode) {
		ruleNodeTree.addMapping(parentNode, ruleNode);
	}

	/**
	 * 增加规则。
	 */
	public void add(RuleNode<T, I> ruleNode, R businessRule)
			throws PeException {

		// Only nodes the tree knows, either as a mapped child or as the root, may hold rules. A
		// node's collection is created on its first add.
		if (!ruleNodeTree.contains(ruleNode)) {
			throw new PeException("perule.invalid_ruleNode");
		}

		BusinessRuleCollection<R> ruleCollection = 
			cachedRuleCollections.get(ruleNode);
		if (ruleCollection == null) {
			ruleCollection = new BusinessRuleCollectionImpl<R>();
			cachedRuleCollections.put(ruleNode, ruleCollection);
		}
		ruleCollection.add(businessRule);
	}

	/**
	 * 移除规则。
	 */
	public void remove(RuleNode<T, I> ruleNode, RulePath rulePath)
			throws PeException {
		// 先验证ruleNode是否正常

		if (!ruleNodeTree.contains(ruleNode)) {
			throw new PeException("perule.invalid_ruleNode");
		}

		BusinessRuleCollection<R> ruleCollection =
				 cachedRuleCollections.get(ruleNode);

		if (ruleCollection == null) {
			// A node that is in the tree but has no rules yet has no collection, so removal fails
			// here rather than inside the collection.
			throw new PeException("perule.cannot_find_a_valid_rulenode", new Object[] { ruleNode.toString() });
		}

		ruleCollection.remove(rulePath);
	}
	
	/**
	 * 更新规则。
	 */
	public void update(RuleNode<T, I> ruleNode, R businessRule)
			throws PeException {
		// 先验证ruleNode是否正常

		if (!ruleNodeTree.contains(ruleNode)) {
			throw new PeException("perule.invalid_ruleNode");
		}

		BusinessRuleCollection<R> ruleCollection = 
			cachedRuleCollections.get(ruleNode);

		if (ruleCollection == null) {
			throw new PeException("perule.cannot_find_a_valid_rulenode", new Object[] { ruleNode.toString() });
		}

		ruleCollection.update(businessRule);
	}

	/**
	 * 清除对应的规则
	 * 
	 * @param ruleNode
	 */
	public void clear(RuleNode<T, I> ruleNode) {

		BusinessRuleCollection<R> ruleCollection = 
			cachedRuleCollections.get(ruleNode);
		// The emptied collection stays in the map, so contains still returns true for this node
		// afterwards.
		if (ruleCollection != null) {
			ruleCollection.clear();
		}

	}

	/**
	 * 确定ruleNode对应的规则是否存在。<br>
	 */
	public boolean contains(RuleNode<T, I> ruleNode) {
		return cachedRuleCollections.containsKey(ruleNode);
	}

	/**
	 * 清除所有节点的规则。
	 */
	public void clear() {
		cachedRuleCollections.clear();
	}

	/**
	 * 返回节点的规则。
	 */
	public R getRule(RuleNode<T, I> ruleNode,
			RulePath rulePath) {
		// An unknown node is handed unchanged to the parent collection, and with no parent it is
		// an error.
		if (!ruleNodeTree.contains(ruleNode)) {
			if (parent != null) {
				return parent.getRule(ruleNode, rulePath);
			} else {
				throw new PeRuntimeException("perule.unsupport_rule_node", new Object[] { ruleNode.toString() });
			}
		} else {
			RuleNode<T, I> currentNode = ruleNode;
			// Walks from the node toward the top and returns the first match. For example, with
			// the chain c -> b -> root and the path defined on both b and root, a query on c
			// returns the rule from b.
			for (;;) {
				BusinessRuleCollection<R> ruleCollection = 
					cachedRuleCollections.get(currentNode);
				if (ruleCollection != null) {
					R businessRule = ruleCollection.getRule(rulePath);
					if (businessRule != null) {
						return businessRule;
					}
				}

				RuleNode<T, I> parentNode = ruleNodeTree.getParent(currentNode);
				if (parentNode == null) {
					if (parent != null) {
						return parent.getRule(currentNode, rulePath);
					} else {
						// Reaching a node with no parent is normal only when that node is the
						// root. A tree without a root, or a chain that ends elsewhere, raises an
						// error instead of returning null.
						if (ruleNodeTree.getRootNode() == null) {
							throw new PeRuntimeException("perule.no_parent_rule_collection", new Object[] { currentNode.toString() });
						}

						if (currentNode.equals(ruleNodeTree.getRootNode())) {
							return null;
						} else {
							throw new PeRuntimeException("perule.broken_rule_node_chain", new Object[] { currentNode.toString() });
						}
					}
				} else {
					currentNode = parentNode;
				}
			}
		}
	}

	/**
	 * 返回所有依次匹配的rulePath
	 */
	public Map<RulePath, R> getRules(RuleNode<T, I> ruleNode, RulePath rulePath) {
		// Pushes the chain from the node up to its top, seeds the result from the parent
		// collection for that top node, then pops from the top down. Because putAll runs in that
		// order, nearer nodes overwrite ancestors' rules that have the same RulePath. Unlike
		// getRule, an unknown node is not rejected; it has no parent, so it is treated as a top
		// node.
		Stack<RuleNode<T, I>> stack = new Stack<RuleNode<T, I>>();
		RuleNode<T, I> currentNode = ruleNode;
		for (;;) {
			stack.push(currentNode);
			RuleNode<T, I> parentNode = ruleNodeTree.getParent(currentNode);
			if (parentNode == null) {
				Map<RulePath, R> result;
				if (parent != null) {
					result = parent.getRules(currentNode, rulePath);
				} else {
					result = new HashMap<RulePath, R>();
				}
				while (!stack.isEmpty()) {
					RuleNode<T, I> node = stack.pop();
					BusinessRuleCollection<R> ruleCollection = 
						cachedRuleCollections.get(node);

					if (ruleCollection != null) {
						result.putAll(ruleCollection.getRules(rulePath));
					}
				}
				return result;
			}
			currentNode = parentNode;
		}
	}

	/**
	 * @param parent
	 *            要设置的 parent。
	 */
	public void setParent(HierarchicBusinessRuleCollection<T, I, R> parent) {
		this.parent = parent;
	}

	public void removeNode(RuleNode<T, I> ruleNode) {
		// Called by the tree for a removed node and for each of its descendants.
		cachedRuleCollections.remove(ruleNode);
	}

}
