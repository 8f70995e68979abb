/*
 * Rule node tree fixed to IbsRuleNodeType and String ids, created either empty or starting from a
 * given root node.
 */
package com.melvitix.rule.ibs;

import com.melvitix.rule.RuleNode;
import com.melvitix.rule.RuleNodeTreeImpl;

public class IbsRuleNodeTree extends RuleNodeTreeImpl<IbsRuleNodeType, String> {

	public IbsRuleNodeTree() {
		super();
	}

	public IbsRuleNodeTree(RuleNode<IbsRuleNodeType, String> rootNode) {
		super(rootNode);
	}
}
