/*
 * Adds the selected CMS nodes to version control. accept requires every selected element to be a
 * plain, not yet managed or added, non-RAMC CMS node while the engine is connected, and
 * isActiveFor further requires each node's parent CMS node to be managed or added. actionPerformed
 * hands the selection to the engine's add engine under a busy cursor, logging failures and showing
 * them in an error dialog.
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
import com.garvato.subversion.impl.utils.CmsNodeUtils;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class Add extends DefaultMdacContextualCommand {
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
        // A single failing element rejects the whole selection. For example, if one of two nodes
        // is already added, the result is false.
        for (IElement selectedElement : selectedElements) {
            IElementStatus status = selectedElement.getElementStatus();
            // Element should be a Cms node, should't be RAMC item, and should
            // not be already commited.
            if (!SubversionUtils.isCmsNode(selectedElement)
                    || status.isCmsManaged() || status.isCmsAdded()
                    || status.isRamcObject()) {
                return false;
            }
        }
        // An empty selection passes the loop untouched, so it is rejected here, together with any
        // selection made while the engine is disconnected.
        if (!(((SubversionMdac) mdac).getEngine().isConnected())
                || selectedElements.isEmpty())
            return false;
        return true;
    }

    public void actionPerformed(ObList<IElement> selectedElements, IMdac mdac) {
        // Final copies let the anonymous runnable capture the selection and module.
        final ObList<IElement> fselectedElements = selectedElements;
        final IMdac fmdac = mdac;
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                ((SubversionMdac) fmdac).getEngine().getAddEngine()
                        .add(fselectedElements, monitor);
            }
        };

        IProgressService service = PlatformUI.getWorkbench()
                .getProgressService();
        try {
            // Anything the add engine throws arrives wrapped in InvocationTargetException, and its
            // cause's text is shown; an interruption is only logged.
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
        for (IElement selectedElement : selectedElements) {
            // Elements without a parent CMS node skip the parent check, and an empty selection is
            // never active.
            IElement parent = CmsNodeUtils.getParentCmsNode(selectedElement);
            if (parent != null) {
                IElementStatus parentStatus = parent.getElementStatus();
                // The parent node must already be managed or added
                if (!parentStatus.isCmsManaged() && !parentStatus.isCmsAdded()) {
                    return false;
                }
            }
        }
        return !selectedElements.isEmpty();
    }
}
