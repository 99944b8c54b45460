// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A repository driver working on one working copy. An element (a CMS node) is stored in the file
 * model/&lt;metaclass&gt;/&lt;uuid&gt;.exml of the working copy; admin/ holds the repository
 * configuration. Monitors may be null.
 */
public interface ICmsDriver {
	/** The exml file of the element, whether it exists or not. */
	File getExmlFile(ObRef ref);

	/** The exml file of the element, whether it exists or not. */
	File getExmlFile(IElement element);

	/** Every file of the element in the working copy. */
	Collection<File> getElementFiles(ObRef ref);

	/** The project stored in the working copy (model/Project), or null for an empty repository. */
	ObRef getRoot() throws CmsDriverException;

	/** Checks the repository out into the working copy; returns the elements it holds. */
	Collection<ObRef> checkout(IProgressMonitor monitor) throws CmsDriverException;

	/** Updates model/ to the latest revision. */
	ICmsUpdateResult updateModel(IProgressMonitor monitor) throws CmsDriverException;

	/** Updates admin/ to the latest revision. */
	void updateAdmin(IProgressMonitor monitor) throws CmsDriverException;

	/** Creates and commits the model/ and admin/ folders a new repository needs. */
	void createRepositoryStructure(IProgressMonitor monitor) throws CmsDriverException;

	/** Creates and commits the folders of the structure that are missing. */
	void updateRepositoryStructure(IProgressMonitor monitor) throws CmsDriverException;

	/** Schedules the element's exported file for addition. */
	void add(IElement element) throws CmsDriverException;

	/** Schedules a file of the working copy for addition. */
	void addFile(File file) throws CmsDriverException;

	/** Schedules the element's file for deletion. */
	void delete(ObRef ref) throws CmsDriverException;

	/** Commits the files of the given elements; releases their locks unless keepLocks. */
	ICmsCommitResult commit(IProgressMonitor monitor, Collection<ObRef> refs, boolean keepLocks, String message)
			throws CmsDriverException, CmsUnlockException;

	/** Commits every change of the working copy and releases its locks. */
	ICmsCommitResult commitAll(IProgressMonitor monitor, String message) throws CmsDriverException, CmsUnlockException;

	/** Takes repository locks on the files of the given elements. */
	ICmsLockResult lock(IProgressMonitor monitor, Collection<ObRef> refs, boolean stealLocks, String comment)
			throws CmsDriverException;

	/** Releases (or, with breakLock, breaks) the lock of the element's file; true when released. */
	boolean unlock(ObRef ref, boolean breakLock) throws CmsDriverException;

	/** Discards local changes to the files of the given elements. */
	void revert(Collection<ObRef> refs) throws CmsDriverException;

	void cleanUpWorkingCopy() throws CmsDriverException;

	/** Status of every element file; with remote, locks and out-of-date state come from the repository. */
	IStatusSnapshot getStatusSnapShot(IProgressMonitor monitor, boolean remote) throws CmsDriverException;

	/** Status of one element with repository information, or null when its file is not versioned. */
	ICmsStatus getStatus(IElement element) throws CmsDriverException;

	/** The log of the given elements' files, or of the whole repository when refs is null. */
	ICmsLog getLog(IProgressMonitor monitor, Collection<ObRef> refs) throws CmsDriverException;

	/** Copies the repository to a tag: a URL, or a name placed beside the repository URL. */
	void createTag(String tagName, String message) throws CmsDriverException;

	/** Exports a revision (null: the latest) of url (null: the connection's) into destination. */
	void exportRepository(IProgressMonitor monitor, String url, String revision, File destination)
			throws CmsDriverException;

	/** Switches the working copy to another URL of the repository. */
	ICmsUpdateResult switchWorkingCopy(IProgressMonitor monitor, String url) throws CmsDriverException;

	/** Points the working copy to the same repository at a new URL. */
	void relocateRepository(IProgressMonitor monitor, String url) throws CmsDriverException;

	/** The modules list of the repository (admin/modules.conf). */
	File getModulesConfiguration();

	/** The model components list of the repository (admin/ramcs.conf). */
	File getRamcConfiguration();
}
