/*
 * Synchronizes element state through the engine's synchronizeStateFrom. accept checks emptiness
 * first, then that every element is a CMS node, and only then asks the engine whether it is
 * connected, so the connection is not queried for a rejected selection. actionPerformed runs the
 * synchronization with a progress monitor under the workbench progress service. It logs failures
 * and shows the cause of an engine error in an error dialog.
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
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class SynchronizeState extends DefaultMdacContextualCommand {

    @Override
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
        // An empty selection returns false straight away. Without this check the loop would pass,
        // and the result would depend only on the connection.
        if (!selectedElements.isEmpty()) {
            // If all selected elements are cms_node
            for (IElement el : selectedElements) {
                if (!SubversionUtils.isCmsNode(el)) {
                    return false;
                }
            }
            // If the current instance of subversion is connected
            return ((SubversionMdac) mdac).getEngine().isConnected();
        }
        return false;
    }

    @Override
    public void actionPerformed(final ObList<IElement> selectedElements, final IMdac mdac) {
        final SubversionMdac subversionMdac = (SubversionMdac) mdac;
        IRunnableWithProgress op = new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                subversionMdac.getEngine().synchronizeStateFrom(selectedElements, monitor);
            }
        };
        IProgressService ps = PlatformUI.getWorkbench().getProgressService();
        try {
            // The engine call runs off the UI thread while a busy cursor shows. Exceptions from it
            // come back wrapped, and getCause gives the original exception for the dialog text.
            ps.busyCursorWhile(op);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac, e);
            MessageDialogManager.openError(Messages.getString("Error"), e.getCause().toString());

        } catch (InterruptedException e) {
            // An interruption is logged only, with no dialog.
            Modelio.getInstance().getLogService().error(mdac, e);

        }
    }

    @Override
    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
        return true;
    }

}
