package com.melvitix.rule;

import java.util.Map;

/**
 * 支持一个Node下多个动态规则池
 */
public interface MultiModuleCachedRulePool<T, I, R extends BusinessRule> {


	/**
	 * 返回一个模块的规则集,如果不存在,则会抛出异常. 其中需要指定动态规则集合的节点,模块Id,以及规则路径信息,</br>
	 * <b>注意：不同节点之间的动态规则是独立管理的，因此如果在某一个节点下取不到具体的规则时，则不会去父节点或者子节点中查询</b>
	 * <b>module</b>的格式必须为Path格式。
	 * @param module 规则所属模块的名称。
	 * @param ruleNode	规则的节点。
	 * @param rulePath	规则的Id。
	 * @return 返回业务规则。
	 */
	public R getRule(String module, RuleNode<T, I> ruleNode, RulePath rulePath);

	/**
	 * 获得一个模块规则的集合，如果sourceName对应的规则池中没有相应的规则集合，或者上下文中，则会抛出异常,并依照规则的优先级, 	
	 * 对一个规则路径下或可能存在多个的规则进行了排序。<b>注意：不同节点之间的动态规则是独立管理的，因此如果在某一个节点下取不到具体的规则时，
	 * 则不会去父节点或者子节点中查询</b>
	 * @param module 规则所属模块的名称。
	 * @param ruleNode	规则的节点。
	 * @param rulePath  规则的规则ID
	 * @return  返回对应类型的静态规则集合，如果不存在，则返回null
	 */
	public Map<RulePath, R> getRules(String module, RuleNode<T, I> ruleNode, RulePath rulePath);
		
	
	/** 
	 * 从对应的规则池中获得一个判定需要的事务变换规则<br>
	 * <b>注意：不同节点之间的动态规则是独立管理的，因此如果在某一个节点下取不到具体的规则时，则不会去父节点或者子节点中查询</b>
	 * @param module 规则所属模块的名称。
	 * @param ruleNode	规则的节点。注意这里如果不以"/"开始,则相对于modulePath.
	 * @param rulePath  规则的规则ID
	 * @return  返回对应的匹配规则，如果不存在，则返回null	
     */ 
	public R getSetRule(String module, RuleNode<T, I> ruleNode, RulePath rulePath);
    	
}
