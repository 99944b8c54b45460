// Stand-in for the host's workbench: a workbench window.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

/**
 * A window of the workbench.
 */
public interface IWorkbenchWindow {

	Shell getShell();
}
