package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * This command is disabled.
 *
 * Implementation of the command to remove a node from the svn repository.
 *
 */
public class Remove extends DefaultMdacContextualCommand {

    public Remove() {
        super();
    }

    /**
     * Remove acceptable if all selected nodes are svn managed and unlocked, and the engine is connected
     * @return true if accepted
     */
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
    	// Every selected node must be a managed, unlocked CMS node; one locked node rejects the
    	// whole selection.
    	for (IElement el : selectedElements) {
    		IElementStatus status = el.getElementStatus();
			if (!(SubversionUtils.isCmsNode(el) && status.isCmsManaged() &&
                   !status.isCmsLocked())) {
                return false;
			}
		}
    	
    	// An empty selection passes the loop and is rejected here.
    	if (((SubversionMdac)mdac).getEngine().isConnected() && (!selectedElements.isEmpty()))
    		return true;
    	else	
    		return false;
    }

    /**
     * Command remove ask the svn engine to remove the resource from the svn repository
     */
    public void actionPerformed(ObList<IElement> selectedElements, final IMdac mdac) {
        // Final copies let the anonymous runnable capture the parameters.
        final ObList<IElement> fselectedElements = selectedElements;
        final IMdac fmdac = mdac;
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException {
                ((SubversionMdac)fmdac).getEngine().remove(fselectedElements, monitor);
            }
        };
        IProgressService service = PlatformUI.getWorkbench().getProgressService();
        try {
        	// Blocks until the removal ends; failures are only logged, with no dialog.
        	service.busyCursorWhile(runnable);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
        } catch (InterruptedException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
        }

    }

    /**
     * This command is never active: it is disabled
     * @return false
     */
    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
    	// Returning false keeps the command disabled whatever accept returns.
    	return false;
    }

}
