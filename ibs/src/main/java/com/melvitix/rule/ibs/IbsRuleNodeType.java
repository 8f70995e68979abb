/*
 * Kinds of node that a rule can be attached to in the tree.
 */
package com.melvitix.rule.ibs;

public enum IbsRuleNodeType {
	System, Bank, Organization, CIF, USER
}
