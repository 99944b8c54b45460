/*
 * Gathers the outcome of a revert analysis: elements to delete, elements to modify, deleted
 * elements to restore that are known only by ObRef, moves to undo, and error messages per element.
 * The analyser fills it through the package-private add methods. The getters return the live sets
 * and map, so callers also see anything added later.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.IRevertDetails;
import com.garvato.subversion.api.ISymbolService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class RevertDetails implements IRevertDetails {

    private Set<IElement> deletedElements = new HashSet<>();

    private Set<IElement> modifiedElements;

    private Set<IElementMove> moves;

    private SymbolService symbolService;

    private Set<ObRef> undeletedElements = new HashSet<>();

    /**
     * Holds one message per reference; calling addErrorOn again with an equal ref replaces the
     * earlier message.
     */
    private Map<ObRef, String> elementErrors;

    public RevertDetails(final SymbolService symbolService) {
        super();
        this.modifiedElements = new HashSet<>();
        this.moves = new HashSet<>();
        this.elementErrors = new HashMap<>();
        this.symbolService = symbolService;
    }

    @Override
    public void addErrorOn(final ObRef ref, final String error) {
        this.elementErrors.put(ref, error);
    }

    void addDeletedElement(final IElement el) {
        this.deletedElements.add(el);
    }

    void addModifiedElement(final IElement el) {
        this.modifiedElements.add(el);
    }

    /**
     * The symbol is cached now so it is available for an element known only by reference.
     */
    void addUndeletedElement(final ObRef ref) {
        // The set stores an equal ref only once, but the symbol is still cached on every call.
        this.undeletedElements.add(ref);
        this.symbolService.cacheSymbol(ref); // Make sure the symbol is cached
    }

    @Override
    public Set<IElement> getDeletedElements() {
        return this.deletedElements;
    }

    @Override
    public Map<ObRef, String> getElementErrors() {
        return this.elementErrors;
    }

    @Override
    public Set<ObRef> getUndeletedElements() {
        return this.undeletedElements;
    }

    @Override
    public Set<IElement> getModifiedElements() {
        return this.modifiedElements;
    }

    @Override
    public Set<IElementMove> getMoves() {
        return this.moves;

    }

    void addMoves(final Collection<IElementMove> elementMoves) {
        // Moves that are equal to one already stored are dropped by the set, so a move reported
        // from several nodes appears once.
        this.moves.addAll(elementMoves);
    }

    @Override
    public ISymbolService getSymbolService() {
        // Returns the service given to the constructor, which holds the symbols cached for
        // undeleted references.
        return this.symbolService;
    }

}
