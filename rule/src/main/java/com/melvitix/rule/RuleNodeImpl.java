package com.melvitix.rule;

public class RuleNodeImpl<T,I> implements RuleNode<T, I> {

	/**
	 * 节点的种类。
	 */
	private T type;	

	/**
	 * 节点的标识。 
	 */
	private I id;
	
	public RuleNodeImpl(T type, I id ) {
		this.type = type;
		this.id = id ;
	}

	public I getId() {
		return id;
	}

	public T getType() {
		return type;
	}
	
	private int cachedHashCode = 0;
	private static final int fODD_PRIME_NUMBER = 37;
	
	/**
	 * HashCode的算法，将type,id的HashCode进行叠加复合。
	 */
	public int hashCode() {
		// 0 marks the hash as not yet computed, so a node whose hash is 0 recomputes it on each
		// call; type and id must be non-null.
		if ( cachedHashCode==0 ) {
			cachedHashCode = type.hashCode() + id.hashCode()*fODD_PRIME_NUMBER; 
		}
		return cachedHashCode;
	}
	
	public boolean equals(Object obj) {
		if( obj instanceof RuleNode ){
			return type.equals(((RuleNode<?, ?>)obj).getType()) && id.equals(((RuleNode<?, ?>)obj).getId());
		}
		else{
			return false;
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("(");
		sb.append(type).append(",").append(id).append(")");
		return sb.toString();
	}	
}
