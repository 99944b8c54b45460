/*
 * Links an unversioned model root to a repository the user picks. accept offers the command only
 * for a single CMS node that is not managed, not added and not a RAMC object, and only while the
 * engine is disconnected. actionPerformed then loops on a connection dialog and passes each URL,
 * user and password to doConnectToRepository, which asks the engine to create the connection under
 * the progress service. A failed attempt returns false and the dialog is shown again, so the loop
 * ends only on success or when the user leaves the dialog without OK.
 */
package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.SubversionModuleUpdatedException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.GuiCreateConnectionParams;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.gui.RepositoryConnectionDialog;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Create repository connection command.
 * Associates the model root to a repository directory.
 */
public class CreateRepositoryConnection extends DefaultMdacContextualCommand {

    public CreateRepositoryConnection() {
        super();
    }

    /**
     * Connection could become acceptable if only one element is selected, the element is a CMS node
     * that is neither managed, added nor a RAMC object, and the engine is not connected
     */
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
        // Exactly one element is required; an empty or multiple selection is refused before get(0)
        // is read.
        if (selectedElements.size() != 1)
            return false;
        IElement selectedElement = selectedElements.get(0);
        IElementStatus status = selectedElement.getElementStatus();
        // All five conditions must hold; an element that is already managed or added, for example,
        // is refused even when the engine is disconnected.
        if (SubversionUtils.isCmsNode(selectedElement) &&
            (!status.isCmsManaged()) &&
            (!status.isCmsAdded()) &&
            (!status.isRamcObject()) &&
             !((SubversionMdac)mdac).getEngine().isConnected())
                return true;
        else
            return false;

    }

    public void actionPerformed(ObList<IElement> selectedElements, final IMdac mdac) {
    	// The connection is attached to the UML project of the modeling session, not to the
    	// selected element.
    	IProject project = ((SubversionMdac)mdac).getModelingSession().getModel().getUmlProject();
        RepositoryConnectionDialog dlg = new RepositoryConnectionDialog(Display.getDefault().getActiveShell());
        boolean ok;
        do {
            // Any result other than OK, such as a cancel or a closed window, closes the dialog and
            // ends the command with no further attempt.
            if (dlg.open() != Window.OK) {
                dlg.close();
                return;
            }
            // When this attempt returns false, the same dialog object is opened again on the next
            // pass.
            ok = doConnectToRepository((SubversionMdac)mdac, project, dlg.getRepositoryURL(), dlg.getUser(), dlg.getPasswd());
        }
        while (!ok);
    }

    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
        return true;
    }
    
    private boolean doConnectToRepository(final SubversionMdac mdac, final IModelElement root, final String repositoryURL, final String user, final String passwd) {
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException {
                try {
					// service.run is called with fork and cancelable both false, so this runs in
					// the calling thread and cannot be cancelled; the monitor is passed to the
					// engine for progress reporting.
					mdac.getEngine().createRepositoryConnection(new GuiCreateConnectionParams(root, repositoryURL, user, passwd), monitor);
                } catch (SubversionModuleUpdatedException e) {
                    // This case is caught before the general SubversionException handler, so it is
                    // reported as information. The runnable then returns normally, the attempt
                    // counts as a success and the dialog loop stops.
                    Modelio.getInstance().getLogService().warning(mdac, e);
                    MessageDialogManager.openInformation(Messages.getString("UpdateConf.ConfigError"),
                        Messages.getString("UpdateConf.SubversionUpdated"));

                } catch (SubversionException e) {
                    Modelio.getInstance().getLogService().error(mdac, e);
                    MessageDialogManager.openError(Messages.getString("Error"), e.getLocalizedMessage());
                    // Turning the failure into an InterruptedException makes service.run throw, so
                    // this method returns false and the user is asked again.
                    throw new InterruptedException();
                }
            }
        };
        IProgressService service = PlatformUI.getWorkbench().getProgressService();
        try {
            service.run(false, false, runnable);
            return true;
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
        } catch (InterruptedException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
        }
        // Reached after either exception, both already logged; the caller treats false as a reason
        // to reopen the dialog.
        return false;
    }
}
