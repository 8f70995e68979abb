package com.melvitix.rule;

public class RuleNodeImpl<T,I> implements RuleNode<T, I> {

	/**
	 * 节点的种类。
	 */
	private T t;	

	/**
	 * 节点的标识。 
	 */
	private I i;
	
	public RuleNodeImpl(T t, I i ) {
		this.t = t;
		this.i = i ;
	}

	public I getId() {
		return i;
	}

	public T getType() {
		return t;
	}
	
	private int cachedHashCode = 0;
	private static final int fODD_PRIME_NUMBER = 37;
	
	/**
	 * HashCode的算法，将t,i的HashCode进行叠加复合。
	 */
	public int hashCode() {
		// 0 marks the hash as not yet computed, so a node whose hash is 0 recomputes it on each
		// call; t and i must be non-null.
		if ( cachedHashCode==0 ) {
			cachedHashCode = t.hashCode() + i.hashCode()*fODD_PRIME_NUMBER; 
		}
		return cachedHashCode;
	}
	
	public boolean equals(Object obj) {
		if( obj instanceof RuleNode ){
			return t.equals(((RuleNode<?, ?>)obj).getType()) && i.equals(((RuleNode<?, ?>)obj).getId());
		}
		else{
			return false;
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("(");
		sb.append(t).append(",").append(i).append(")");
		return sb.toString();
	}	
}
