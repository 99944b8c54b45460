/*
 * Reverts the selected model elements through the engine. accept allows it only when every
 * selected element is a CMS node that is managed but not locked, the selection is not empty, and
 * the engine is connected. actionPerformed passes the same list and a progress monitor to the
 * engine's revert inside the workbench progress service. Any failure is logged, and an engine
 * error also has its cause shown in an error dialog.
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

public class Revert extends DefaultMdacContextualCommand {


    public Revert() {

    }

    @Override
    public boolean accept(final ObList<IElement> selectedElements, final IMdac mdac) {

        // An empty list skips this loop, which is why emptiness is checked again below. The first
        // element that fails any test rejects the whole selection: with three managed nodes where
        // the second is locked, the method returns false at the second.
        for (IElement element : selectedElements) {
            IElementStatus elementStatus = element.getElementStatus();
            // Locked elements are excluded here, the opposite of Update, which requires the lock.
            if (!SubversionUtils.isCmsNode(element) || !elementStatus.isCmsManaged() || elementStatus.isCmsLocked()) {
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
        final ObList<IElement> elementsToRevert = selectedElements;
        final IMdac mdacCopy = mdac;
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                (((SubversionMdac) mdacCopy).getEngine()).revert(elementsToRevert, monitor);
            }
        };
        IProgressService ps = PlatformUI.getWorkbench().getProgressService();
        try {
            // The revert runs off the UI thread under a busy cursor, and this call blocks until it
            // ends.
            ps.busyCursorWhile(op);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac, e);
            MessageDialogManager.openError(Messages.getString("Error"), e.getCause().toString());

        } catch (InterruptedException e) {
            // An interruption is logged without any dialog.
            Modelio.getInstance().getLogService().error(mdac, e);

        }
    }

    @Override
    public boolean isActiveFor(final ObList<IElement> selectedElements, final IMdac mdac) {
        return true;
    }

}
