/*
 * Updates the selected elements through the engine. accept requires a non-empty selection, a
 * connected engine, and every selected element to be a managed CMS node that is locked.
 * actionPerformed passes the selection and a progress monitor to the engine's update under the
 * workbench progress service. It logs failures and shows the cause of an engine error in a dialog.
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

public class Update extends DefaultMdacContextualCommand {

    public Update() {

    }


    @Override
    public boolean accept(final ObList<IElement> selectedElements, final IMdac mdac) {

        // The loop rejects the whole selection at the first element that fails. An empty selection
        // passes the loop and is refused by the isEmpty check below.
        for (IElement el : selectedElements) {
            IElementStatus status = el.getElementStatus();
            // Unlike Revert, the lock is required here: a single unlocked managed node makes the
            // command unavailable.
            if (!SubversionUtils.isCmsNode(el) || !status.isCmsManaged() || !status.isCmsLocked()){
                return false;
            }
        }
        if (((SubversionMdac) mdac).getEngine().isConnected() && !selectedElements.isEmpty()){
            return true;
        }
        return false;
    }

    @Override
    public void actionPerformed(final ObList<IElement> selectedElements, final IMdac mdac) {

        IRunnableWithProgress op = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                ((SubversionMdac) mdac).getEngine().update(selectedElements, monitor);
            }
        };
        IProgressService ps = PlatformUI.getWorkbench().getProgressService();
        try {
            // The update runs off the UI thread, and this call blocks until it finishes or throws.
            ps.busyCursorWhile(op);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac, e);
            MessageDialogManager.openError(Messages.getString("Error"), e.getCause().toString());
        } catch (InterruptedException e) {
            // An interruption is logged only, without a dialog.
            Modelio.getInstance().getLogService().error(mdac, e);
        }
    }


    @Override
    public boolean isActiveFor(final ObList<IElement> selectedElements, final IMdac mdac) {
        return true;
    }

}
