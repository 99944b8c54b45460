/*
 * Holds a revert request: the selected elements, their details, and the recursion and lock-release
 * flags; the two calls that change the selection take a progress monitor.
 */
package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IRevertConfiguration {

	public abstract IRevertDetails getDetail();

	public abstract Collection<IElement> getSelection();

	public abstract boolean isRecursive();

	public abstract void setRecursive(boolean recursive, IProgressMonitor monitor);

	public abstract void addElements( Collection<IElement> elements,	IProgressMonitor monitor);

	public abstract boolean doReleaseLocks();

	public abstract void setReleaseLocks(boolean releaseLocks);
}
