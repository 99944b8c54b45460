/*
 * Collects a lock request as a deduplicated set of elements plus recursion, forced-import,
 * lock-stealing and comment options; UpdateParameters derives its import depth from forceImport
 * and recursion.
 */
package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GetLockParameters {

    private boolean isRecursive = true;

    public boolean forceImport = false;

    public String comment = "";

    private Set<IElement> elements = new HashSet<>();

    public boolean stealLocks = false;

    public GetLockParameters(Collection<IElement> elementsTocheckout) {
        elements.addAll(elementsTocheckout);
    }

    public void addElement(IElement el) {
        elements.add(el);
    }

    public boolean setRecursive(boolean isRecursive) {
        // The XOR makes the result true only when the flag actually changes: true then false
        // returns true, while setting the same value returns false.
        boolean changed = this.isRecursive ^ isRecursive;
        this.isRecursive = isRecursive;
        return changed;
    }

    public boolean isRecursive() {
        return isRecursive;
    }

    public Set<IElement> getElements() {
        // Callers get a read-only view, so changes go through addElement.
        return Collections.unmodifiableSet(elements);
    }

}
