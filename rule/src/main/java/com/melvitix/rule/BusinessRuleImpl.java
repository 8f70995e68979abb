/*
 * Holds a rule's RulePath id and an optional cached bean that is set after construction.
 */
package com.melvitix.rule;

/**
 * 业务规则接口的实现类
 */
public class BusinessRuleImpl implements BusinessRule {
	
	/**
	 * 业务规则的Id。
	 */
	private RulePath id;

	/**
	 * 业务规则的缓存对象。
	 */
	private Object cachedBean;
	
	/**
	 * 构造方法
	 * @param id
	 */
	public BusinessRuleImpl( RulePath id ) {
		this.id = id;
	}
	
	/**
	 * 设置缓存对象
	 * @param cachedBean
	 */
	public void setCachedRuleBean( Object cachedBean ) {
		this.cachedBean = cachedBean;
	}
	
	public Object getCachedRuleBean() {
		return this.cachedBean;
	}

	public RulePath getId() {
		return this.id;
	}
	
	@Override
	public String toString() {
		// Throws if the object was built with a null id.
		return this.id.toString(); 
	}

}
