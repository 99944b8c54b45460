/*
 * Creates a repository tag from one selected element that has a repository connection, while the
 * engine is connected. actionPerformed runs the engine's createTag under a busy cursor in a
 * background thread. Failures become a log entry plus an error dialog. isActiveFor separately
 * requires the element to be both managed and locked.
 */
package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.gui.MessageDialogManager;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Implementation of the command to create a tag in the repository.
 *
 *
 */
public class CreateTag extends DefaultMdacContextualCommand {

    public CreateTag() {
        super();
    }

    /**
     * Creates a tag for the selected elements.
     */
    public void actionPerformed(ObList<IElement> selectedElements, final IMdac mdac) {
        // Final copies of the parameters let the anonymous runnable capture them.
        final ObList<IElement> fselectedElements = selectedElements;
        final IMdac fmdac = mdac;
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException {
                ((SubversionMdac)fmdac).getEngine().createTag(fselectedElements, monitor);
            }
        };
        IProgressService service = PlatformUI.getWorkbench().getProgressService();
        try {
        	// busyCursorWhile runs the runnable outside the UI thread and blocks the caller. It
        	// shows a progress dialog only if the work lasts long enough.
        	service.busyCursorWhile(runnable);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
            // The dialog shows the text of the wrapped cause rather than the wrapper's.
            MessageDialogManager.openError(Messages.getString("Error"), e.getCause().toString());
        } catch (InterruptedException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
        }
    }

    /**
     * Acceptable when one element is selected, the engine is connected
     * and the element has a repository connection
     */
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {

        // Only a single element can be tagged; any other count, including zero, is refused.
        if (selectedElements.size() != 1)
            return false;
        
        // If there is a connection
        final SubversionEngine engine = ((SubversionMdac) mdac).getEngine();
        // The connection state is tested first, so findConnection is only consulted on a connected
        // engine.
        if (!engine.isConnected())
            return false;
        IModelElement selectedElement = (IModelElement) selectedElements.get(0);
		// findConnection looks up the connection element for the selection within the UML project;
		// a null result refuses the command.
		IModelElement cnxElem = RepositoryConnection.findConnection(engine.getMdaSession().getModel().getUmlProject(), selectedElement);    		
        if (cnxElem == null) {
            return false;
        }
        return true;
    }

    /**
     * Command active only on managed and locked elements
     * @param selectedElements the current selection of the element browser 
     * @return true if active
     */
    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {

        // Only the first element is read, and the result depends on its CMS status alone; for
        // example, a managed but unlocked element gives false.
        IElement selectedElement = selectedElements.get(0);
        IElementStatus status = selectedElement.getElementStatus();
        if (status.isCmsManaged() && status.isCmsLocked())
            return true;
        else
            return false;

    }

}
