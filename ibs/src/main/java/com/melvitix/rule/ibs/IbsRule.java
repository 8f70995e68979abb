/*
 * Business rule identified by an IbsRulePath of namespace, rule type and rule id, carrying product
 * fields plus the rule's definition and script text.
 */
package com.melvitix.rule.ibs;

import com.melvitix.rule.BusinessRuleImpl;

public class IbsRule extends BusinessRuleImpl {
    private String productGroupId;
    private String productid;
    private String ruleDef;
    private String ruleScript;

    public IbsRule(String namespace, IbsRuleType ruleType, String ruleId) {
        super(new IbsRulePath(namespace, ruleType, ruleId));
    }

    /**
     * Builds the path without a namespace.
     */
    public IbsRule(IbsRuleType ruleType, String ruleId) {
        super(new IbsRulePath(ruleType, ruleId));
    }

    public IbsRule(IbsRulePath ibsRulePath) {
        super(ibsRulePath);
    }

    public String getProductGroupId() {
        return productGroupId;
    }

    public void setProductGroupId(String productGroupId) {
        this.productGroupId = productGroupId;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    /**
     * Never returns null: an unset definition reads as "", so getSetRule can parse it without a
     * null test.
     */
    public String getRuleDef() {
        if (ruleDef == null) {
            return "";
        } else {
            return ruleDef;
        }
    }

    public void setRuleDef(String ruleDef) {
        this.ruleDef = ruleDef;
    }

    public String getRuleScript() {
        if (ruleScript == null) {
            return "";
        } else {
            return ruleScript;
        }
    }

    public void setRuleScript(String ruleScript) {
        this.ruleScript = ruleScript;
    }

    /**
     * Appends the raw fields, so an unset definition or script prints as "null" here even though
     * its getter returns "".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" ").append(ruleDef);
        sb.append(" ").append(ruleScript);
        return sb.toString();
    }

}
