/*
 * Exposes what an operation on the repository needs from the engine: the core and API modeling
 * sessions, the CMS driver, the structure snapshot, the connection, the log, the peer module and
 * the hooks. It also offers working-copy update, lock-details building and reference import.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.ICmsLockResult;
import com.garvato.modelio.internal.cms.ICmsUpdateResult;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.IProcessExtension;
import com.garvato.subversion.api.ISubversionPeerMdac;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.engine.driver.StructureSnapshot;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ISubversionEngine {

	IProcessExtension getHook();

	IProcessExtension getDefaultHook();

	IModelingSession getCoreSession();

    SymbolService createSymbolService();

	/**
	 * This is the API-level session, a different type from the core session returned by
	 * getCoreSession.
	 */
	com.garvato.modelio.api.model.IModelingSession getMdaSession();

	StructureSnapshot getStructureSnapshot();

	RepositoryConnection getConnection();

	/**
	 * Returns the driver's update result; driver failures propagate as CmsDriverException.
	 */
	ICmsUpdateResult updateWorkingCopy(IProgressMonitor monitor) throws CmsDriverException;

	/**
	 * lockResult is the driver's lock result, paired with the update details in the returned lock
	 * details.
	 */
	IGetLockDetails newGetLockDetails(IProgressMonitor monitor, IUpdateDetails updateDetails, ICmsLockResult lockResult);

	ICmsDriver getCmsDriver();

	LogService getLog();

	ISubversionPeerMdac getPeerModule();

    /**
     * Imports the listed references, resolving symbols through the given service; any failure is
     * reported as ImportFailedException.
     */
    void importRefs(IProgressMonitor monitor, Collection<ObRef> refList, SymbolService symbolService) throws ImportFailedException;

}
