/*
 * A value type for a rule path held as an array of nodes, with equality and hashing by element, so
 * a freshly built path finds the same map entry as a stored one.
 */
package com.melvitix.rule;

import java.util.Arrays;

/**
 * 规则路径的实现类。两个路径的节点依次相等时，路径相等。
 */
public class RulePathImpl implements RulePath {

	/**
	 * 路径的各个节点，查询用的路径中可以为null。
	 */
	private Object[] nodes;

	/**
	 * The caller's array itself is stored, so later changes to it change this path's hash and
	 * equality.
	 */
	public RulePathImpl(Object[] nodes) {
		this.nodes = nodes;
	}

	public Object[] getNodes() {
		return nodes;
	}

	/**
	 * 各个节点依次以"/"连接。
	 */
	public String getPathId() {
		// For example {"#", "Menu", null} gives "#/Menu/null".
		StringBuffer sb = new StringBuffer();
		for ( int i=0; i<nodes.length; i++ ) {
			if ( i>0 ) {
				sb.append("/");
			}
			sb.append(nodes[i]);
		}
		return sb.toString();
	}

	public int hashCode() {
		return Arrays.hashCode(nodes);
	}

	public boolean equals(Object obj) {
		// Any RulePath is compared by its nodes, not only a RulePathImpl.
		if ( obj instanceof RulePath ) {
			return Arrays.equals(nodes, ((RulePath)obj).getNodes());
		}
		else {
			return false;
		}
	}

	public String toString() {
		return getPathId();
	}
}
