package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Elements and import depth for an update. The elements form a set, so duplicates collapse.
 */
public class UpdateParameters {
    /**
     * Defines update behavior relative to the selected elements.
     * 
     */
    public enum ImportDepth {
        /**
         * Strategy basically determine more import than necessary. It means that whenever
         * a model element must be updated, its content is put into updated. It is then
         * safer to use this strategy.
         */
        SMART,
        /**
         * This strategy will make the update determine for each selected model element or
         * its content must be updated, but not more. It is said non-recursive. Make sure
         * the selection given when using this strategy, isn't a package.
         */
        SMART_AND_SELECTION,
        /**
         * This strategy will make the update determine for each selected model element or
         * its content must be updated, but not more. It is said recursive. Make sure
         * the selection doesn't need further import (deleted model element, created). Here,
         * the update will smart content of sub elements, which will ensure the state are correct
         * after the process. <u>Be careful though, it can take much time since the number of elements
         * to compute can be important.</u>
         */
        SMART_AND_SELECTION_HIERARCHICAL;
    }

    /**
     * Defines the elements that must be updated with the policy associated with.
     */
    @Deprecated
    public Set<IElement> elements = new HashSet<>();

    /**
     * Defines the recursive strategy of the update relative to {@link #elements}.
     */
    @Deprecated
    public ImportDepth importDepth = ImportDepth.SMART;

    /**
     * Defines an instance with no element and the {@link ImportDepth#SMART} strategy.
     */
    public UpdateParameters() {
        // Same value as the field initializer, so SMART is the default either way.
        this.importDepth = ImportDepth.SMART;
    }

    /**
     * Build a {@link UpdateParameters} with destination properties initialized with the source
     * {@link GetLockParameters} ones. Use it when common method are refactored to make both
     * getLock and update able. Model elements are then put as well as the recursive strategy.
     * 
     * @param parameters the getLock parameter instance to build update strategy
     */
    public UpdateParameters(GetLockParameters parameters) {
        // Copies the contents of the read-only view, so later adds or removes in either set don't
        // reach the other.
        elements.addAll(parameters.getElements());
        // Without forceImport the depth is SMART whatever the recursion; with it, recursive gives
        // SMART_AND_SELECTION_HIERARCHICAL and non-recursive gives SMART_AND_SELECTION.
        if (parameters.forceImport) {
            if (parameters.isRecursive()) {
                importDepth = ImportDepth.SMART_AND_SELECTION_HIERARCHICAL;
            } else {
                importDepth = ImportDepth.SMART_AND_SELECTION;
            }
        } else {
            importDepth = ImportDepth.SMART;
        }

    }

    /**
     * 
     * @param elementsToUpdate the list of {@link IElement} that must be updated
     * @param depth the depth policy to advice to the update process
     */
    public UpdateParameters(Collection<IElement> elementsToUpdate, ImportDepth depth) {
        elements.addAll(elementsToUpdate);
        // The depth is stored as given, null included, with no fallback to SMART.
        this.importDepth = depth;
    }

    public Set<IElement> getElements() {
        // Live set, unlike GetLockParameters.getElements, so callers' changes alter these
        // parameters.
        return this.elements;
    }

    public ImportDepth getImportDepth ()
    {
        return this.importDepth;
    }

    public void setImportDepth(ImportDepth depth) {
        this.importDepth = depth;
    }
}
