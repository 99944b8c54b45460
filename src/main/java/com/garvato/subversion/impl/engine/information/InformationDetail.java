/*
 * Holds the result of one information run: InformationEngine fills it and InformationDialog reads
 * it to build its groups. Elements are placed in collections by repository state, lock ownership,
 * pending update, deletion in the model and moves.
 */
package com.garvato.subversion.impl.engine.information;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.ICmsLock;
import com.garvato.subversion.api.IElementMove;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class InformationDetail {

    Collection<IElement> notLockedElements = new ArrayList<>();
    Collection<IElement> notVersionedElements = new ArrayList<>();
    Collection<IElement> cmsAddedElements = new ArrayList<>();
    Collection<IElement> deletedFromRepositoryElements = new ArrayList<>();
    Collection<IElement> elementsToUpdate = new ArrayList<>();
    Set<IElementMove> elementMoves = new HashSet<>();
    /**
     * References rather than elements, because the dialog resolves each one against the session
     * and shows only a name when it is not found.
     */
    Collection<ObRef> newElements = new ArrayList<>();
    Collection<ObRef> deletedInModelElements = new ArrayList<>();

    /**
     * Keyed by element, with the lock taken from the repository status; the dialog orders these by
     * full name and identifier before it shows them.
     */
    Map<IElement, ICmsLock> lockedBySelfElements = new HashMap<>();
    Map<IElement, ICmsLock> lockedByOtherElements = new HashMap<>();
    /**
     * Maps an element to a problem text that is shown next to its full name.
     */
    Map<IElement, String> bogusElements = new HashMap<>();

}
