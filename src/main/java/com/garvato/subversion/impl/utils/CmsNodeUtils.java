/*
 * Collects model elements found under one or more roots by walking the composition tree
 * breadth-first, one level per loop pass. Each walk keeps a cycleCtx set for its whole run, so an
 * element is queued at most once, which stops loops and repeated visits. getChildren stops
 * descending at the first CMS node on each branch. getAllChildren and getAllFilteredChildren
 * descend through CMS nodes and gather every nested one, and getAutomaticChildren gathers extern
 * documents. getCmsNode and getParentCmsNode walk up the owner chain instead.
 */
package com.garvato.subversion.impl.utils;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.model.uml.infrastructure.IExternDocument;
import com.garvato.modelio.api.utils.IObListFilter;
import com.garvato.modelio.core.model.CompositionServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CmsNodeUtils {

	/**
	 * The start node is never in the result, only its descendants. Example: A owns CMS node B,
	 * which owns CMS node C; getChildren(A) returns {B}, while getAllChildren(A) returns {B, C}.
	 */
	public static Collection<IElement> getChildren(IElement node) {
		Set<IElement> ret = new HashSet<IElement>();
		Set<IElement> cycleCtx = new HashSet<IElement>();
		List<IElement> children = new ArrayList<IElement>();
		getCustomCompositionChildren(node, children, cycleCtx);

		while (!children.isEmpty()) {
			List<IElement> newChildren = new ArrayList<IElement>(20);
			for (IElement e : children) {
				// A CMS node is collected and its own children are not queued, so nested CMS nodes
				// stay hidden behind it.
				if (e.getElementStatus().isCmsNode()) {
					if (!ret.contains(e)) {
						ret.add(e);
					}
				} else {
					getCustomCompositionChildren(e, newChildren, cycleCtx);
				}
			}
			children = newChildren;
		}
		return ret;
	}

	/**
	 * An element that is a RAMC object gets an empty list. Otherwise it returns the extern
	 * documents below it without crossing into CMS nodes. The instanceof test comes first, so a
	 * document that is also a CMS node is still returned, but nothing under it is queued.
	 */
	public static List<IElement> getAutomaticChildren(IElement in) {

		IElementStatus elementStatus = in.getElementStatus();
		if (!elementStatus.isRamcObject()) {
			List<IElement> ret = new ArrayList<IElement>();
			Set<IElement> cycleCtx = new HashSet<IElement>();
			List<IElement> children = new ArrayList<IElement>();
			getCompositionChildren(in, children, cycleCtx);
			
			while (!children.isEmpty()) {
				List<IElement> newChildren = new ArrayList<IElement>(20);
				for (IElement e : children) {
					if (e instanceof IExternDocument) {
						ret.add(e);
					} else if (!e.getElementStatus().isCmsNode()) {
						getCompositionChildren(e, newChildren, cycleCtx);
					}
				}
				children = newChildren;
			}
			return ret;
		}
		return Collections.emptyList();
	}

	/**
	 * Unlike getChildren, every element is queued whether or not it is a CMS node, so CMS nodes at
	 * any depth are returned.
	 */
	public static Set<IElement> getAllChildren(IElement node) {

		Set<IElement> ret = new HashSet<IElement>();
		Set<IElement> cycleCtx = new HashSet<IElement>();
		List<IElement> children = new ArrayList<IElement>();
		getCustomCompositionChildren(node, children, cycleCtx);

		while (!children.isEmpty()) {
			List<IElement> newChildren = new ArrayList<IElement>(20);
			for (IElement e : children) {
				if (e.getElementStatus().isCmsNode()) {
					if (!ret.contains(e)) {
						ret.add(e);
					}
				}
				getCustomCompositionChildren(e, newChildren, cycleCtx);
			}
			children = newChildren;
		}
		return ret;
	}

	/**
	 * Appends only children not yet seen to ret, in the order CompositionServices gives, and marks
	 * them seen.
	 */
	private static void getCustomCompositionChildren(IElement node, List<IElement> ret, Set<IElement> cycleCtx) {
		List<IElement> children = CompositionServices.getCompositionChildren(node);
		for (IElement e : children) {
			if (!cycleCtx.contains(e)) {
				ret.add(e);
				cycleCtx.add(e);
			}
		}
	}

	/**
	 * Same steps as getCustomCompositionChildren; getAutomaticChildren is the only caller.
	 */
	private static void getCompositionChildren(IElement node, List<IElement> ret, Set<IElement> cycleCtx) {
		List<IElement> children = CompositionServices.getCompositionChildren(node);
		for (IElement e : children) {
			if (!cycleCtx.contains(e)) {
				ret.add(e);
				cycleCtx.add(e);
			}
		}
	}

	public static Set<IElement> getAllFilteredChildren(IElement node, IObListFilter filter) {

		Set<IElement> ret = new HashSet<IElement>();
		Set<IElement> cycleCtx = new HashSet<IElement>();
		List<IElement> children = new ArrayList<IElement>();
		getCustomCompositionChildren(node, children, cycleCtx);

		while (!children.isEmpty()) {
			List<IElement> newChildren = new ArrayList<IElement>(20);
			for (IElement e : children) {
				if (e.getElementStatus().isCmsNode()) {
					// The filter is applied only to CMS nodes. A rejected node is left out of the
					// result but still descended into.
					if (filter.select(e) && !ret.contains(e)) {
						ret.add(e);
					}
				}
				getCustomCompositionChildren(e, newChildren, cycleCtx);
			}
			children = newChildren;
		}
		return ret;
	}

	/**
	 * All roots share one cycleCtx, so with overlapping roots each descendant is queued once. A
	 * root only appears in the result if it is also a descendant of another root.
	 */
	public static Set<IElement> getAllChildren(Collection<IElement> nodes) {

		Set<IElement> ret = new HashSet<IElement>();
		Set<IElement> cycleCtx = new HashSet<IElement>();
		List<IElement> children = new ArrayList<IElement>();
		for (IElement node : nodes) {
			getCustomCompositionChildren(node, children, cycleCtx);
		}

		while (!children.isEmpty()) {
			List<IElement> newChildren = new ArrayList<IElement>(20);
			for (IElement e : children) {
				if (e.getElementStatus().isCmsNode()) {
					if (!ret.contains(e)) {
						ret.add(e);
					}
				}
				getCustomCompositionChildren(e, newChildren, cycleCtx);
			}
			children = newChildren;
		}
		return ret;
	}

	public static Set<IElement> getAllFilteredChildren(Collection<IElement> nodes, IObListFilter filter) {

		Set<IElement> ret = new HashSet<IElement>();
		Set<IElement> cycleCtx = new HashSet<IElement>();
		List<IElement> children = new ArrayList<IElement>();
		for (IElement node : nodes) {
			getCustomCompositionChildren(node, children, cycleCtx);
		}

		while (!children.isEmpty()) {
			List<IElement> newChildren = new ArrayList<IElement>(20);
			for (IElement e : children) {
				if (e.getElementStatus().isCmsNode()) {
					if (filter.select(e) && !ret.contains(e)) {
						ret.add(e);
					}
				}
				getCustomCompositionChildren(e, newChildren, cycleCtx);
			}
			children = newChildren;
		}
		return ret;
	}

	//////////////////// PARENT CMS NODE ////////////////////////////

	public static IElement getCmsNode(IElement anElement) {
		// Returns anElement itself when it is already a CMS node. Otherwise it climbs owners until
		// one is a CMS node, and returns null at the top of the tree.
		IElement el = anElement;
		while (el != null && (!SubversionUtils.isCmsNode(el))) {
			// An invalid element ends the climb with null instead of reading its owner.
			if (el.isValid()) {
				el = el.getCompositionOwner();
			} else {
				el = null;
			}
		}
		return el;
	}

	public static IElement getParentCmsNode(IElement anElement) {
		// Starting from the owner means the element itself is never returned. A null owner yields
		// null.
		return getCmsNode(anElement.getCompositionOwner());
	}

}
