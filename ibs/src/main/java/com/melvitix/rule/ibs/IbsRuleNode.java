/*
 * Node type of the rule tree, an IbsRuleNodeType paired with a String id; SystemNode (empty id)
 * and BankNode1 (bank "1") are shared instances.
 */
package com.melvitix.rule.ibs;

import com.melvitix.rule.RuleNodeImpl;

public class IbsRuleNode extends RuleNodeImpl<IbsRuleNodeType, String> {
	public static final IbsRuleNode SystemNode = new IbsRuleNode(
			IbsRuleNodeType.System, "");

	public static final IbsRuleNode BankNode1 = new IbsRuleNode(
			IbsRuleNodeType.Bank, "1");

	public IbsRuleNode(IbsRuleNodeType type, String id) {
		super(type, id);
	}
}
