/*
 * Shows engine information for a selection of CMS nodes. accept requires a connected engine and a
 * non-empty selection made only of CMS nodes, whether managed or not. actionPerformed runs the
 * engine's informations call under busyCursorWhile. On failure it logs the exception and opens an
 * error dialog.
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

/**
 * Command that displays informations about the selected elements.
 *
 */
public class Informations extends DefaultMdacContextualCommand {

    public Informations() {
        super();
    }

    /**
     * Accept only if all selected nodes are CMS nodes and the engine is connected
     */
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
    	// Unlike the lock and diff/merge commands, the managed status is not checked here. An
    	// empty selection passes this loop and is refused by the test below.
    	for (IElement el : selectedElements) {
			if (!SubversionUtils.isCmsNode(el)) {
                return false;
			}
		}
    	
    	if (((SubversionMdac)mdac).getEngine().isConnected() && (!selectedElements.isEmpty()))
    		return true;
    	else	
    		return false;
    }

    public void actionPerformed(ObList<IElement> selectedElements, IMdac mdac) {
    	final SubversionMdac fmdac = (SubversionMdac) mdac;
    	// Final copies let the anonymous runnable capture the selection and the cast component.
    	final ObList<IElement> fselectedElements = selectedElements;
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException {
                fmdac.getEngine().informations(fselectedElements, monitor);
            }
        };
        IProgressService service = PlatformUI.getWorkbench().getProgressService();
        try {
        	// The caller blocks under a busy cursor while the engine works in a non-UI thread.
        	service.busyCursorWhile(runnable);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
            // The dialog text comes from the wrapper exception itself rather than from its cause.
            MessageDialogManager.openError(Messages.getString("Error"), e.toString());
        } catch (InterruptedException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
        }

    }

    /**
     * This command is always active
     * @return true
     */
    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
        // Always active, so whether the command can run depends on accept alone.
        return true;
    }

}
