package com.melvitix.rule;

import com.melvitix.pe.core.PeException;

import java.util.Map;

public interface HierarchicBusinessRuleCollection<T, I, R extends BusinessRule> extends RuleNodeRemoveListener<T, I> {

	/** 
	 * 将rule加入到对应的RuleNode的集合中，如果加入的是已经有对应的RuleNode，而且有重复的规则，则会抛出PeException。
	 * @param ruleNode 业务规则的Node
	 * @param businessRule	业务规则
     */ 
	public void add(RuleNode<T, I> ruleNode, R businessRule) throws PeException;
	
	/** 
	 * 删除ruleNode对应的规则集合中规则Id与rulePath完全对应的规则
	 * @param ruleNode 业务规则的Node
	 * @param rulePath 业务规则的Id
	 * 
     */ 
	public void remove(RuleNode<T, I> ruleNode, RulePath rulePath) throws PeException;
	
	/**  
	 * 更新ruleNode对应的规则集合中Id与businessRule完全对应的规则
	 * @param ruleNode 业务规则的Node
	 * @param businessRule 要更新的业务规
	 * 
     */ 	
	public void update(RuleNode<T, I> ruleNode, R businessRule) throws PeException;
	
	/** 
	 * 确定ruleNode对应的规则是否存在。<br>
     */ 
	public boolean contains(RuleNode<T, I> ruleNode) ;
	
	/** 
	 * 清除ruleNode对应的规则，不包括其下面的孩子结点
	 * @param ruleNode 节点名
     */ 
	public void clear(RuleNode<T, I> ruleNode) ;
	
	/**
	 * 清除所有的节点规则。
	 */
	public void clear() ;
	
	/** 
	 * 从对应的规则池中获得一个rulePath对应的规则
	 * @param rulePath
	 * @return	返回对应rulePath的规则，如果不存在，则返回null
     */ 
	public R getRule(RuleNode<T, I> ruleNode, RulePath rulePath);
	
	/** 
	 * 从对应的规则池中获得与rulePath一致的所有规则
	 * @param rulePath
	 * @return	返回对应rulePath的规则集合
     */ 
	public Map<RulePath, R> getRules(RuleNode<T, I> ruleNode, RulePath rulePath);
	
}
