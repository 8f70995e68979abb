package com.melvitix.rule.ibs;

import com.melvitix.rule.BusinessRuleCollectionImpl;

/**
 * 业务入口控制。业务代码分组集合。
 */
public class IbsBusinessRuleCollection extends BusinessRuleCollectionImpl<IbsRule> {

}
