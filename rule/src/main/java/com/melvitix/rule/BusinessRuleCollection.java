package com.melvitix.rule;

import com.melvitix.pe.core.PeException;

import java.util.Map;

/**
 * 业务规则的顺序排列集合
 */
public interface BusinessRuleCollection<R extends BusinessRule> {

	/**
	 * 增加一个业务规则。
	 * @param businessRule	要加入的业务规则。
	 * @throws PeException 如果有相同路径的业务规则，则抛出PeException ，错误码为："perule.duplicate_businessrule" 
	 */
	public void add(R businessRule) throws PeException ;
	
	/**
	 * 更新Id一样的业务规则。
	 * @param businessRule	要更新的业务规则。
	 * @throws PeException 如果没有该业务规则，则抛出PeException ，错误码为："perule.cannot_find_a_valid_businessrule" 
	 */
	public void update(R businessRule) throws PeException ;
	
	/**
	 * 删除一个业务规则
	 * @param rulePath 业务规则ID。
	 * @throws PeException 如果找不到相应rulePath,抛出PeException，错误码为："perule.cannot_find_a_valid_businessrule" 
	 */
	public void remove(RulePath rulePath) throws PeException ;
	
	/**
	 * 清空集合
	 */
	public void clear() ;
		
	/**
	 * 返回业务规则 
	 * @param rulePath 查询的规则ID。
	 * @return 返回唯一的一条规则，如果查询不到，则返回null。
	 */
	public R getRule(RulePath rulePath);
	
	/**
	 * 返回所有依次匹配的rulePath 
	 * @param rulePath 查询的规则ID。正常情况下全路径中不能有*，如果有*，则相当于通配。
	 * @return 返回的rulePath的Map。
	 */
	public Map<RulePath, R> getRules(RulePath rulePath);	

}
