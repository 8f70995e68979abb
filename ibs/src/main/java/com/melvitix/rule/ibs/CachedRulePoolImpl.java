/*
 * Keeps an in-memory cache of IBS business rules for one module, arranged on a System → Bank →
 * Dept node tree and loaded through iBATIS queries. Two flags track staleness, one for the node
 * tree and one for the rules. A scope string limits which modules, levels, bank and department a
 * rule refresh touches. updateCacheInner rebuilds the tree first, which discards the rule
 * collection and forces a full reload, and then reloads only the rule nodes the scope names. Reads
 * hold the base class's cache lock around a direct lookup, and each rule-editing method runs
 * exclusively and refreshes a dirty cache before it edits.
 */
package com.melvitix.rule.ibs;

import com.melvitix.pe.cache.AutoFreshCachedData;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.rule.CachedRulePool;
import com.melvitix.rule.HierarchicBusinessRuleCollectionImpl;
import com.melvitix.rule.RuleNode;
import com.melvitix.rule.RulePath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.orm.ibatis.SqlMapClientOperations;

public class CachedRulePoolImpl extends AutoFreshCachedData implements
        CachedRulePool<IbsRuleNodeType, String, IbsRule> {

    /**
     * Spring iBATIS template that runs every rule query and node-tree query here; it must be set
     * before the first refresh.
     */
    private SqlMapClientOperations sqlMap;

    // 从上到下的层次
    private String nodeLevels[] = { "System", "Bank", "Dept" };

    /**
     * Tree rebuilt from scratch by updateRuleNodeTree. The bank and single-department loaders
     * check membership against it, so a bank or department the loaded data does not contain is
     * skipped.
     */
    private IbsRuleNodeTree nodeTree;

    /**
     * Shared root node of every tree built here; bank nodes hang directly under it.
     */
    public static IbsRuleNode systemNode = IbsRuleNode.SystemNode;

    /**
     * Module whose rules this pool loads. Every rule query is filtered by it, and a refresh scope
     * that names only other modules makes updateCacheInner return before loading any rules.
     */
    private String moduleId;

    /*
     * 表明树是否脏掉了。
     */
    private boolean ruleNodeTreeDirtyFlag = true;

    /**
     * Set when rules must be reloaded, with scope saying which ones. It starts true, and isDirty
     * reports dirty while either flag is set.
     */
    private boolean ruleDirtyFlag = true;

    private String scope;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setSqlMap(SqlMapClientOperations sqlMap) {
        this.sqlMap = sqlMap;
    }

    /**
     * A dirty report from the base class is escalated to a node-tree rebuild. A tree rebuild in
     * turn marks all rules dirty, so a base-class expiry reloads everything.
     */
    public boolean isDirty() {
        if (super.isDirty()) {
            this.ruleNodeTreeDirtyFlag = true;
        }
        return ruleNodeTreeDirtyFlag || ruleDirtyFlag;
    }

    /**
     * Marks only the tree dirty, but through updateRuleNodeTree this still leads to a full rule
     * reload on the next refresh.
     */
    public void setDirtyFlag() {
        this.ruleNodeTreeDirtyFlag = true;
    }

    /**
     * Expects filter to be a Map whose "Scope" entry is either exactly "/NodeTree" or starts with
     * "/Rule". Other scopes are ignored, and a missing entry throws NullPointerException at the
     * comparison. For "/Rule/M1/Bank/B01" the stored scope becomes "/M1/Bank/B01".
     */
    public void setDirtyFlag(Object filter) {
        if (log.isDebugEnabled())
            log.debug("setDirtyFlag" + filter);

        Map<String, String> map = (Map<String, String>) filter;
        // This local variable shadows the field; only the rule branch copies its remainder into
        // the field.
        String scope = map.get("Scope");
        if (scope.equals("/NodeTree")) {
            this.ruleNodeTreeDirtyFlag = true;
        } else if (scope.startsWith("/Rule")) {
            this.ruleDirtyFlag = true;
            // A later rule notification overwrites this, so only the most recent scope is kept
            // until the next refresh.
            this.scope = scope.substring("/Rule".length());
        }
    }

    @Override
    protected void updateCacheInner() {
        if (log.isDebugEnabled())
            log.debug("updateCacheInner");
        // The tree is refreshed before the rules because the rebuild drops brc and sets a
        // full-reload scope, and the rule loaders test nodes against the new tree.
        if (this.ruleNodeTreeDirtyFlag) {
            updateRuleNodeTree();
            ruleNodeTreeDirtyFlag = false;
        }

        if (this.ruleDirtyFlag) {
            // The scope begins with "/", so token 0 is empty. For example, "/M1,M2/Bank,Dept/B01"
            // splits into ["", "M1,M2", "Bank,Dept", "B01"], which gives module token "M1,M2" and
            // level token "Bank,Dept".
            String scopeTokens[] = this.scope.split("/");
            String moduleToken = scopeTokens[1];
            // "*" means every module. Otherwise this pool acts only when its own moduleId appears
            // in the comma list; moduleId "M2" matches "M1,M2".
            if (!moduleToken.equals("*")) {
                boolean found = false;
                String updatedModuleIds[] = moduleToken.split(",");
                for (String updatedModuleId : updatedModuleIds) {
                    if (updatedModuleId.equals(this.moduleId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return;
                }
            }

            String nodeLevelToken = scopeTokens[2];
            String updatedNodeLevels[] = null;
            // "*" expands to System, Bank and Dept in that top-down order. On a full reload this
            // means updateSystemRule creates brc before the lower levels add to it.
            if (nodeLevelToken.equals("*")) {
                updatedNodeLevels = this.nodeLevels;
            } else {
                updatedNodeLevels = nodeLevelToken.split(",");
            }

            // Missing trailing tokens default to "*". So "/M1/Dept" covers every department of
            // every bank, and "/M1/Dept/B01" covers every department below bank B01.
            String bankSeqToken = scopeTokens.length >= 4 ? scopeTokens[3]
                    : "*";
            String deptSeqToken = scopeTokens.length >= 5 ? scopeTokens[4]
                    : "*";

            for (String nodeLevel : updatedNodeLevels) {
                if (nodeLevel.equals("System")) {
                    updateSystemRule(moduleId);
                } else if (nodeLevel.equals("Bank")) {
                    // With every bank in scope, each child of the system node is reloaded one at a
                    // time.
                    if (bankSeqToken.equals("*")) { // 只可能updateAllBankRule
                        Set<RuleNode<IbsRuleNodeType, String>> bankNodes = nodeTree
                                .findChildren(systemNode);
                        for (RuleNode<IbsRuleNodeType, String> bankNode : bankNodes) {
                            updateBankRule(moduleId, bankNode);
                        }
                    } else {
                        // Bank，则只可能是updateBanRule
                        RuleNode<IbsRuleNodeType, String> bankNode = new IbsRuleNode(
                                IbsRuleNodeType.Bank, bankSeqToken);
                        // A bank named in the scope is rebuilt as a node and reloaded;
                        // updateBankRule skips it when the current tree lacks it.
                        updateBankRule(moduleId, bankNode);
                    }
                } else if (nodeLevel.equals("Dept")) {
                    // Departments have three cases. All banks use one bulk query per bank. A
                    // single bank with "*" reloads each of its descendants separately. An explicit
                    // department reloads just that node.
                    if (bankSeqToken.equals("*")) {
                        Set<RuleNode<IbsRuleNodeType, String>> bankNodes = nodeTree
                                .findChildren(systemNode);
                        for (RuleNode<IbsRuleNodeType, String> bankNode : bankNodes) {
                            updateAllDeptRule(moduleId, bankNode);
                        }
                    } else if (deptSeqToken.equals("*")) {
                        RuleNode<IbsRuleNodeType, String> bankNode = new IbsRuleNode(
                                IbsRuleNodeType.Bank, bankSeqToken);
                        Set<RuleNode<IbsRuleNodeType, String>> deptNodes = new HashSet<RuleNode<IbsRuleNodeType, String>>();
                        // findDescendants collects into the supplied deptNodes set.
                        nodeTree.findDescendants(bankNode, deptNodes);
                        for (RuleNode<IbsRuleNodeType, String> deptNode : deptNodes) {
                            updateDeptRule(moduleId, deptNode);
                        }
                    } else {
                        // An explicit department id is used as it is. The bank token does not
                        // restrict it, and the department query filters by department id only.
                        RuleNode<IbsRuleNodeType, String> deptNode = new IbsRuleNode(
                                IbsRuleNodeType.Organization, deptSeqToken);
                        updateDeptRule(moduleId, deptNode);
                    }
                }
            }

            // Cleared only after every requested level has been reloaded.
            this.ruleDirtyFlag = false;
        }
    }

    /**
     * Reloads a module's system-level rules. It clears the system node if present, queries
     * "rule.querySysRule" and adds one IbsRule per row to the system node. A null brc is first
     * created over the current tree, which happens on the first load after a tree rebuild.
     */
    protected void updateSystemRule(String moduleId) {
        if (log.isDebugEnabled()) {
            log.debug("updateSystemRule:" + moduleId);
        }
        if (brc == null) {
            brc = new IbsHierarchicBusinessRuleCollection(this.nodeTree);
        } else if (brc.contains(systemNode)) {
            brc.clear(systemNode);
        }

        List<Map<String, String>> list = sqlMap.queryForList(
                "rule.querySysRule", moduleId);
        for (Iterator<Map<String, String>> it = list.iterator(); it.hasNext();) {
            Map<String, String> item = it.next();

            String ruleNamespace = item.get("RuleNamespace");
            IbsRuleType ruleType = IbsRuleType.valueOf(item.get("RuleType"));
            String ruleId = item.get("RuleId");
            String ruleDef = item.get("RuleDef");
            String ruleScript = item.get("RuleScript");

            IbsRule ibsRule = new IbsRule(ruleNamespace, ruleType, ruleId);
            ibsRule.setRuleDef(ruleDef);
            ibsRule.setRuleScript(ruleScript);
            // FieldFilter rules carry a precomputed Boolean, so readers need not compare strings.
            // The value is TRUE when RuleDef equals "Y" and FALSE for any other value.
            if (ruleType.equals(IbsRuleType.FieldFilter)) {
                if (ruleDef.equals(TFFLAG_Y)) {
                    ibsRule.setCachedRuleBean(Boolean.TRUE);
                } else {
                    ibsRule.setCachedRuleBean(Boolean.FALSE);
                }
            }

            // A rule the collection rejects is logged and skipped, and the remaining rows still
            // load.
            try {
                brc.add(systemNode, ibsRule);
            } catch (PeException e) {
                log.error("updateSystemRule", e);
            }
        }
    }

    /**
     * RuleDef value that switches a FieldFilter rule on.
     */
    public static final String TFFLAG_Y = "Y";

    /**
     * Handles rows the same way as updateSystemRule, but for one bank node. The query is keyed by
     * _ModuleId and _BankSeq, and only that bank's own rules are cleared, not its departments'.
     */
    protected void updateBankRule(String moduleId,
            RuleNode<IbsRuleNodeType, String> bankNode) {
        if (log.isDebugEnabled()) {
            log.debug("updateBankRule:" + moduleId + " " + bankNode);
        }
        // Catches bank ids from a scope that the current tree does not know; in that case nothing
        // is cleared or queried.
        if (!nodeTree.contains(bankNode)) {
            log
                    .debug("bankNode invalid, skip updateBankRule:" + moduleId
                            + " " + bankNode);
            return;
        }
        Map condition = new HashMap();
        condition.put("_ModuleId", moduleId);
        condition.put("_BankSeq", bankNode.getId());

        if (brc == null) {
            brc = new IbsHierarchicBusinessRuleCollection(this.nodeTree);
        } else {
            brc.clear(bankNode);
        }
        List list = sqlMap.queryForList("rule.queryBankRule", condition);
        for (Iterator it = list.iterator(); it.hasNext();) {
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
                brc.add(bankNode, ibsRule);
            } catch (PeException e) {
                log.error("updateBankRule", e);
            }
        }
    }

    /**
     * Reloads every department rule below one bank with a single "rule.queryBankAllDeptRule" query
     * instead of one query per department. Each row names its DeptSeq, and the rule is attached to
     * an Organization node built from it.
     */
    protected void updateAllDeptRule(String moduleId,
            RuleNode<IbsRuleNodeType, String> bankNode) {
        if (log.isDebugEnabled()) {
            log.debug("updateAllDeptRule:" + moduleId + " " + bankNode);
        }
        if (!nodeTree.contains(bankNode)) {
            log.debug("bankNode invalid, skip updateAllDeptRule:" + moduleId
                    + " " + bankNode);
            return;
        }
        Map condition = new HashMap();
        condition.put("_ModuleId", moduleId);
        condition.put("_BankSeq", bankNode.getId());

        if (brc == null) {
            brc = new IbsHierarchicBusinessRuleCollection(this.nodeTree);
        } else {
            // Every descendant of the bank is cleared up front because the bulk query's rows
            // replace them all. A freshly created brc has nothing to clear.
            Set<RuleNode<IbsRuleNodeType, String>> deptNodes = new HashSet<RuleNode<IbsRuleNodeType, String>>();
            nodeTree.findDescendants(bankNode, deptNodes);
            for (RuleNode<IbsRuleNodeType, String> deptNode : deptNodes) {
                brc.clear(deptNode);
            }
        }

        List list = sqlMap.queryForList("rule.queryBankAllDeptRule", condition);
        for (Iterator it = list.iterator(); it.hasNext();) {
            Map item = (Map) it.next();
            String deptSeq = (String) item.get("DeptSeq");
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

            // The target node comes from the row, not from the tree, so this method does not check
            // that the department exists in the tree.
            IbsRuleNode orgNode = new IbsRuleNode(
                    IbsRuleNodeType.Organization, deptSeq);
            try {
                brc.add(orgNode, ibsRule);
            } catch (PeException e) {
                log.error("updateDeptRule", e);
            }
        }
    }

    /**
     * Reloads one department's rules, keyed by _ModuleId and _DeptSeq, after clearing that node
     * only. A department that is not in the tree is skipped.
     */
    protected void updateDeptRule(String moduleId,
            RuleNode<IbsRuleNodeType, String> deptNode) {
        if (log.isDebugEnabled()) {
            log.debug("updateDeptRule:" + moduleId + " " + deptNode);
        }
        if (!nodeTree.contains(deptNode)) {
            log.debug("deptNode invalid, skip updateDeptRule:" + moduleId + " "
                    + deptNode);
            return;
        }
        Map condition = new HashMap();
        condition.put("_ModuleId", moduleId);
        condition.put("_DeptSeq", deptNode.getId());

        if (brc == null) {
            brc = new IbsHierarchicBusinessRuleCollection(this.nodeTree);
        } else {
            brc.clear(deptNode);
        }
        List list = sqlMap.queryForList("rule.queryBankDeptRule", condition);
        for (Iterator it = list.iterator(); it.hasNext();) {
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

    /**
     * Rebuilds the tree from "rule.loadBankDept", a map keyed by DeptSeq whose rows hold BankSeq
     * and ParentDeptSeq. It drops brc and requests a full rule reload, because every cached rule
     * belongs to nodes of the old tree.
     */
    protected void updateRuleNodeTree() {
        if (log.isDebugEnabled()) {
            log.debug("updateRuleNodeTree");
        }
        this.ruleDirtyFlag = true;
        this.scope = "/*/*";

        brc = null;

        Map deptMap = sqlMap.queryForMap("rule.loadBankDept", null, "DeptSeq");
        this.nodeTree = new IbsRuleNodeTree(systemNode);
        for (Iterator it = deptMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String deptSeq = (String) entry.getKey();
            Map deptDef = (Map) entry.getValue();
            String bankSeq = (String) deptDef.get("BankSeq");

            IbsRuleNode orgNode = new IbsRuleNode(
                    IbsRuleNodeType.Organization, deptSeq);

            IbsRuleNode bankNode = new IbsRuleNode(IbsRuleNodeType.Bank,
                    bankSeq);
            // Each bank is attached under the system node once, the first time one of its
            // departments is seen.
            if (!nodeTree.contains(bankNode)) {
                nodeTree.addMapping(systemNode, bankNode);
            }

            String parentDeptSeq = (String) deptDef.get("ParentDeptSeq"); // 父机构代码
            // A department with a parent attaches under that parent department; otherwise it
            // attaches directly under its bank. For rows D1 (bank B1, no parent) and D2 (bank B1,
            // parent D1) the result is System → B1 → D1 → D2.
            if (parentDeptSeq != null) {
                IbsRuleNode parentOrgNode = new IbsRuleNode(
                        IbsRuleNodeType.Organization, parentDeptSeq);
                nodeTree.addMapping(parentOrgNode, orgNode);
            } else {
                nodeTree.addMapping(bankNode, orgNode);
            }
        }
    }

    /**
     * Rule collection for the current tree. It is null after a tree rebuild until the first rule
     * loader recreates it.
     */
    HierarchicBusinessRuleCollectionImpl<IbsRuleNodeType, String, IbsRule> brc;

    /**
     * Calls no refresh here and only holds the base class's cache lock around the lookup.
     */
    public IbsRule getRule(RuleNode<IbsRuleNodeType, String> node, RulePath path) {
        try {
            this.lockCache();
            return brc.getRule(node, path);
        } finally {
            this.unlockCache();
        }
    }

    @Override
    public Map<RulePath, IbsRule> getRules(RuleNode<IbsRuleNodeType, String> node, RulePath path) {
    	try {
            this.lockCache();
            return brc.getRules(node, path);
        } finally {
            this.unlockCache();
        }
    }
    
    /**
     * Lazily turns the rule definition into a Set with CsiiUtils.string2Set and stores it as the
     * cached bean, so the parse happens once per rule object. Use it only for rules whose cached
     * bean is null or a Set; the cast does not accept the Boolean that FieldFilter rules hold.
     */
    public IbsRule getSetRule(RuleNode<IbsRuleNodeType, String> node,
            RulePath path) {
        IbsRule rule = getRule(node, path);
        if (rule != null) {
            Set set = (Set) rule.getCachedRuleBean();
            if (set == null) {
                set = CsiiUtils.string2Set(rule.getRuleDef());
                rule.setCachedRuleBean(set);
            }
        }
        return rule;
    }

    /**
     * Runs under the base class's exclusive lock and refreshes a dirty cache first, so the edit
     * lands on the current collection rather than on one about to be rebuilt. Runnable cannot
     * throw checked exceptions, so a PeException escapes as a PeRuntimeException with the same
     * message key.
     */
    public void add(final RuleNode<IbsRuleNodeType, String> ruleNode,
            final IbsRule businessRule) throws PeException {
        runExclusively(new Runnable() {
            public void run() {
                try {
                    if (isDirty()) {
                        updateCache();
                    }
                    brc.add(ruleNode, businessRule);
                } catch (PeException e) {
                    throw new PeRuntimeException(e.getMessageKey(), e);
                }
            }
        });
    }

    /**
     * Clears one node's rules after the same refresh-first step as add.
     */
    public void clear(final RuleNode<IbsRuleNodeType, String> ruleNode) {
        runExclusively(new Runnable() {
            public void run() {
                if (isDirty()) {
                    updateCache();
                }
                brc.clear(ruleNode);
            }
        });
    }

    /**
     * Empties the whole collection. A later rule refresh reloads only the nodes in its scope.
     */
    public void clear() {
        runExclusively(new Runnable() {
            public void run() {
                if (isDirty()) {
                    updateCache();
                }
                brc.clear();
            }
        });
    }

    /**
     * Checks membership in the rule collection, not in the node tree.
     */
    public boolean contains(RuleNode<IbsRuleNodeType, String> ruleNode) {

        try {
            this.lockCache();
            return brc.contains(ruleNode);
        } finally {
            this.unlockCache();
        }
    }

    /**
     * Follows add's pattern, including wrapping PeException in PeRuntimeException.
     */
    public void remove(final RuleNode<IbsRuleNodeType, String> ruleNode,
            final RulePath rulePath) throws PeException {
        runExclusively(new Runnable() {
            public void run() {
                try {
                    if (isDirty()) {
                        updateCache();
                    }
                    brc.remove(ruleNode, rulePath);
                } catch (PeException e) {
                    throw new PeRuntimeException(e.getMessageKey(), e);
                }
            }
        });
    }

    /**
     * Follows the same refresh-then-edit and wrapping pattern as add.
     */
    public void update(final RuleNode<IbsRuleNodeType, String> ruleNode,
            final IbsRule businessRule) throws PeException {
        runExclusively(new Runnable() {
            public void run() {
                try {
                    if (isDirty()) {
                        updateCache();
                    }
                    brc.update(ruleNode, businessRule);
                } catch (PeException e) {
                    throw new PeRuntimeException(e.getMessageKey(), e);
                }
            }
        });
    }

    /**
     * Follows the refresh-first pattern; removeNode declares no checked exception, so nothing is
     * wrapped.
     */
    public void removeNode(final RuleNode<IbsRuleNodeType, String> ruleNode) {
        runExclusively(new Runnable() {
            public void run() {
                if (isDirty()) {
                    updateCache();
                }
                brc.removeNode(ruleNode);
            }
        });
    }
}
