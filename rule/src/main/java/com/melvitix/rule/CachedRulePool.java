package com.melvitix.rule;

/**
 * Hierarchic rule collection with an extra getSetRule lookup per node.
 */
public interface CachedRulePool<T, I, R extends BusinessRule> extends HierarchicBusinessRuleCollection<T, I, R> {

	/** 
	 * 从给定的缓存池中获得一个rulePath对应的规则	 
	 * @param ruleNode 业务规则的Node
	 * @param rulePath 业务规则Id
	 * @return	返回对应rulePath的业务规则，如果不存在，则返回null
     */ 
	public R getSetRule(RuleNode<T, I> ruleNode, RulePath rulePath);  
	
}
