/*
 * Implements ISubversionPeerMdac as a thin forwarding layer over SubversionMdac. Module identity
 * and configuration calls go to the mdac. The Subversion operations (commit, check-out, update,
 * revert, add, synchronize, connection creation, hooks and code reversers) go to the
 * SubversionEngine, fetched through mdac.getEngine() on each call. These operations therefore work
 * only after SubversionMdac.init has created the engine. Return values and exceptions pass through
 * unchanged. The only logic of its own is in createRepositoryConnection, which builds
 * non-interactive connection parameters rooted at the current UML project.
 */
package com.garvato.subversion.impl;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.modelio.Version;
import com.garvato.modelio.api.module.IMdacConfiguration;
import com.garvato.subversion.api.ConfigurationUpdateNeededException;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.api.IAddResult;
import com.garvato.subversion.api.ICodeReverser;
import com.garvato.subversion.api.ICommitResult;
import com.garvato.subversion.api.ICreateConnectionParameters;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.IProcessExtension;
import com.garvato.subversion.api.IRepositoryProperties;
import com.garvato.subversion.api.IRevertDetails;
import com.garvato.subversion.api.ISubversionPeerMdac;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.SubversionModuleUpdatedException;
import com.garvato.subversion.api.UpdateConfigFailedException;
import com.garvato.subversion.api.UpdateParameters;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionPeerMdac implements ISubversionPeerMdac {
	/**
	 * Back-reference to the owning module; it is the source of configuration, metadata and the
	 * engine.
	 */
	private SubversionMdac mdac;

	public SubversionPeerMdac(SubversionMdac mdac) {
		this.mdac = mdac;
	}
	
	
	@Override
	public IMdacConfiguration getConfiguration() {
		return this.mdac.getConfiguration();
	}
	
	public String getDescription() {
		return this.mdac.getDescription();
	}

	public String getName() {
		return this.mdac.getName();
	}

	@Override
	public Version getVersion() {
		return this.mdac.getVersion();
	}

	/**
	 * Has an empty body. It is called once, from the SubversionMdac constructor.
	 */
	void init() {
	}

	@Override
	public IProcessExtension getDefaultHook() {
		// The engine is looked up at call time because this peer is created in the SubversionMdac
		// constructor, before init sets the engine. A reference captured earlier would be null,
		// and calling this method before init reaches a null engine.
		return this.mdac.getEngine().getDefaultHook();
	}

	@Override
	public IRepositoryProperties getAdminProperties() {
		return this.mdac.getEngine().getAdminProperties();
	}

	@Override
	public ICommitResult commit(Collection<IElement> selectedElements, boolean isRecursive, String message,
			IProgressMonitor monitor) throws SubversionModuleUpdatedException, SubversionException,
			ConfigurationUpdateNeededException, UpdateConfigFailedException {
		// Commit is passed straight through. All four declared exception types come from the
		// engine unchanged.
		return this.mdac.getEngine().commit(selectedElements, isRecursive, message, monitor);
	}

	@Override
	public IGetLockDetails checkOut(GetLockParameters params, IProgressMonitor monitor)
			throws SubversionModuleUpdatedException, SubversionException, ConfigurationUpdateNeededException,
			UpdateConfigFailedException {
		return this.mdac.getEngine().checkOut(params, monitor);
	}

	@Override
	public void setHook(IProcessExtension hook) {
		this.mdac.getEngine().setHook(hook);
	}

	

	@Override
	public void addCodeReverser(ICodeReverser reverser) throws IllegalArgumentException {
		// The reverser goes into the engine's reverser registry. The declared
		// IllegalArgumentException would come from that registry, since this method adds no check
		// of its own.
		this.mdac.getEngine().getCodeReversers().addReverser(reverser);
	}

	@Override
	public void removeCodeReverser(ICodeReverser reverser) throws IllegalArgumentException {
		this.mdac.getEngine().getCodeReversers().removeReverser(reverser);
	}

	@Override
	public IUpdateDetails update(UpdateParameters params, IProgressMonitor monitor)
			throws SubversionModuleUpdatedException, SubversionException, ConfigurationUpdateNeededException,
			UpdateConfigFailedException {
		return this.mdac.getEngine().update(params, monitor);
	}

	@Override
	public IRevertDetails revert(Collection<IElement> selectedElements, boolean isRecursive, boolean releaseLocks,
			IProgressMonitor monitor) throws SubversionModuleUpdatedException, SubversionException,
			ConfigurationUpdateNeededException, UpdateConfigFailedException {
		return this.mdac.getEngine().revert(selectedElements, isRecursive, releaseLocks, monitor);
	}

	@Override
	public IAddResult addToVersion(Collection<IElement> selectedElements, IProgressMonitor monitor)
			throws SubversionModuleUpdatedException, SubversionException, IllegalStateException,
			ConfigurationUpdateNeededException, UpdateConfigFailedException {
		// Adding to version control runs through the engine's separate add engine, which cancelAdd
		// below uses as well.
		return this.mdac.getEngine().getAddEngine().doAdd(selectedElements, monitor);
	}

	@Override
	public void cancelAdd(Collection<IElement> selectedElements, IProgressMonitor monitor) {
		this.mdac.getEngine().getAddEngine().cancelAdd(selectedElements, monitor);
	}

	@Override
	public String synchronizeState(Collection<? extends IElement> selectedElements, boolean isRecursive,
			IProgressMonitor monitor) throws SubversionException {
		// Returns whatever string the engine produces for the synchronization.
		return this.mdac.getEngine().doSynchronizeState(selectedElements, isRecursive, monitor);
	}

	@Override
	public void createRepositoryConnection(final String repositoryURL, final String user, final String passwd,
			final IProgressMonitor monitor)
					throws SubversionException, SubversionModuleUpdatedException, InterruptedException {
		// The connection root is always the UML project of the module's modeling session, not a
		// selected element.
		final IProject project = this.mdac.getModelingSession().getModel().getUmlProject();
		// Non-interactive parameters: every confirmation is accepted
		ICreateConnectionParameters params = new ICreateConnectionParameters() {
			@Override
			public String getUser() {
				return user;
			}

			@Override
			public IModelElement getRoot() {
				return project;
			}

			@Override
			public String getRepositoryURL() {
				return repositoryURL;
			}

			@Override
			public String getPassword() {
				return passwd;
			}

			@Override
			public boolean acceptRepositoryInitialization() {
				return true;
			}

			@Override
			public boolean acceptInitialImport(String name) {
				return true;
			}

			@Override
			public boolean acceptCleanWorkingCopy(File workingCopy) {
				return true;
			}
		};
		// The monitor is handed over unchanged. Any SubversionException,
		// SubversionModuleUpdatedException or InterruptedException from the engine propagates to
		// the caller.
		this.mdac.getEngine().createRepositoryConnection(params, monitor);
	}

}
