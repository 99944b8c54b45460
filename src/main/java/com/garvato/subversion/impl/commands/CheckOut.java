/*
 * Checks out selected CMS nodes. accept requires each selected element to be a CMS node that is
 * both managed and locked, with the engine connected; actionPerformed runs the engine's checkOut
 * under a busy cursor and reports failures through the log and an error dialog.
 */
package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class CheckOut extends DefaultMdacContextualCommand {
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
        for (IElement selectedElement : selectedElements) {
            IElementStatus status = selectedElement.getElementStatus();
            // Element should be a CMS node, managed and locked
            if (!SubversionUtils.isCmsNode(selectedElement)
                    || !status.isCmsManaged() || !status.isCmsLocked()) {
                return false;
            }
        }
        // An empty selection passes the loop, so it is rejected here, as is any selection while
        // the engine is disconnected.
        if (!(((SubversionMdac) mdac).getEngine().isConnected())
                || selectedElements.isEmpty())
            return false;
        return true;
    }

    public void actionPerformed(ObList<IElement> selectedElements, IMdac mdac) {
        final ObList<IElement> fselectedElements = selectedElements;
        final IMdac fmdac = mdac;
        // The runnable only forwards the captured selection and progress monitor to the engine's
        // checkOut.
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                ((SubversionMdac) fmdac).getEngine().checkOut(
                        fselectedElements, monitor);
            }
        };

        IProgressService service = PlatformUI.getWorkbench()
                .getProgressService();
        try {
            // checkOut failures come back wrapped in InvocationTargetException, and the dialog
            // shows the cause's text; interruptions are only logged.
            service.busyCursorWhile(runnable);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac, e);
            MessageDialogManager.openError(Messages.getString("Error"), e
                    .getCause().toString());
        } catch (InterruptedException e) {
            Modelio.getInstance().getLogService().error(mdac, e);
        }
    }

    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
        // Always active; accept alone decides whether the command applies.
        return true;
    }
}
