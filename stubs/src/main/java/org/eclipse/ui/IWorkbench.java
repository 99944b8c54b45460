// Stand-in for the host's workbench: the workbench.
package org.eclipse.ui;

import org.eclipse.ui.progress.IProgressService;

/**
 * The host's workbench.
 */
public interface IWorkbench {

	IWorkbenchWindow getActiveWorkbenchWindow();

	IProgressService getProgressService();
}
