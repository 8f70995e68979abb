/*
 * Names of the rule categories; when rules are loaded, stored RuleType values are mapped to these
 * by exact name through valueOf.
 */
package com.melvitix.rule.ibs;

public enum IbsRuleType {
	RunMode, AcAccessControl, CSXml, FieldFilter, Menu, MenuTreeDef, RelatedMenu, TrsDef, UserManager, DynamicURL, HelpDef, UAMapping, DeviceClass, WAPPageSize, MultiViewVersion, TokenManager, SignValidator, StyleLength, StylePattern, StyleRequired, Crypto, SignOCX,

	SecurityInput, Hint, CSSURL, WImage, BankAcType, AcDef, LimitControl, AcLimit, CifLimit, Fee, CertValidator,

	Password, FieldHint, PageTopHint, PageBottomHint, Local, DeviceClassType,

	WapNetWorkType

}
