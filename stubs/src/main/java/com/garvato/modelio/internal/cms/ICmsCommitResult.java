// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import com.garvato.modelio.api.utils.ObRef;

import java.util.Collection;
import java.util.Date;

/**
 * Outcome of a commit.
 */
public interface ICmsCommitResult {
	Collection<ObRef> getAddedElements();

	Collection<ObRef> getModifiedElements();

	Collection<ObRef> getDeletedElements();

	/** The new revision, or null when nothing was committed. */
	String getRevision();

	String getAuthor();

	Date getCommitDate();

	boolean isEmpty();
}
