/*
 * Binds the hierarchic rule collection to IBS node types, string node ids and IbsRule over a
 * supplied node tree.
 */
package com.melvitix.rule.ibs;

import com.melvitix.rule.HierarchicBusinessRuleCollectionImpl;
import com.melvitix.rule.RuleNodeTree;

public class IbsHierarchicBusinessRuleCollection extends
        HierarchicBusinessRuleCollectionImpl<IbsRuleNodeType, String, IbsRule> {

    public IbsHierarchicBusinessRuleCollection(
            RuleNodeTree<IbsRuleNodeType, String> ruleNodeTree) {
        super(ruleNodeTree);
    }

}
