package com.melvitix.rule;

/**
 * 规则节点。
 *
 */
public interface RuleNode<T,I> {

	/**
	 * 返回规则的节点类型。
	 */
	public T getType();
	
	/**
	 * 返回规则节点的Id。
	 */
	public I getId();
	
}
