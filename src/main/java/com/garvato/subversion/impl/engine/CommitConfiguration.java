/*
 * Holds the user's choices for one commit: the message, the accumulated selection, the recursive
 * flag and whether locks are kept. Each change to the selection or to the recursive flag reruns
 * the dependency analyser over the whole selection. The analyser returns a new details object,
 * which replaces the old one, and the current message is then copied into it. Until addElements or
 * a change of the recursive flag has run, getCommitDetails returns null.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.subversion.api.ICommitConfiguration;
import com.garvato.subversion.api.ICommitDetail;
import com.garvato.subversion.api.InvalidModelStateException;
import com.garvato.subversion.api.ReverseFailedException;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommitConfiguration implements ICommitConfiguration {

	private String message;
	private boolean isRecursive;
	/**
	 * Null until the first analysis, and replaced by a fresh object on every rerun, so callers
	 * must not keep an earlier instance.
	 */
	private CommitDetails commitDetails;
	/**
	 * Only grows: addElements adds to it and nothing removes from it, and as a set it ignores
	 * duplicates.
	 */
	private Collection<IElement> selection;
	private CommitDependenciesAnalyser dependenciesAnalyser;
	private boolean keepLocks;

	public CommitConfiguration(CommitDependenciesAnalyser dependenciesAnalyser, boolean isRecursive) {
		this.message = "";
		this.selection = new HashSet<>();
		this.keepLocks = false;
		this.commitDetails = null;
		this.dependenciesAnalyser = dependenciesAnalyser;
		this.isRecursive = isRecursive;
	}

	@Override
	public ICommitDetail getCommitDetails() {
		return commitDetails;
	}

	@Override
	public boolean isRecursive() {
		return isRecursive;
	}

	@Override
	public void setMessage(String comment) {
		// Normalize CR/LF line endings to LF
		message = comment.replaceAll("\r\n", "\n");
		updateCommitMessage();
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Collection<IElement> getSelection() {
		return selection;
	}

	@Override
	public void addElements(Collection<IElement> elementsToAdd, IProgressMonitor monitor)
			throws ReverseFailedException, InvalidModelStateException {
		selection.addAll(elementsToAdd);
		// The analyser gets the full accumulated selection, not just elementsToAdd, so the new
		// details cover everything selected so far.
		commitDetails = dependenciesAnalyser.execute(selection, isRecursive(), monitor);
		updateCommitMessage();
	}

	@Override
	public void setRecursive(boolean isRecursive, IProgressMonitor monitor)
			throws ReverseFailedException, InvalidModelStateException {
		// If the flag is unchanged, the analysis does not run again and the existing details stay.
		if (this.isRecursive != isRecursive) {
			this.isRecursive = isRecursive;
			commitDetails = dependenciesAnalyser.execute(selection, this.isRecursive, monitor);
			updateCommitMessage();
		}
	}

	/**
	 * Needed because each analysis yields details with an empty message, and a message set before
	 * any analysis must be carried over later.
	 */
	private void updateCommitMessage() {
		if (commitDetails != null)
			commitDetails.setMessage(getMessage());
	}

	@Override
	public void setKeepLocks(boolean keepLocks) {
		this.keepLocks = keepLocks;
	}

	@Override
	public boolean getKeepLocks() {
		return keepLocks;
	}

}
