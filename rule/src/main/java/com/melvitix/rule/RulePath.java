package com.melvitix.rule;

/**
 * 规则的路径定义
 */
public interface RulePath {
	
	/**
	 * 返回ID的各个节点。
	 */
	public Object[] getNodes();
	
	/**
	 * 返回ID的文本。
	 */
	public String getPathId();
	
}
