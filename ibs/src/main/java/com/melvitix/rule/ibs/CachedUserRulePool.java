/*
 * Layers a user-level rule collection over a parent pool. Rules added here live in a private
 * collection built over the given node tree, and lookups that find nothing locally fall back to
 * the parent's rules at the tree's root node. Every mutator touches only the private collection,
 * never the parent, and nothing here takes a lock.
 */
package com.melvitix.rule.ibs;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeException;
import com.melvitix.rule.CachedRulePool;
import com.melvitix.rule.HierarchicBusinessRuleCollectionImpl;
import com.melvitix.rule.RuleNode;
import com.melvitix.rule.RulePath;

import java.util.Map;
import java.util.Set;

/**
 * 是一个非线程安全的类，但是由于基于CachedRulePoolImpl，所以天生线程安全。
 */
public class CachedUserRulePool implements
        CachedRulePool<IbsRuleNodeType, String, IbsRule> {

    private IbsRuleNodeTree nodeTree;

    HierarchicBusinessRuleCollectionImpl<IbsRuleNodeType, String, IbsRule> brc;

    /**
     * Pool consulted for the root node and for any lookup this pool cannot answer.
     */
    private CachedRulePool<IbsRuleNodeType, String, IbsRule> parent;

    public CachedUserRulePool(
            IbsRuleNodeTree nodeTree,
            CachedRulePool<IbsRuleNodeType, String, IbsRule> parent) {
        this.nodeTree = nodeTree;
        this.brc = new IbsHierarchicBusinessRuleCollection(nodeTree);
        this.parent = parent;
    }

    /**
     * The root node, or a node outside the tree, goes straight to the parent at the root. A node
     * in the tree is looked up locally first, and a local miss falls back to the parent's root
     * rules, not to the node's ancestors.
     */
    public IbsRule getRule(RuleNode<IbsRuleNodeType, String> node, RulePath path) {
        // TODO 不支持UserRule
        if (node.equals(nodeTree.getRootNode()) || !nodeTree.contains(node)) {
            return parent.getRule(nodeTree.getRootNode(), path);
        } else {
            IbsRule ibsRule = brc.getRule(node, path);
            if (ibsRule == null) {
                return parent.getRule(nodeTree.getRootNode(), path);
            } else {
                return ibsRule;
            }
        }
    }
    
    public Map<RulePath, IbsRule> getRules(RuleNode<IbsRuleNodeType, String> node, RulePath path) {
        // TODO 不支持UserRule 
    	if (node.equals(nodeTree.getRootNode()) || !nodeTree.contains(node)) {
        	return parent.getRules(nodeTree.getRootNode(), path);
        } else {
        	// Local rules are copied over the parent's result, so the user rule wins for a path
        	// present in both. This writes into the map the parent returned.
        	Map<RulePath, IbsRule> parentMap =  parent.getRules(nodeTree.getRootNode(), path);
        	parentMap.putAll(brc.getRules(node, path));
            return parentMap ;
        }
    }
    
    /**
     * Applies the parent pool's lazy Set caching to whichever rule getRule found, which may be an
     * object from the parent.
     */
    public IbsRule getSetRule(RuleNode<IbsRuleNodeType, String> node,
            RulePath path) {
        IbsRule rule = getRule(node, path);
        if (rule != null) {
            Set set = (Set) rule.getCachedRuleBean();
            if (set == null) {
                set = CsiiUtils.string2Set(rule.getRuleDef());
                rule.setCachedRuleBean(set);
            }
        }
        return rule;
    }

    public void add(RuleNode<IbsRuleNodeType, String> ruleNode,
            IbsRule businessRule) throws PeException {
        brc.add(ruleNode, businessRule);
    }

    public void clear(RuleNode<IbsRuleNodeType, String> ruleNode) {
        brc.clear(ruleNode);
    }

    public void clear() {
        brc.clear();
    }

    public boolean contains(RuleNode<IbsRuleNodeType, String> ruleNode) {
        return brc.contains(ruleNode);
    }

    public void remove(RuleNode<IbsRuleNodeType, String> ruleNode,
            RulePath rulePath) throws PeException {
        brc.remove(ruleNode, rulePath);
    }

    public void update(RuleNode<IbsRuleNodeType, String> ruleNode,
            IbsRule businessRule) throws PeException {
        brc.update(ruleNode, businessRule);
    }

    public void removeNode(RuleNode<IbsRuleNodeType, String> ruleNode) {
        brc.removeNode(ruleNode);
    }
}
