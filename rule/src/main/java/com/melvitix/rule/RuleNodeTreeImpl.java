/*
 * Records a tree of rule nodes as a child-to-parent map plus an optional root node, and answers
 * parent, membership and descendant queries from that map. addMapping refuses to give the root a
 * parent or to create a cycle, which keeps every upward walk finite. remove drops a node together
 * with its whole subtree, then tells each registered listener about every dropped node.
 */
package com.melvitix.rule;

import com.melvitix.pe.core.PeRuntimeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rule节点树的实现
 */
public class RuleNodeTreeImpl<T, I> implements RuleNodeTree<T, I> {

	/**
	 * 节点映射关系。Key为节点，value为父节点。
	 */
	private Map<RuleNode<T, I>, RuleNode<T, I>> mapping ;
	
	/**
	 * 根节点。
	 */
	private RuleNode<T, I> rootNode;
	
	/**
	 * 构造方法
	 */
	public RuleNodeTreeImpl() {
		mapping = new ConcurrentHashMap<RuleNode<T, I>, RuleNode<T, I>>();
	}
	
	/**
	 * 构造方法，
	 * @param rootNode
	 */
	public RuleNodeTreeImpl(RuleNode<T, I> rootNode) {
		mapping = new ConcurrentHashMap<RuleNode<T, I>, RuleNode<T, I>>();
		this.rootNode = rootNode;
	}
	
	/**
	 * Listeners are called in registration order during remove.
	 */
	private List<RuleNodeRemoveListener<T, I>> listeners = new ArrayList<RuleNodeRemoveListener<T,I>>();
	
	public void registerRuleNodeRemoveListener( RuleNodeRemoveListener<T, I> listener ) {
		listeners.add( listener );
	}
	
	/**
	 * 查找父节点。
	 */
	public RuleNode<T, I> getParent( RuleNode<T, I> ruleNode ) {
		// Returns null both for the root and for any node never mapped as a child.
		return mapping.get( ruleNode );
	}
	
	/**
	 * ruleNode1是否是ruleNode2的祖先
	 * @param ruleNode1
	 * @param ruleNode2
	 * @return 是返回true，否则返回false
	 */
	private boolean isAncestorOf( RuleNode<T, I> ruleNode1, RuleNode<T, I> ruleNode2 ) {
		// The walk starts at ruleNode2 itself, so a node counts as its own ancestor, and mapping a
		// node under itself is refused as a loop.
		RuleNode<T, I> currentNode = ruleNode2;
		do {
			if ( currentNode.equals( ruleNode1 ) ) {
				return true;
			}
			currentNode = mapping.get( currentNode );
		}while( currentNode!=null );
		return false;
	}

	/**
	 * 增加对应关系。
	 */
	public void addMapping( RuleNode<T, I> parentNode, RuleNode<T, I> ruleNode  ) {
		if ( ruleNode.equals( rootNode ) ) {
			throw new PeRuntimeException("perule.root_node_cannot_have_parent");
		}
		if ( isAncestorOf( ruleNode, parentNode) ) {
			throw new PeRuntimeException("perule.root_node_loop_found"
							,new Object[]{parentNode.toString(), ruleNode.toString()});
		}
		// An existing parent is replaced, which moves the node together with its subtree, and the
		// cycle check above covers that move too. For example, with b under a, addMapping(b, a) is
		// refused because a is on b's upward chain.
		mapping.put( ruleNode, parentNode );
	}
	
	/**
	 * 增加多个对应关系。
	 */
	public void addMapping( RuleNode<T, I> parentNode, 
							List<RuleNode<T, I>> children ) {
		// Children are added one at a time, so a failing child leaves the earlier children mapped.
		for ( RuleNode<T, I> child :children ) {
			this.addMapping(parentNode, child);
		}
	}
	
	/**
	 * 查看节点在树中是否存在。
	 */
	public boolean contains( RuleNode<T, I> ruleNode ) {
		// A node that appears only as some node's parent, and is not the root, is not contained.
		return mapping.containsKey( ruleNode ) || ruleNode.equals(rootNode);
	}
	
	/**
	 * 移除节点及其子孙节点。
	 */
	public Set<RuleNode<T, I>> remove( RuleNode<T, I> ruleNode ) {
		
		if( !this.contains(ruleNode) ) {
			return null;
		}
		if ( ruleNode.equals( rootNode ) ) {
			throw new PeRuntimeException("perule.cannot_remove_root_node");
		}
		
		Set<RuleNode<T, I>> descendants = new HashSet<RuleNode<T,I>>();
		// Descendants are gathered before any entry is removed, because the search follows the
		// same mapping that is being cleared. The returned set excludes ruleNode itself.
		this.findDescendants(ruleNode, descendants);
		for ( RuleNode<T, I> descendant : descendants ) {
			mapping.remove(descendant);
		}
		mapping.remove( ruleNode );
		
		// Each listener is told about the descendants first, then about ruleNode.
		for ( RuleNodeRemoveListener<T, I> listener : listeners ) {
			for ( RuleNode<T, I> descendant : descendants ) {
				listener.removeNode(descendant);
			}
			listener.removeNode(ruleNode);
		}
		
		return descendants;
	}
	
	/**
	 * 查找所有的子孙节点。
	 */
	public void findDescendants( RuleNode<T, I> ruleNode, Set<RuleNode<T, I>> set ) {
		// Each visited node triggers a full scan of the mapping, followed by recursion into every
		// child found.
		for ( Iterator<Map.Entry<RuleNode<T, I>, RuleNode<T, I>>> it = mapping.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<RuleNode<T, I>, RuleNode<T, I>> entry = it.next();
			RuleNode<T, I> childNode = entry.getKey();
			RuleNode<T, I> parentNode = entry.getValue();
			if ( parentNode.equals( ruleNode ) ) {
				set.add( childNode );
				this.findDescendants(childNode, set);
			}
		}
		
	}
	
	/**
	 * 查找所有的子节点。
	 */
	public Set<RuleNode<T, I>> findChildren( RuleNode<T, I> ruleNode ) {
	    // Returns only direct children, in a new set.
	    Set<RuleNode<T, I>> set = new HashSet<RuleNode<T,I>>();
			for ( Iterator<Map.Entry<RuleNode<T, I>, RuleNode<T, I>>> it = mapping.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<RuleNode<T, I>, RuleNode<T, I>> entry = it.next();
				RuleNode<T, I> childNode = entry.getKey();
				RuleNode<T, I> parentNode = entry.getValue();
				if ( parentNode.equals( ruleNode ) ) {
					set.add( childNode );					
				}
			}
	    return set;
	}

	public RuleNode<T, I> getRootNode() {
		return rootNode;
	}

}
