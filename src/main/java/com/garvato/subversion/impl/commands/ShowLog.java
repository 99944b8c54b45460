/*
 * Shows the history of the selected CMS nodes. accept requires a non-empty selection made only of
 * CMS nodes and a connected engine; it does not check managed or locked status. actionPerformed
 * hands the selection and a progress monitor to the engine's log engine, run under the workbench
 * progress service's busy cursor.
 */
package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class ShowLog extends DefaultMdacContextualCommand {

    @Override
    public void actionPerformed(final ObList<IElement> selectedElements, final IMdac module) {
        final SubversionMdac subversionMdac = (SubversionMdac) module;
        IRunnableWithProgress op = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                subversionMdac.getEngine().getLogEngine().execute(selectedElements, monitor);
            }
        };
        IProgressService ps = PlatformUI.getWorkbench().getProgressService();
        try {
            // Unlike the other commands here, both failure kinds are only logged against the
            // module. No error dialog opens, so a failed log request shows no message to the user.
            ps.busyCursorWhile(op);
        } catch (InvocationTargetException e) {
            Modelio.getInstance().getLogService().error(subversionMdac, e);
        } catch (InterruptedException e) {
            Modelio.getInstance().getLogService().error(subversionMdac, e);
        }

    }

    @Override
    public boolean accept(final ObList<IElement> selectedElements, final IMdac module) {
        // Every element must be a CMS node. An empty list passes this loop, and the connection
        // test below then rejects it through its isEmpty check.
        for (IElement el : selectedElements) {
            if (!SubversionUtils.isCmsNode(el)) {
                return false;
            }
        }
        if (((SubversionMdac) module).getEngine().isConnected() && !selectedElements.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isActiveFor(final ObList<IElement> selectedElements, final IMdac module) {
        return true;
    }

}
