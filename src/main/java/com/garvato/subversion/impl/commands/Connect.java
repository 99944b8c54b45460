package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.NoRepositoryConnectionException;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.gui.MessageDialogManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Connect command action.
 * Starts the engine on the repository connection of the selected element.
 */
public class Connect extends DefaultMdacContextualCommand {

    public Connect() {
        super();
    }

    /**
     * Connect acceptable if only one element is selected, this element has a repository connection
     * and the engine is not connected yet
     */
    public boolean accept(ObList<IElement> selectedElements, final IMdac mdac) {
    	// Only a single model element is considered; any other size, including an empty selection,
    	// or another kind of element rejects the command.
    	if (selectedElements.size() == 1 && selectedElements.get(0) instanceof IModelElement) {
            final SubversionEngine engine = ((SubversionMdac) mdac).getEngine();
            IModelElement selectedElement = (IModelElement) selectedElements.get(0);
    		// The connection is searched from the UML project root for the selected element; null
    		// means the element has no repository connection.
    		IModelElement cnxElem = RepositoryConnection.findConnection(engine.getMdaSession().getModel().getUmlProject(), selectedElement);    		
            if (!engine.isConnected() && cnxElem != null)
                return true;
    	}
    	return false;
    }

    
    /**
     * Connect to a repository
     * 
     * @param selectedElements Elements selected in the model browser
     * @param mdac this MDA component 
     */
    public void actionPerformed(ObList<IElement> selectedElements, final IMdac mdac) {
        final SubversionEngine engine = ((SubversionMdac) mdac).getEngine();

        IModelElement selectedElement = (IModelElement) selectedElements.get(0);
		// Assumes accept held: exactly one element is selected and a connection was found for it.
		final IModelElement cnxElem = RepositoryConnection.findConnection(engine.getMdaSession().getModel().getUmlProject(), selectedElement);   
		
        final SubversionMdac fmdac = (SubversionMdac) mdac;
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException {

                // Engine failures reach the InvocationTargetException handler below, which logs
                // them and shows them in a dialog.
                try {
                    fmdac.getEngine().startEngine(new RepositoryConnection(mdac.getConfiguration().getProjectSpacePath(), cnxElem));
                } catch (SubversionException e) {
                    throw new InvocationTargetException(e);
                } catch (IOException e) {
                    throw new InvocationTargetException(e);
                } catch (NoRepositoryConnectionException e) {
                    throw new InvocationTargetException(e);
                }
            }
        };
        IProgressService service = PlatformUI.getWorkbench().getProgressService();
        try {
        	// Blocks until the runnable ends, showing a busy cursor and switching to a progress
        	// dialog if the work lasts.
        	service.busyCursorWhile(runnable);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
            // The cause is the engine failure or an unchecked exception the runnable let escape.
            MessageDialogManager.openError(Messages.getString("Error"), e.getCause().toString());
        } catch (InterruptedException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
        }

    }

    /**
     * Visibility is left entirely to accept.
     */
    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
        return true;
    }
}
