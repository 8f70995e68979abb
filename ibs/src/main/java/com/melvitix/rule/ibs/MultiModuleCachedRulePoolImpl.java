/*
 * Keeps a per-module cache of rules arranged on a System, Bank, department tree, loaded through
 * SQL map queries and refreshed selectively. The tree is rebuilt from rule.loadBankDept rows, and
 * each module gets an IbsHierarchicBusinessRuleCollection built on that tree and held in
 * moduleRuleMap. Callers mark parts stale through setDirtyFlag. updateCacheInner then rebuilds the
 * tree first, which also schedules a full rule reload, and reloads rules for the modules, levels,
 * banks and departments named by the pending scope. getRule and getRules read a module's
 * collection while holding lockCache.
 */
package com.melvitix.rule.ibs;

import com.melvitix.pe.cache.AutoFreshCachedData;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeException;
import com.melvitix.rule.HierarchicBusinessRuleCollectionImpl;
import com.melvitix.rule.MultiModuleCachedRulePool;
import com.melvitix.rule.RuleNode;
import com.melvitix.rule.RulePath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.orm.ibatis.SqlMapClientOperations;

public class MultiModuleCachedRulePoolImpl extends AutoFreshCachedData
		implements MultiModuleCachedRulePool<IbsRuleNodeType, String, IbsRule> {

	/**
	 * Source of every query: rule.loadBankDept for the tree, and the system, bank and department
	 * rule queries.
	 */
	private SqlMapClientOperations sqlMap;

	/**
	 * Modules reloaded when the scope's module token is "*"; set from a comma list by
	 * setModuleIds.
	 */
	private String[] moduleIds;

	/**
	 * Levels reloaded when the scope's level token is "*"; these names must match the exact
	 * strings tested in updateCacheInner.
	 */
	private String[] nodeLevels = new String[] { "System", "Bank", "Dept" };

	/**
	 * Replaced as a whole by updateRuleNodeTree; each rule collection is built against the tree
	 * that is current when the collection is created.
	 */
	private IbsRuleNodeTree nodeTree;

	/**
	 * Root of the tree and the node that all system rules are stored under; bank nodes are looked
	 * up as its children.
	 */
	public static IbsRuleNode systemNode = IbsRuleNode.SystemNode;

	/**
	 * Maps a module id to its rule collection; the collection is created on the first load of any
	 * level for that module.
	 */
	private Map moduleRuleMap = new HashMap();

	/**
	 * Both flags start true, so the first update builds the tree, and that step also sets scope
	 * before the rule reload reads it.
	 */
	private boolean ruleNodeTreeDirtyFlag = true;

	private boolean ruleDirtyFlag = true;

	/**
	 * Pending rule scope with the leading /Rule removed, such as /m1/Bank/3; it is read only by
	 * updateCacheInner.
	 */
	private String scope;

	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}

	/*
	 * 同步设脏
	 * 
	 * @see com.melvitix.pe.cache.AutoFreshCachedData#isDirty()
	 */
	public boolean isDirty() {
		// Any dirtiness reported by the parent class becomes a tree rebuild, and that in turn
		// reloads every rule.
		if (super.isDirty()) {
			ruleNodeTreeDirtyFlag = true;
		}
		return ruleNodeTreeDirtyFlag || ruleDirtyFlag;
	}

	public static final String TFFLAG_Y = "Y";

	/**
	 * Marks only the tree, which still leads to a full reload because updateRuleNodeTree marks all
	 * rules stale.
	 */
	public void setDirtyFlag() {
		ruleNodeTreeDirtyFlag = true;
	}

	public void setDirtyFlag(Object filter) {
		if (log.isDebugEnabled())
			log.debug("setDirtyFlag" + filter);
		// The filter must be a Map with a Scope entry. /NodeTree rebuilds everything, a scope
		// starting with /Rule reloads part of the rules, and any other value changes nothing. A
		// later /Rule call replaces the pending scope.
		Map mapFilter = (Map) filter;
		String scope = (String) mapFilter.get("Scope");
		if (scope.equals("/NodeTree")) {
			ruleNodeTreeDirtyFlag = true;
		} else if (scope.startsWith("/Rule")) {
			ruleDirtyFlag = true;
			this.scope = scope.substring(5);
		}
	}

	protected void updateCacheInner() {
		if (log.isDebugEnabled())
			log.debug("updateCacheInner");
		// The tree goes first because rebuilding it empties moduleRuleMap and sets a full scope,
		// so the rule step below reloads every module on the new tree.
		if (ruleNodeTreeDirtyFlag) {
			updateRuleNodeTree();
			ruleNodeTreeDirtyFlag = false;
		}
		if (ruleDirtyFlag) {
			// scope begins with /, so token 0 is empty. Tokens 1 and 2 (module list and level
			// list) are required, while 3 and 4 (bank seq and dept seq) are optional. For example,
			// /m1/Bank/3 gives ["", "m1", "Bank", "3"].
			String[] scopeTokens = scope.split("/");
			String moduleToken = scopeTokens[1];
			String[] updatedModuleIds;
			if (moduleToken.equals("*")) {
				updatedModuleIds = moduleIds;
			} else {
				updatedModuleIds = moduleToken.split(",");
			}
			String nodeLevelToken = scopeTokens[2];
			String[] updatedNodeLevels;
			if (nodeLevelToken.equals("*")) {
				updatedNodeLevels = nodeLevels;
			} else {
				updatedNodeLevels = nodeLevelToken.split(",");
			}
			// A missing bank or dept token means all. /m1/Bank has three tokens, so bankSeqToken
			// becomes "*" and every bank under the system node is reloaded.
			String bankSeqToken = (scopeTokens.length >= 4) ? scopeTokens[3]
					: "*";
			String deptSeqToken = (scopeTokens.length >= 5) ? scopeTokens[4]
					: "*";
			for (String moduleId : updatedModuleIds) {
				for (String nodeLevel : updatedNodeLevels) {
					// Level names are matched exactly; any other name is skipped without error.
					if (nodeLevel.equals("System")) {
						updateSystemRule(moduleId);
					} else if (nodeLevel.equals("Bank")) {
						if (bankSeqToken.equals("*")) {
							Set<RuleNode<IbsRuleNodeType, String>> bankNodes = nodeTree
									.findChildren(systemNode);
							for (RuleNode<IbsRuleNodeType, String> bankNode : bankNodes) {
								updateBankRule(moduleId, bankNode);
							}
						} else {
							// A bank given by seq is rebuilt as a node and passed on;
							// updateBankRule skips it if the tree does not contain it.
							RuleNode<IbsRuleNodeType, String> bankNode = new IbsRuleNode(
									IbsRuleNodeType.Bank, bankSeqToken);
							updateBankRule(moduleId, bankNode);
						}
					} else if (nodeLevel.equals("Dept")) {
						// When all banks are chosen, departments are loaded with one query per
						// bank rather than one per department.
						if (bankSeqToken.equals("*")) {
							Set<RuleNode<IbsRuleNodeType, String>> bankNodes = nodeTree
									.findChildren(systemNode);
							for (RuleNode<IbsRuleNodeType, String> bankNode : bankNodes) {
								updateAllDeptRule(moduleId, bankNode);
							}
						} else {
							// A named bank with dept "*" reloads each department found below it,
							// one query per department; a named dept reloads only that
							// Organization node.
							if (deptSeqToken.equals("*")) {
								RuleNode<IbsRuleNodeType, String> bankNode = new IbsRuleNode(
										IbsRuleNodeType.Bank, bankSeqToken);
								// Every dept below this bank, nested ones included.
								Set<RuleNode<IbsRuleNodeType, String>> deptNodes = new HashSet<RuleNode<IbsRuleNodeType, String>>();
								nodeTree.findDescendants(bankNode, deptNodes);
								for (RuleNode<IbsRuleNodeType, String> deptNode : deptNodes) {
									updateDeptRule(moduleId, deptNode);
								}
							} else {
								RuleNode<IbsRuleNodeType, String> deptNode = new IbsRuleNode(
										IbsRuleNodeType.Organization,
										deptSeqToken);
								updateDeptRule(moduleId, deptNode);
							}
						}
					}
				}
			}

			// Cleared only after every module and level has finished; an exception thrown above
			// leaves the flag set.
			ruleDirtyFlag = false;
		}
	}

	/**
	 * Replaces the module's system-level rules with rows from rule.querySysRule, creating the
	 * module's collection if it does not exist.
	 */
	protected void updateSystemRule(String moduleId) {
		if (log.isDebugEnabled())
			log.debug("updateSystemRule:" + moduleId);

		@SuppressWarnings("unchecked")
		HierarchicBusinessRuleCollectionImpl<IbsRuleNodeType, String, IbsRule> brc = (IbsHierarchicBusinessRuleCollection) moduleRuleMap
				.get(moduleId);
		// A new collection is empty, so clearing is needed only for an existing collection that
		// holds system rules.
		if (brc == null) {
			brc = new IbsHierarchicBusinessRuleCollection(nodeTree);
			moduleRuleMap.put(moduleId, brc);
		} else if (brc.contains(systemNode)) {
			brc.clear(systemNode);
		}
		List<Map<String, String>> list = sqlMap.queryForList(
				"rule.querySysRule", moduleId);
		Iterator<Map<String, String>> it = list.iterator();
		while (it.hasNext()) {
			Map<String, String> item = it.next();
			String ruleNamespace = item.get("RuleNamespace");
			// valueOf throws IllegalArgumentException for a RuleType with no matching constant,
			// and that ends this load.
			IbsRuleType ruleType = IbsRuleType.valueOf(item.get("RuleType"));
			String ruleId = item.get("RuleId");
			String ruleDef = item.get("RuleDef");
			String ruleScript = item.get("RuleScript");

			IbsRule ibsRule = new IbsRule(ruleNamespace, ruleType, ruleId);
			ibsRule.setRuleDef(ruleDef);
			ibsRule.setRuleScript(ruleScript);
			// FieldFilter rules cache a Boolean taken from RuleDef: "Y" gives TRUE and any other
			// value gives FALSE.
			if (ruleType.equals(IbsRuleType.FieldFilter)) {
				if (ruleDef.equals(TFFLAG_Y)) {
					ibsRule.setCachedRuleBean(Boolean.TRUE);
				} else {
					ibsRule.setCachedRuleBean(Boolean.FALSE);
				}
			}
			// A PeException from add is logged and only that row is dropped; later rows are still
			// added.
			try {
				brc.add(systemNode, ibsRule);
			} catch (PeException e) {
				log.error("updateSystemRule", e);
			}
		}
	}

	/**
	 * Replaces one bank's rules for a module with rows from rule.queryBankRule, filtered by
	 * _ModuleId and _BankSeq.
	 */
	protected void updateBankRule(String moduleId,
			RuleNode<IbsRuleNodeType, String> bankNode) {
		if (log.isDebugEnabled())
			log.debug("updateBankRule:" + moduleId + " " + bankNode);
		// Banks missing from the current tree are skipped, so a bank seq in a scope that the tree
		// lacks does nothing.
		if (!nodeTree.contains(bankNode)) {
			log.debug("bankNode invalid, skip updateBankRule:" + moduleId + " "
					+ bankNode);
			return;
		}
		Map condition = new HashMap();
		condition.put("_ModuleId", moduleId);
		condition.put("_BankSeq", bankNode.getId());
		IbsHierarchicBusinessRuleCollection brc = (IbsHierarchicBusinessRuleCollection) moduleRuleMap
				.get(moduleId);
		if (brc == null) {
			brc = new IbsHierarchicBusinessRuleCollection(nodeTree);
			moduleRuleMap.put(moduleId, brc);
		} else {
			// Only the bank node itself is cleared; its departments keep their rules.
			brc.clear(bankNode);
		}
		List<Map<String, String>> list = sqlMap.queryForList(
				"rule.queryBankRule", condition);
		Iterator<Map<String, String>> it = list.iterator();
		while (it.hasNext()) {
			Map<String, String> item = it.next();
			String ruleNamespace = item.get("RuleNamespace");
			IbsRuleType ruleType = IbsRuleType.valueOf(item.get("RuleType"));
			String ruleId = item.get("RuleId");
			String ruleDef = item.get("RuleDef");
			String ruleScript = item.get("RuleScript");
			IbsRule ibsRule = new IbsRule(ruleNamespace, ruleType, ruleId);
			ibsRule.setRuleDef(ruleDef);
			ibsRule.setRuleScript(ruleScript);
			if (ruleType.equals(IbsRuleType.FieldFilter)) {
				if (ruleDef.equals(TFFLAG_Y)) {
					ibsRule.setCachedRuleBean(Boolean.TRUE);
				} else {
					ibsRule.setCachedRuleBean(Boolean.FALSE);
				}
			}
			try {
				brc.add(bankNode, ibsRule);
			} catch (PeException e) {
				log.error("updateBankRule", e);
			}
		}
	}

	/**
	 * Reloads all departments of one bank with a single rule.queryBankAllDeptRule query; each row
	 * carries its own DeptSeq.
	 */
	protected void updateAllDeptRule(String moduleId,
			RuleNode<IbsRuleNodeType, String> bankNode) {
		if (log.isDebugEnabled())
			log.debug("updateAllDeptRule:" + moduleId + " " + bankNode);
		if (!nodeTree.contains(bankNode)) {
			log.debug("bankNode invalid, skip updateAllDeptRule:" + moduleId
					+ " " + bankNode);
			return;
		}
		Map condition = new HashMap();
		condition.put("_ModuleId", moduleId);
		condition.put("_BankSeq", bankNode.getId());
		IbsHierarchicBusinessRuleCollection brc = (IbsHierarchicBusinessRuleCollection) moduleRuleMap
				.get(moduleId);
		if (brc == null) {
			brc = new IbsHierarchicBusinessRuleCollection(nodeTree);
			moduleRuleMap.put(moduleId, brc);
		} else {
			// Every descendant, nested departments included, is cleared before the load, so a
			// department with no rows returned ends up empty.
			Set<RuleNode<IbsRuleNodeType, String>> deptNodes = new HashSet<RuleNode<IbsRuleNodeType, String>>();
			nodeTree.findDescendants(bankNode, deptNodes);
			for (RuleNode<IbsRuleNodeType, String> deptNode : deptNodes) {
				brc.clear(deptNode);
			}
		}
		List<Map<String, String>> list = sqlMap.queryForList(
				"rule.queryBankAllDeptRule", condition);
		Iterator<Map<String, String>> it = list.iterator();
		while (it.hasNext()) {
			Map<String, String> item = it.next();
			String deptSeq = item.get("DeptSeq");
			String ruleNamespace = item.get("RuleNamespace");
			IbsRuleType ruleType = IbsRuleType.valueOf(item.get("RuleType"));
			String ruleId = item.get("RuleId");
			String ruleDef = item.get("RuleDef");
			String ruleScript = item.get("RuleScript");
			IbsRule ibsRule = new IbsRule(ruleNamespace, ruleType, ruleId);
			ibsRule.setRuleDef(ruleDef);
			ibsRule.setRuleScript(ruleScript);
			if (ruleType.equals(IbsRuleType.FieldFilter)) {
				if (ruleDef.equals(TFFLAG_Y)) {
					ibsRule.setCachedRuleBean(Boolean.TRUE);
				} else {
					ibsRule.setCachedRuleBean(Boolean.FALSE);
				}
			}
			// Each row is stored under the Organization node for its own DeptSeq, not under the
			// bank.
			RuleNode<IbsRuleNodeType, String> orgNode = new IbsRuleNode(
					IbsRuleNodeType.Organization, deptSeq);
			try {
				brc.add(orgNode, ibsRule);
			} catch (PeException e) {
				log.error("updateDeptRule", e);
			}
		}
	}

	/**
	 * Replaces one department's rules for a module with rows from rule.queryBankDeptRule, filtered
	 * by _ModuleId and _DeptSeq.
	 */
	protected void updateDeptRule(String moduleId,
			RuleNode<IbsRuleNodeType, String> deptNode) {
		if (log.isDebugEnabled())
			log.debug("updateDeptRule:" + moduleId + " " + deptNode);
		// A department missing from the current tree is skipped.
		if (!nodeTree.contains(deptNode)) {
			log.debug("deptNode invalid, skip updateDeptRule:" + moduleId + " "
					+ deptNode);
			return;
		}
		Map condition = new HashMap();
		condition.put("_ModuleId", moduleId);
		condition.put("_DeptSeq", deptNode.getId());
		IbsHierarchicBusinessRuleCollection brc = (IbsHierarchicBusinessRuleCollection) moduleRuleMap
				.get(moduleId);
		if (brc == null) {
			brc = new IbsHierarchicBusinessRuleCollection(nodeTree);
			moduleRuleMap.put(moduleId, brc);
		} else {
			brc.clear(deptNode);
		}
		List list = sqlMap.queryForList("rule.queryBankDeptRule", condition);
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Map item = (Map) it.next();
			String ruleNamespace = (String) item.get("RuleNamespace");
			IbsRuleType ruleType = IbsRuleType.valueOf((String) item
					.get("RuleType"));
			String ruleId = (String) item.get("RuleId");
			String ruleDef = (String) item.get("RuleDef");
			String ruleScript = (String) item.get("RuleScript");
			IbsRule ibsRule = new IbsRule(ruleNamespace, ruleType, ruleId);
			ibsRule.setRuleDef(ruleDef);
			ibsRule.setRuleScript(ruleScript);
			if (ruleType.equals(IbsRuleType.FieldFilter)) {
				if (ruleDef.equals(TFFLAG_Y)) {
					ibsRule.setCachedRuleBean(Boolean.TRUE);
				} else {
					ibsRule.setCachedRuleBean(Boolean.FALSE);
				}
			}
			try {
				brc.add(deptNode, ibsRule);
			} catch (PeException e) {
				log.error("updateDeptRule", e);
			}
		}
	}

	protected void updateRuleNodeTree() {
		if (log.isDebugEnabled())
			log.debug("updateRuleNodeTree");
		// Every cached rule is reloaded after this. moduleRuleMap is emptied because the old
		// collections were built on the old tree.
		ruleDirtyFlag = true;
		scope = "/*/*";
		moduleRuleMap.clear();
		// Rows are keyed by DeptSeq, and each row holds BankSeq and ParentDeptSeq.
		Map deptMap = sqlMap.queryForMap("rule.loadBankDept", null, "DeptSeq");
		nodeTree = new IbsRuleNodeTree(systemNode);
		Iterator it = deptMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String deptSeq = (String) entry.getKey();
			Map deptDef = (Map) entry.getValue();
			String bankSeq = (String) deptDef.get("BankSeq");
			RuleNode<IbsRuleNodeType, String> orgNode = new IbsRuleNode(
					IbsRuleNodeType.Organization, deptSeq);
			RuleNode<IbsRuleNodeType, String> bankNode = new IbsRuleNode(
					IbsRuleNodeType.Bank, bankSeq);
			// Each bank is attached under the system node once, however many departments name it.
			if (!nodeTree.contains(bankNode)) {
				nodeTree.addMapping(systemNode, bankNode);
			}
			String parentDeptSeq = (String) deptDef.get("ParentDeptSeq");
			// A department with a parent hangs under that parent department, and one without a
			// parent hangs directly under its bank. So dept 5 with ParentDeptSeq 2 sits below dept
			// 2, not below the bank.
			if (parentDeptSeq != null) {
				RuleNode<IbsRuleNodeType, String> parentOrgNode = new IbsRuleNode(
						IbsRuleNodeType.Organization, parentDeptSeq);
				nodeTree.addMapping(parentOrgNode, orgNode);
			} else {
				nodeTree.addMapping(bankNode, orgNode);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void setModuleIds(String moduleIds) {
		// Must be set before a scope with module "*" is applied, because that case uses this
		// array.
		this.moduleIds = moduleIds.split(",");
	}

	/**
	 * Looks up one rule for a module at a node and path by delegating to that module's collection.
	 */
	@SuppressWarnings("unchecked")
	public IbsRule getRule(String moduleId,
			RuleNode<IbsRuleNodeType, String> node, RulePath path) {
		// Reads while holding the cache lock. Returns null when the module has no collection yet;
		// otherwise returns whatever the collection finds for the node and path.
		try {
			lockCache();
			IbsHierarchicBusinessRuleCollection brc = (IbsHierarchicBusinessRuleCollection) moduleRuleMap
					.get(moduleId);
			if (brc == null) {
				return null;
			}
			return brc.getRule(node, path);
		} finally {
			unlockCache();
		}
	}

	/**
	 * Works like getRule but returns the collection's map of paths to rules; returns null for a
	 * module with no collection.
	 */
	@SuppressWarnings("unchecked")
	public Map<RulePath, IbsRule> getRules(String moduleId,
			RuleNode<IbsRuleNodeType, String> node, RulePath path) {
		try {
			lockCache();
			IbsHierarchicBusinessRuleCollection brc = (IbsHierarchicBusinessRuleCollection) moduleRuleMap
					.get(moduleId);
			if (brc == null) {
				return null;
			}
			return brc.getRules(node, path);
		} finally {
			unlockCache();
		}
	}

	/**
	 * On first use, turns RuleDef into a Set with CsiiUtils.string2Set and keeps it as the rule's
	 * cached bean, so later calls reuse it until a reload creates new rule objects. Applies only
	 * to rules whose cached bean is null or a Set, since FieldFilter rules hold a Boolean there.
	 */
	@SuppressWarnings("unchecked")
	public IbsRule getSetRule(String moduleId,
			RuleNode<IbsRuleNodeType, String> node, RulePath path) {
		IbsRule rule = getRule(moduleId, node, path);
		if (rule != null) {
			Set set = (Set) rule.getCachedRuleBean();
			if (set == null) {
				set = CsiiUtils.string2Set(rule.getRuleDef());
				rule.setCachedRuleBean(set);
			}
		}
		return rule;
	}

}
