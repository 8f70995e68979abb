/*
 * Creates a separate named H2 in-memory database for each instance, loads the schema from the
 * classpath and seeds the fixture rows. It exposes a JdbcTemplate for editing rows in the middle
 * of a test and an iBATIS SqlMapClientTemplate for pools to read. The static nodes and paths are
 * the keys the tests look up; the helpers build pools, add depts and rules, rewrite definitions
 * and make reload notices.
 */
package com.melvitix.rule.ibs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.ibatis.SqlMapClientFactoryBean;
import org.springframework.orm.ibatis.SqlMapClientTemplate;

/**
 * A fresh H2 database with the shipped schema and SQL map, holding banks 1 and 2, depts 10 and 20
 * under them, dept 11 under dept 10, and rules of modules M1 and M2 at every level.
 */
class RuleDatabase {

	static final IbsRuleNode DEPT10 = new IbsRuleNode(IbsRuleNodeType.Organization, "10");
	static final IbsRuleNode DEPT11 = new IbsRuleNode(IbsRuleNodeType.Organization, "11");
	static final IbsRuleNode DEPT20 = new IbsRuleNode(IbsRuleNodeType.Organization, "20");
	static final IbsRuleNode DEPT30 = new IbsRuleNode(IbsRuleNodeType.Organization, "30");
	static final IbsRulePath MENU = new IbsRulePath(IbsRuleType.Menu, "Main");
	static final IbsRulePath LIMIT = new IbsRulePath(IbsRuleType.LimitControl, "Transfer");
	static final IbsRulePath TRANSFER = new IbsRulePath(IbsRuleType.TrsDef, "Transfer");
	static final IbsRulePath PAYEE = new IbsRulePath(IbsRuleType.FieldFilter, "PayeeName");
	static final IbsRulePath MEMO = new IbsRulePath(IbsRuleType.FieldFilter, "Memo");
	/**
	 * Pattern path: namespace fixed, type and id null, matching every '#' rule.
	 */
	static final IbsRulePath ALL = new IbsRulePath("#", null, null);

	/**
	 * Counter that gives each instance its own database name, so fixtures of different tests never
	 * share rows.
	 */
	private static int databases;

	final JdbcTemplate jdbc;

	final SqlMapClientTemplate sqlMap;

	RuleDatabase() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// The second instance, for example, opens jdbc:h2:mem:rules2; DB_CLOSE_DELAY=-1 keeps it
		// alive between connections.
		dataSource.setURL("jdbc:h2:mem:rules" + (++databases) + ";DB_CLOSE_DELAY=-1");
		jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("RUNSCRIPT FROM 'classpath:/com/melvitix/rule/ibs/schema.sql'");
		dept("10", "1", null);
		dept("11", "1", "10");
		dept("20", "2", null);
		// Every definition below is distinct, which change relies on to rewrite one row at a time.
		rule("M1", null, null, "TrsDef", "Transfer", "on");
		rule("M1", null, null, "FieldFilter", "PayeeName", "Y");
		rule("M1", null, null, "FieldFilter", "Memo", "N");
		rule("M1", "1", null, "LimitControl", "Transfer", "50000");
		rule("M1", "2", null, "LimitControl", "Transfer", "20000");
		rule("M1", null, "10", "Menu", "Main", "Account");
		rule("M1", null, "11", "Menu", "Main", "Account, Transfer");
		rule("M2", null, null, "TrsDef", "Transfer", "off");

		// afterPropertiesSet is called by hand because no container manages the factory.
		SqlMapClientFactoryBean factory = new SqlMapClientFactoryBean();
		factory.setConfigLocation(new ClassPathResource("com/melvitix/rule/ibs/sql-map-config.xml"));
		factory.setDataSource(dataSource);
		factory.afterPropertiesSet();
		sqlMap = new SqlMapClientTemplate(factory.getObject());
	}

	/**
	 * The pool is only wired here; the tests expect it to load on its first read.
	 */
	CachedRulePoolImpl pool(String moduleId) {
		CachedRulePoolImpl pool = new CachedRulePoolImpl();
		pool.setModuleId(moduleId);
		pool.setSqlMap(sqlMap);
		return pool;
	}

	/**
	 * A null parentDeptSeq puts the dept directly under its bank.
	 */
	void dept(String deptSeq, String bankSeq, String parentDeptSeq) {
		jdbc.update("INSERT INTO Dept (DeptSeq, BankSeq, ParentDeptSeq) VALUES (?, ?, ?)", deptSeq, bankSeq,
				parentDeptSeq);
	}

	/**
	 * A null bankSeq and deptSeq give a row that the tests read at system level; the namespace is
	 * always '#'.
	 */
	void rule(String moduleId, String bankSeq, String deptSeq, String ruleType, String ruleId, String ruleDef) {
		jdbc.update("INSERT INTO BusinessRule (ModuleId, BankSeq, DeptSeq, RuleNamespace, RuleType, RuleId, RuleDef)"
				+ " VALUES (?, ?, ?, '#', ?, ?, ?)", moduleId, bankSeq, deptSeq, ruleType, ruleId, ruleDef);
	}

	/**
	 * Changes the definition of the rows that hold oldDef, which the rows above hold once each.
	 */
	void change(String oldDef, String newDef) {
		// No notice is sent, so pools keep their cached value until setDirtyFlag names a matching
		// scope.
		jdbc.update("UPDATE BusinessRule SET RuleDef = ? WHERE RuleDef = ?", newDef, oldDef);
	}

	/**
	 * Builds a single-entry notice keyed "Scope", for example scope("/Rule/M1/Bank/1").
	 */
	static Object scope(String scope) {
		return Collections.singletonMap("Scope", scope);
	}

	/**
	 * Set.equals compares by content, so this matches the pool's set bean whatever its order or
	 * class.
	 */
	static Set<String> setOf(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}
}
