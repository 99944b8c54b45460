/*
 * Holds the outcome of a lock operation: the update details given at construction and four
 * collections that other code in this package fills through the package-private fields, since the
 * class has no setters. Each getter returns the field itself, not a copy, so entries added later
 * are seen by anyone holding the returned collection.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.IUpdateDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implement the interface for the details of a lock operation.
 * 
 */
class GetLockDetails implements IGetLockDetails {
	private IUpdateDetails updateResult;
	Collection<IElement> lockedElements = new ArrayList<>();
	Map<IElement, String> failures = new HashMap<>();
	Map<ObRef, String> lockedUnresolved = new HashMap<>();
	Map<ObRef, String> unresolvedFailures = new HashMap<>();

	/**
	 * The collections start empty; only the update details come from the caller.
	 */
	GetLockDetails(final IUpdateDetails updateResult) {
		this.updateResult = updateResult;
	}

	@Override
	public Map<IElement, String> getLockFailures() {
		return this.failures;
	}

	@Override
	public Map<ObRef, String> getUnresolvedLockFailures() {
		return this.unresolvedFailures;
	}

	@Override
	public Collection<IElement> getLockedElements() {
		return this.lockedElements;
	}

	@Override
	public IUpdateDetails getUpdateResult() {
		return this.updateResult;
	}

	@Override
	public Map<ObRef, String> getLockedUnresolvedReferences() {
		return this.lockedUnresolved;
	}

}
