/*
 * Offers a repository consistency check on the whole model. accept lets the command through only
 * when exactly one element is selected, that element is the root of the current modeling session's
 * model, and the engine reports a connection. actionPerformed runs the engine's consistency check
 * inside the workbench progress service, passing it the progress monitor. Any failure is logged,
 * and a failure thrown by the check also opens an error dialog.
 */
package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.gui.MessageDialogManager;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class RepairRepository extends DefaultMdacContextualCommand {

    @Override
    public boolean accept(final ObList<IElement> selectedElements, final IMdac mdac) {
        // A selection of zero or several elements is refused, so the command only ever targets the
        // model root.
        if (selectedElements.size() == 1) {
            IElement selectedElement = selectedElements.get(0);
            // The cast assumes the module passed in is a SubversionMdac; the root compared against
            // is fetched from the current session on each call.
            if (((SubversionMdac) mdac).getEngine().isConnected() &&
                    selectedElement.equals(Modelio.getInstance().getModelingSession().getModel().getRoot())) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public void actionPerformed(final ObList<IElement> selectedElements, final IMdac mdac) {
        final SubversionMdac subversionMdac = (SubversionMdac) mdac;
        IRunnableWithProgress op = new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                subversionMdac.getEngine().checkRepositoryConsistency(monitor);
            }
        };
        IProgressService ps = PlatformUI.getWorkbench().getProgressService();
        try {
            // busyCursorWhile blocks until the runnable finishes. An exception thrown by the check
            // arrives wrapped in InvocationTargetException, and its cause is the text the dialog
            // shows.
            ps.busyCursorWhile(op);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac, e);
            MessageDialogManager.openError(Messages.getString("Error"), e.getCause().toString());

        } catch (InterruptedException e) {
            // Interruption is only logged; no dialog is opened.
            Modelio.getInstance().getLogService().error(mdac, e);

        }

    }

    @Override
    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
        return true;
    }

}
