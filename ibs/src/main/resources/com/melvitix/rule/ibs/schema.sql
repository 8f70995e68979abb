-- Tables read by rule.xml. A dept hangs under ParentDeptSeq, or directly under its bank where
-- that is null. A rule row belongs to System (BankSeq and DeptSeq null), to a bank (BankSeq
-- alone) or to a dept (DeptSeq).
CREATE TABLE Dept (
  DeptSeq VARCHAR(32) NOT NULL PRIMARY KEY,
  BankSeq VARCHAR(32) NOT NULL,
  ParentDeptSeq VARCHAR(32)
);

CREATE TABLE BusinessRule (
  ModuleId VARCHAR(64) NOT NULL,
  BankSeq VARCHAR(32),
  DeptSeq VARCHAR(32),
  RuleNamespace VARCHAR(64) NOT NULL,
  RuleType VARCHAR(64) NOT NULL,
  RuleId VARCHAR(128) NOT NULL,
  RuleDef VARCHAR(2000),
  RuleScript VARCHAR(2000)
);
