/*
 * Collects what one commit will contain, filled in by the dependency analyser through
 * package-level add methods. It holds the created, modified and moved elements, the references to
 * deleted elements, and the non-versioned elements that are needed. The getters hand out the live
 * collections rather than copies.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.subversion.api.ICommitDetail;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.ISymbolService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CommitDetails implements ICommitDetail {

	private String message = "";
	private Set<IElement> createdElements = new HashSet<IElement>();
	private Set<IElement> modifiedElements;
	/**
	 * Keyed by the needed non-versioned element; the value is the element whose analysis required
	 * it.
	 */
	private Map<IElement, IElement> nonVersionedElements;
	private Set<IElementMove> moves;
	private SymbolService symbolService;

	private Set<ObRef> deletedElements;
	private Set<String> deletedElementNames = new HashSet<>();

	public CommitDetails(SymbolService symbolService) {
		deletedElements = new HashSet<ObRef>();
		modifiedElements = new HashSet<>();
		moves = new HashSet<IElementMove>();
		this.symbolService = symbolService;
		nonVersionedElements = new HashMap<>();
	}

	/**
	 * Takes over the other instance's collection objects rather than copying their contents. The
	 * message and the non-versioned map are left as they were.
	 */
	void assign(CommitDetails other) {
		createdElements = other.createdElements;
		deletedElementNames = other.deletedElementNames;
		deletedElements = other.deletedElements;
		modifiedElements = other.modifiedElements;
		moves = other.moves;
		symbolService = other.symbolService;
	}

	void addCreatedElement(IElement el) {
		createdElements.add(el);
	}

	void addModifiedElement(IElement el) {
		modifiedElements.add(el);
	}

	void addDeletedElement(ObRef ref) {
		// Each deleted reference is also passed to the symbol service's cache at the moment it is
		// recorded.
		deletedElements.add(ref);
		symbolService.cacheSymbol(ref);
	}

	@Override
	public Set<IElement> getCreatedElements() {
		return createdElements;
	}

	@Override
	public Set<ObRef> getDeletedElements() {
		return deletedElements;
	}

	@Override
	public Set<IElement> getModifiedElements() {
		return modifiedElements;
	}

	@Override
	public Set<IElementMove> getMoves() {
		return moves;
	}

	void addMoves(Collection<IElementMove> elementMoves) {
		moves.addAll(elementMoves);
	}

	@Override
	public ISymbolService getSymbolService() {
		return this.symbolService;
	}

	@Override
	public String getMessage() {
		return message;
	}

	void setMessage(String message) {
		this.message = message;
	}

	public void addNeededNonVersionedElement(IElement neededNode, IElement neededBy) {
		// A node keeps only one needer: if B and then C both need A, the map ends with A→C.
		nonVersionedElements.put(neededNode, neededBy);
	}

	@Override
	public Map<IElement, IElement> getNeededNonVersionedElements() {
		return this.nonVersionedElements;
	}

	@Override
	public boolean isEmpty() {
		// Only the created, deleted and modified sets count, so a result holding only moves or
		// needed non-versioned elements still reports empty.
		if (createdElements.isEmpty() && deletedElements.isEmpty() && modifiedElements.isEmpty())
			return true;
		return false;
	}
}
