package com.melvitix.rule;

/**
 * 业务规则接口。
 */
public interface BusinessRule {

	/**
	 * 返回业务规则的ID
	 * @return
	 */
	public RulePath getId();
	
	/**
	 * 返回业务规则对应的规则bean对象
	 * @return
	 */
	public Object getCachedRuleBean();
	
}
