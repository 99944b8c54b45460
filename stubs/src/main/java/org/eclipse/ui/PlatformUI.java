// Stand-in for the host's workbench: access to the running workbench.
package org.eclipse.ui;

import org.eclipse.ui.internal.Workbench;

/**
 * Entry point to the workbench the host runs.
 */
public final class PlatformUI {

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		return Workbench.getInstance();
	}
}
