// Stand-in for the host's workbench: the workbench of the stand-in host.
package org.eclipse.ui.internal;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.progress.IProgressService;

/**
 * Stand-in own: the workbench, with one window whose shell is the host's main shell, and a progress
 * service running operations through JFace's ProgressMonitorDialog, which keeps the user interface
 * thread dispatching events while a forked operation runs.
 */
public final class Workbench implements IWorkbench {

	private static final Workbench INSTANCE = new Workbench();

	private Shell mainShell;

	private final IWorkbenchWindow window = this::getMainShell;

	private final IProgressService progressService = new IProgressService() {

		@Override
		public void busyCursorWhile(IRunnableWithProgress runnable)
				throws InvocationTargetException, InterruptedException {
			run(true, true, runnable);
		}

		@Override
		public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
				throws InvocationTargetException, InterruptedException {
			new ProgressMonitorDialog(getMainShell()).run(fork, cancelable, runnable);
		}
	};

	private Workbench() {
	}

	public static Workbench getInstance() {
		return INSTANCE;
	}

	/** Stand-in own: makes a shell the host's main shell. */
	public synchronized void setMainShell(Shell shell) {
		this.mainShell = shell;
	}

	/**
	 * The host's main shell; when none was set (or it was disposed), a new shell on the default
	 * display. Called from the user interface thread.
	 */
	private synchronized Shell getMainShell() {
		if (this.mainShell == null || this.mainShell.isDisposed()) {
			this.mainShell = new Shell(Display.getDefault());
		}
		return this.mainShell;
	}

	@Override
	public IWorkbenchWindow getActiveWorkbenchWindow() {
		return this.window;
	}

	@Override
	public IProgressService getProgressService() {
		return this.progressService;
	}
}
