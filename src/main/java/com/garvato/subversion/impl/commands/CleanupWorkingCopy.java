/*
 * Cleans up the Subversion working copy. It is offered only for a single selected model element
 * that has a repository connection in the engine session's UML project while the engine is
 * connected. The cleanup runs directly on the calling thread, with no progress service, followed
 * by an information dialog on success or a logged error dialog on CmsDriverException.
 */
package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.gui.MessageDialogManager;

public class CleanupWorkingCopy extends DefaultMdacContextualCommand {
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
        // Accepted only for exactly one selected model element for which a repository connection
        // is found in the UML project, while the engine is connected.
        if (selectedElements.size() == 1) {
            SubversionEngine engine = ((SubversionMdac) mdac).getEngine();
            IElement selectedElement = selectedElements.get(0);
            // The instanceof test guards the cast that findConnection needs; a non-model element
            // falls through to false.
            if (engine.isConnected() && selectedElement instanceof IModelElement){
                if (RepositoryConnection.findConnection(engine.getMdaSession()
                        .getModel().getUmlProject(),
                        (IModelElement) selectedElement) != null)
                    return true;
            }
        }
        // Reached for any selection size other than one, a disconnected engine, a non-model
        // element, or an element with no connection.
        return false;
    }

    public void actionPerformed(ObList<IElement> selectedElements, IMdac mdac) {
        SubversionEngine engine = ((SubversionMdac) mdac).getEngine();
        try {
            // The cleanup applies to the engine as a whole; the selected element only serves to
            // enable the command. The confirmation dialog is reached only if cleanUpWorkingCopy
            // does not throw.
            engine.cleanUpWorkingCopy();
            MessageDialogManager
                    .openInformation(
                            Messages.getString("Ui.Command.CleanupWorkingCopy.Label"),
                            Messages.getString("Ui.Command.CleanupWorkingCopy.DoneMsg"));
        } catch (CmsDriverException e) {
            Modelio.getInstance().getLogService().error(mdac, e);
            MessageDialogManager.openError(Messages.getString("Error"),
                    e.getLocalizedMessage());
        }
    }

    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
        // Always active; accept alone decides whether the command applies.
        return true;
    }

}
