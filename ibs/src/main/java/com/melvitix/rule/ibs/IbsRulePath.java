/*
 * Rule path of three parts (namespace, rule type and rule id), kept in that order in the node
 * array that the getters read at positions 0, 1 and 2.
 */
package com.melvitix.rule.ibs;

import com.melvitix.rule.RulePathImpl;

public class IbsRulePath extends RulePathImpl {

	public IbsRulePath(String namespace, IbsRuleType ruleType, String ruleId) {
		super(new Object[] { namespace, ruleType, ruleId });
	}

	/**
	 * Without a namespace, "#" is stored as the first part.
	 */
	public IbsRulePath(IbsRuleType ruleType, String ruleId) {
		super(new Object[] { "#", ruleType, ruleId });
	}

	public String getNamespace() {
		return (String) (getNodes()[0]);
	}

	public IbsRuleType getRuleType() {
		return (IbsRuleType) (getNodes()[1]);
	}

	public String getRuleId() {
		return (String) (getNodes()[2]);
	}

}
