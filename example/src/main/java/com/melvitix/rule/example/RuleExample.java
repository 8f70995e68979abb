/*
 * Builds an in-memory H2 database from the classpath schema and seeds it with three depts and with
 * rule rows for modules M1 and M2 at system, bank and dept levels. It then wraps the database in
 * an iBATIS SqlMapClientTemplate, which both a single-module pool and a multi-module pool read
 * from. The printed lookups show where dept 11's answer comes from: its own row, its bank's row,
 * or a row with neither bank nor dept. Finally it edits a bank-level row through plain JDBC and
 * sends a scope notice, so that the pool reloads before the next read.
 */
package com.melvitix.rule.example;

import java.util.Collections;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.ibatis.SqlMapClientFactoryBean;
import org.springframework.orm.ibatis.SqlMapClientTemplate;

import com.melvitix.rule.ibs.CachedRulePoolImpl;
import com.melvitix.rule.ibs.IbsRuleNode;
import com.melvitix.rule.ibs.IbsRuleNodeType;
import com.melvitix.rule.ibs.IbsRulePath;
import com.melvitix.rule.ibs.IbsRuleType;
import com.melvitix.rule.ibs.MultiModuleCachedRulePoolImpl;

/**
 * The caller's part: an H2 database with the shipped schema and a few rows, a SqlMapClientTemplate
 * over the shipped SQL map, and the two rule pools reading a dept's rules through it.
 */
public class RuleExample {

	public static void main(String[] args) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after JdbcTemplate closes
		// each connection; without it the schema and rows would vanish between these statements
		// and the later pool reads.
		dataSource.setURL("jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1");
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("RUNSCRIPT FROM 'classpath:/com/melvitix/rule/ibs/schema.sql'");
		// Dept 11 has parent dept 10, and both belong to bank 1; dept 20 sits alone under bank 2.
		String dept = "INSERT INTO Dept (DeptSeq, BankSeq, ParentDeptSeq) VALUES (?, ?, ?)";
		jdbc.update(dept, "10", "1", null);
		jdbc.update(dept, "11", "1", "10");
		jdbc.update(dept, "20", "2", null);
		// The namespace is fixed to '#'; the labels printed below read a row with null BankSeq and
		// DeptSeq as the System level, one with only BankSeq as a bank, and one with only DeptSeq
		// as a dept.
		String rule = "INSERT INTO BusinessRule (ModuleId, BankSeq, DeptSeq, RuleNamespace, RuleType, RuleId, RuleDef)"
				+ " VALUES (?, ?, ?, '#', ?, ?, ?)";
		jdbc.update(rule, "M1", null, null, "TrsDef", "Transfer", "on");
		jdbc.update(rule, "M1", null, null, "FieldFilter", "PayeeName", "Y");
		jdbc.update(rule, "M1", "1", null, "LimitControl", "Transfer", "50000");
		jdbc.update(rule, "M1", "2", null, "LimitControl", "Transfer", "20000");
		jdbc.update(rule, "M1", null, "10", "Menu", "Main", "Account");
		// Dept 11's own Menu row sits at the same path as dept 10's, so it hides its parent's for
		// dept 11.
		jdbc.update(rule, "M1", null, "11", "Menu", "Main", "Account, Transfer, Payment");
		jdbc.update(rule, "M2", null, null, "TrsDef", "Transfer", "off");
		jdbc.update(rule, "M2", "1", null, "LimitControl", "Transfer", "30000");
		jdbc.update(rule, "M2", null, "11", "Menu", "Main", "Statement");

		// afterPropertiesSet is called by hand because no Spring container manages this factory;
		// getObject returns the client that this call builds.
		SqlMapClientFactoryBean sqlMapClient = new SqlMapClientFactoryBean();
		sqlMapClient.setConfigLocation(new ClassPathResource("com/melvitix/rule/ibs/sql-map-config.xml"));
		sqlMapClient.setDataSource(dataSource);
		sqlMapClient.afterPropertiesSet();
		SqlMapClientTemplate sqlMap = new SqlMapClientTemplate(sqlMapClient.getObject());

		CachedRulePoolImpl pool = new CachedRulePoolImpl();
		pool.setModuleId("M1");
		pool.setSqlMap(sqlMap);
		MultiModuleCachedRulePoolImpl modules = new MultiModuleCachedRulePoolImpl();
		// Both module ids are given as one comma-separated string.
		modules.setModuleIds("M1,M2");
		modules.setSqlMap(sqlMap);

		IbsRuleNode dept11 = new IbsRuleNode(IbsRuleNodeType.Organization, "11");
		IbsRulePath menu = new IbsRulePath(IbsRuleType.Menu, "Main");
		IbsRulePath limit = new IbsRulePath(IbsRuleType.LimitControl, "Transfer");
		IbsRulePath transfer = new IbsRulePath(IbsRuleType.TrsDef, "Transfer");
		// With only the namespace set and type and id null, this path is a pattern for getRules,
		// matching every '#' rule the node can see.
		IbsRulePath all = new IbsRulePath("#", null, null);
		System.out.println("M1 dept 11 own rule:        " + pool.getRule(dept11, menu));
		System.out.println("M1 dept 11 from its bank:   " + pool.getRule(dept11, limit));
		System.out.println("M1 dept 11 from System:     " + pool.getRule(dept11, transfer));
		// The set bean holds the comma-separated items of the definition, so "Account, Transfer,
		// Payment" prints as three items.
		System.out.println("M1 dept 11 menu as a set:   " + pool.getSetRule(dept11, menu).getCachedRuleBean());
		System.out.println("M1 dept 11 payee filter:    "
				+ pool.getRule(dept11, new IbsRulePath(IbsRuleType.FieldFilter, "PayeeName")).getCachedRuleBean());
		System.out.println("M1 dept 11 all '#' rules:   " + pool.getRules(dept11, all).values());
		System.out.println("M2 dept 11 from its bank:   " + modules.getRule("M2", dept11, limit));
		System.out.println("M2 dept 11 all '#' rules:   " + modules.getRules("M2", dept11, all).values());

		// The row is changed in the database only; the pool keeps serving its cached 50000 until
		// it is notified.
		jdbc.update("UPDATE BusinessRule SET RuleDef = ? WHERE ModuleId = ? AND BankSeq = ? AND RuleId = ?",
				"80000", "M1", "1", "Transfer");
		// The notice is a map whose "Scope" entry names what to reload; "/Rule/M1/Bank/1" covers
		// M1's bank 1 rules, so the next read returns 80000.
		pool.setDirtyFlag(Collections.singletonMap("Scope", "/Rule/M1/Bank/1"));
		System.out.println("M1 dept 11 after reload:    " + pool.getRule(dept11, limit));
	}
}
