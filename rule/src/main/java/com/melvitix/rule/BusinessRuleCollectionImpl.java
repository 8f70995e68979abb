/*
 * Stores business rules in a tree of nested maps keyed by the nodes of each rule's RulePath, so
 * rules can be fetched by exact path or by a prefix that uses wildcards. Each rule is filed once
 * under every mix of its concrete prefix nodes and "*", so add, update and remove must all walk
 * the same branches to keep those copies in step. The last node of a path never selects a branch:
 * the rule sits under its own RulePath key at the depth of its second-to-last node. getRule reads
 * a shortcut map that is chosen on the first add after construction or clear.
 */
package com.melvitix.rule;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 业务规则的顺序排列集合的实现类。
 *
 */
public class BusinessRuleCollectionImpl<R extends BusinessRule> implements BusinessRuleCollection<R> {

	/**
	 * 业务规则的缓存集合列表。
	 * 每一个节点都是一个Map，至此根节点是一个Map。
	 * 节点的node有这么几种情形：
	 * 1：如果子节点定义是String,则node即是业务规则Path中对应的String。
	 * 2：如果子节点定义是*,则node是字符串“*”。
	 * 3：如果业务规则Path的末节点，则是RulePath对象，对应的值是BusinessRule对象。  
	 */
	private Map<?, ?> cachedRules = new ConcurrentHashMap<Object, Object>();
	
	/**
	 * 如果给定路径定位的节点如果由多个业务规则，则将这几个业务规则抽取放入到这个Map中。
	 */
	private Map<RulePath, R> cachedExtractRules;
	
	
	/**
	 * After the rule is filed, the first add since construction or clear follows "*" down
	 * nodes.length-1 levels. That reaches the map holding every rule with the same node count.
	 * getRule only searches that map, so it does not find rules of other lengths. A one-node path
	 * makes the shortcut the root map itself.
	 */
	@SuppressWarnings("unchecked")
	public void add(R businessRule) throws PeException {
		add(businessRule, cachedRules, 0);
		if (cachedExtractRules == null) {
			Map<?, ?> currentMap = cachedRules;
			Object[] nodes = businessRule.getId().getNodes();
			for ( int i=0; i<nodes.length-1; i++ ) {
				currentMap = (Map<?, ?>) currentMap.get("*");
			}
			cachedExtractRules = (Map<RulePath, R>) currentMap;  
		}
	}

	@SuppressWarnings("unchecked")
	private void add(R businessRule,
					Map<?, ?> currentMap, int offset) throws PeException {
		RulePath rulePath = businessRule.getId();
		Object[] nodes = rulePath.getNodes();
		
		if ( offset < nodes.length-1 ) {
			Map<?, ?> childMap = (Map<?, ?>)currentMap.get(nodes[offset]);
			if ( childMap==null ) {
				childMap = new ConcurrentHashMap<Object, Object>();
				((Map<Object, Map<?, ?>>)currentMap).put(nodes[offset], childMap);
			}
			this.add(businessRule, childMap, offset+1);
			
			childMap = (Map<?, ?>)currentMap.get("*");
			if ( childMap==null ) {
				childMap = new ConcurrentHashMap<Object, Object>();
				((Map<Object, Map<?, ?>>)currentMap).put("*", childMap);
			}
			this.add(businessRule, childMap, offset+1);
		}
		else {
			// 存在重复的rulePath，抛出异常
			if ( currentMap.containsKey(rulePath) ) {
				throw new PeException("perule.duplicate_businessrule", new Object[]{rulePath.toString()});
			}
			((Map<RulePath, R>)currentMap).put(rulePath, businessRule);
		}
	}
	
	public R getRule(RulePath rulePath) {
		if (cachedExtractRules == null){
			return null;
		}else{
			return cachedExtractRules.get(rulePath);
		}
	}
	
	@SuppressWarnings("unchecked")
	public Map<RulePath, R> getRules(RulePath rulePath) {
		Map<RulePath, R> result = new HashMap<RulePath, R>();
		Object[] nodes = rulePath.getNodes();
		// A query path must end with a null node, which stands for the rule's own last node, and
		// earlier null nodes follow the "*" branch. For example, [a, null, null] descends into a,
		// then "*", and returns every three-node rule whose first node is a.
		if ( nodes[nodes.length-1]!=null ) {
			throw new PeRuntimeException("rule.invalid_rule_path");
		}
		Map<?, ?> currentMap = cachedRules;
		for ( int i=0; i<nodes.length-1; i++ ) {
			if(nodes[i] == null) {
				currentMap = (Map<?, ?>)currentMap.get("*");
			}
			else {
				currentMap = (Map<?, ?>)currentMap.get(nodes[i]);
			}
			if ( currentMap==null ) {
				return result;
			}
		}
		// A copy is returned; an unknown prefix yields an empty map. Only RulePath keys are rules of
		// this depth, the others lead to the maps of deeper rules.
		for ( Map.Entry<?, ?> entry : currentMap.entrySet() ) {
			if ( entry.getKey() instanceof RulePath ) {
				result.put((RulePath)entry.getKey(), (R)entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Removes every copy that add stored, throwing if a branch or the key is missing. Emptied
	 * child maps are left in place, and the shortcut map used by getRule is not reset.
	 */
	public void remove(RulePath rulePath) throws PeException {
		remove(rulePath, cachedRules, 0);
	}

	public void clear() {
		// Resetting the shortcut lets the next add choose it again from that rule's node count.
		cachedExtractRules= null;
		cachedRules.clear();
	}
	
	@SuppressWarnings("unchecked")
	private void remove(RulePath rulePath, Map<?, ?> currentMap, int offset) throws PeException {
		Object[] nodes = rulePath.getNodes();
		if ( offset < nodes.length-1 ) {
			Map<?, ?> childMap = (Map<?, ?>)currentMap.get(nodes[offset]);
			if ( childMap==null ) {
				throw new PeException("perule.cannot_find_a_valid_businessrule", 
											new Object[]{rulePath.toString()});
			}
			this.remove(rulePath, childMap, offset+1);
			childMap = (Map<?, ?>)currentMap.get("*");
			if ( childMap==null ) {
				throw new PeException("perule.cannot_find_a_valid_businessrule", 
											new Object[]{rulePath.toString()});
			}
			this.remove(rulePath, childMap, offset+1);
		}
		else {
			if ( !currentMap.containsKey(rulePath) ) {
				throw new PeException("perule.cannot_find_a_valid_businessrule", 
											new Object[]{rulePath.toString()});
			}
			((Map<RulePath, ?>)currentMap).remove(rulePath);
		}
	}
	
	/**
	 * Replaces the stored value in every copy of the path. The key must already exist in each
	 * branch, and the exceptions thrown here carry no path argument.
	 */
	public void update(BusinessRule businessRule) throws PeException {
		update(businessRule, cachedRules, 0);
	}
	
	@SuppressWarnings("unchecked")
	private void update(BusinessRule businessRule,
					Map<?, ?> currentMap, int offset) throws PeException {
		RulePath rulePath = businessRule.getId();
		Object[] nodes = rulePath.getNodes();
		
		if ( offset < nodes.length-1 ) {
			Map<?, ?> childMap = (Map<?, ?>)currentMap.get(nodes[offset]);
			if ( childMap==null ) {
				throw new PeException("perule.cannot_find_a_valid_businessrule");
			}
			else{
				this.update(businessRule, childMap, offset+1);
				childMap = (Map<?, ?>)currentMap.get("*");
				if ( childMap==null ) {
					throw new PeException("perule.cannot_find_a_valid_businessrule");
				}
				else{
					this.update(businessRule, childMap, offset+1);
				}
			}
		}
		else {
			// 不存在对应的rulePath，抛出异常
			if ( !currentMap.containsKey(rulePath) ) {
				throw new PeException("perule.cannot_find_a_valid_businessrule");
			}
			((Map<RulePath, BusinessRule>)currentMap).put(rulePath, businessRule);
		}
	}
}
