package com.melvitix.rule;

/**
 * 节点移除监听接口。
 */
public interface RuleNodeRemoveListener<T, I> {

	/**
	 * 节点移除时执行。
	 */
	public void removeNode(RuleNode<T, I> ruleNode);
	
}
