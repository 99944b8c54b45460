/*
 * Starts the diff/merge engine on a selection of versioned model nodes. accept requires a
 * connected engine and a non-empty selection made only of managed CMS nodes. actionPerformed then
 * hands the whole selection and a progress monitor to the engine's diff/merge engine in a forked,
 * non-cancelable progress run. Any failure is logged without showing a dialog.
 */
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
 * Command running the diff/merge engine on the selected versioned nodes.
 */
public class DiffMerge extends DefaultMdacContextualCommand {

    public DiffMerge() {
        super();
    }

    /**
     * DiffMerge acceptable if at least 1 node is selected, all selected nodes are managed CMS nodes
     * and the engine is connected
     */
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
    	// One node that is not a managed CMS node refuses the whole selection. An empty selection
    	// passes this loop and is refused by the emptiness test below.
    	for (IElement el : selectedElements) {
    		IElementStatus status = el.getElementStatus();
			if (!(SubversionUtils.isCmsNode(el) && status.isCmsManaged())) {
                return false;
			}
		}
    	
    	if (((SubversionMdac)mdac).getEngine().isConnected() && (!selectedElements.isEmpty()))
    		return true;
    	else	
    		return false;
    }

    /**
     * Run the diff/merge engine on the selected elements
     */
    public void actionPerformed(ObList<IElement> selectedElements, final IMdac mdac) {
		
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException {
                ((SubversionMdac)mdac).getEngine().getDiffMergeEngine().execute(selectedElements, monitor);
            }
        };
        IProgressService service = PlatformUI.getWorkbench().getProgressService();
     	try {        	
            // fork set to true runs the engine in a non-UI thread; cancelable set to false gives
            // the user no way to stop it.
            service.run(true,false,runnable);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
        } catch (InterruptedException e) {
            Modelio.getInstance().getLogService().error(mdac,e);
        }
	}

    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
    	// Active for any non-empty selection; the stricter status checks are left to accept.
    	return (!selectedElements.isEmpty());
    }

}
