/*
 * Combines the CMS's report of a finished commit with the details prepared before it. The added
 * and modified references are looked up in the model once, in the constructor. Revision, author,
 * date, deletions and emptiness come from the CMS result. Message, moves, non-versioned needs and
 * the symbol service come from the details.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.model.IModel;
import com.garvato.modelio.internal.cms.ICmsCommitResult;
import com.garvato.subversion.api.ICommitDetail;
import com.garvato.subversion.api.ICommitResult;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.ISymbolService;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CommitResult implements ICommitResult {
	private ICommitDetail commitDetails;
	/**
	 * Built from what the CMS reports as added, not from the details' own created set.
	 */
	private Set<IElement> createdElements = new HashSet<IElement>();
	private Set<IElement> updatedElements = new HashSet<IElement>();
	private ICmsCommitResult cmsResult;

	public CommitResult(ICommitDetail commitDetails, ICmsCommitResult cmsResult, IModel model) {
		this.commitDetails = commitDetails;
		this.cmsResult = cmsResult;
		// The lookups happen once here, so later changes to the model do not change these sets.
		for (ObRef ref : cmsResult.getAddedElements()) {
			IElement el = model.findByRef(ref);
			createdElements.add(el);
		}
		for (ObRef ref : cmsResult.getModifiedElements()) {
			IElement el = model.findByRef(ref);
			updatedElements.add(el);
		}

	}

	@Override
	public String getCommitAuthor() {
		return cmsResult.getAuthor();
	}

	@Override
	public Date getCommitDate() {
		return cmsResult.getCommitDate();
	}

	@Override
	public String getCommittedRevision() {
		return cmsResult.getRevision();
	}

	@Override
	public Set<IElement> getAddedElements() {
		return createdElements;
	}

	@Override
	public Collection<ObRef> getDeletedElements() {
		// Kept as references exactly as the CMS reports them, without a model lookup.
		return cmsResult.getDeletedElements();
	}

	@Override
	public String getMessage() {
		return commitDetails.getMessage();
	}

	@Override
	public Collection<IElement> getModifiedElements() {
		return updatedElements;
	}

	@Override
	public Set<IElementMove> getMoves() {
		return commitDetails.getMoves();
	}

	@Override
	public Map<IElement, IElement> getNeededNonVersionedElements() {
		return commitDetails.getNeededNonVersionedElements();
	}

	@Override
	public ISymbolService getSymbolService() {
		return commitDetails.getSymbolService();
	}

	@Override
	public boolean isEmpty() {
		// Judged by the CMS result alone, whatever the details held.
		return cmsResult.isEmpty();
	}
}
