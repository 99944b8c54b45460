package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.subversion.api.ConfigurationUpdateNeededException;
import com.garvato.subversion.api.IAddResult;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.SubversionModuleUpdatedException;
import com.garvato.subversion.api.UpdateConfigFailedException;
import com.garvato.subversion.impl.LogService;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The engine part associated to the <b>Add</b> command.
 * 
 * @see IAddResult
 * 
 * 
 */
public interface IAddEngine {

	/**
	 * Launch the {@code add} command operation for selected elements.
	 * 
	 * @param elements
	 *            collection of elements to add
	 * @param monitor
	 *            a progress monitor to be notified of the progress of the operation.
	 */
	void add(Collection<IElement> elements, IProgressMonitor monitor);

	/**
	 * Add selected elements in working copy.
	 * 
	 * @param elements
	 *            collection of elements to add
	 * @param monitor
	 *            progression monitor
	 * @return a result object containing a summary of the opperation
	 * @throws SubversionException
	 *             This includes:
	 *             <ul>
	 *             <li>failure to connect to the installed repository,</li>
	 *             <li>CMS failures (commit, add and delete file) and</li>
	 *             <li>CMS update failures</li>
	 *             </ul>
	 * @throws IllegalStateException
	 *             if there is no current connection
	 */
	IAddResult doAdd(Collection<IElement> elements, IProgressMonitor monitor) throws SubversionModuleUpdatedException,
			SubversionException, ConfigurationUpdateNeededException, IllegalStateException,
			UpdateConfigFailedException;

	/**
	 *
	 * @return the active subversion logger
	 */
	LogService getLogger();
}
