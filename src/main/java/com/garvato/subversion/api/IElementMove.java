/*
 * Describes one element's move: the moved element with its parents before and after.
 */
package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

public interface IElementMove {
    public IElement getMoved();

    public IElement getOldParent();

    public IElement getNewParent();
}
