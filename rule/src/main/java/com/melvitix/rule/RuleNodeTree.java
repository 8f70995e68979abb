package com.melvitix.rule;

import java.util.List;
import java.util.Set;

/**
 * Rule节点父子关系图
 */
public interface RuleNodeTree<T, I> {

	/**
	 * 返回根节点。
	 * @return
	 */
	public RuleNode<T, I> getRootNode();
	
	/**
	 * 查找父节点。如果无父节点，或者当前节点是根节点，则返回null。
	 * @param ruleNode
	 */
	public RuleNode<T, I> getParent( RuleNode<T, I> ruleNode );
	
	/**
	 * 增加对应关系。
	 */
	public void addMapping( RuleNode<T, I> parentNode, RuleNode<T, I> ruleNode );
	
	/**
	 * 增加多个对应关系。
	 */
	public void addMapping( RuleNode<T, I> parentNode, List<RuleNode<T, I>> children );
	
	/**
	 * 查看节点在树中是否存在。
	 * @param ruleNode
	 */
	public boolean contains( RuleNode<T, I> ruleNode );
	
	/**
	 * 移除节点及其子孙节点。
	 * @param ruleNode
	 * @return 返回子孙节点的集合。
	 */
	public Set<RuleNode<T, I>> remove( RuleNode<T, I> ruleNode );
	
	/**
	 * 查看下面所有的子孙节点。
	 * @param ruleNode
	 * @param set
	 */
	public void findDescendants( RuleNode<T, I> ruleNode, Set<RuleNode<T, I>> set );

	/**
	 * 获得所有的子节点。
	 * @param ruleNode
	 * @return
	 */
	public Set<RuleNode<T, I>> findChildren( RuleNode<T, I> ruleNode );
	
	/**
	 * 注册规则节点移除监听器。
	 * @param listener
	 */
	public void registerRuleNodeRemoveListener( RuleNodeRemoveListener<T, I> listener );

}
