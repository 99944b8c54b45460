/*
 * Provides the built-in Subversion process hooks. Each pre-operation hook shows a dialog on the
 * SWT UI thread and returns the user's choice, and each post-operation hook shows a result dialog.
 * The constructor captures the active workbench window's shell and display; the hooks then
 * dispatch through syncExec, so the calling thread waits until the dialog closes. Answers travel
 * back through instance fields written inside the Runnable, so overlapping calls on one instance
 * share them.
 */
package com.garvato.subversion.impl.pem;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.api.IAddResult;
import com.garvato.subversion.api.ICommitConfiguration;
import com.garvato.subversion.api.ICommitResult;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.IProcessAddExtension;
import com.garvato.subversion.api.IProcessExtension;
import com.garvato.subversion.api.IRevertConfiguration;
import com.garvato.subversion.api.IRevertDetails;
import com.garvato.subversion.api.ISubversionPeerMdac;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.api.UpdateParameters;
import com.garvato.subversion.impl.gui.Resources;

import java.util.Collection;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class BuiltinPEM implements IProcessExtension, IProcessAddExtension {
	private boolean confirmed;
	private UpdateParameters updateParams = null;
	private Resources resources;
	private GetLockParameters getLockParams;
	private Shell parentShell;
	private Display display;

	/**
	 * Only resources is kept; peerModule and modelingSession are unused. The shell and display are
	 * read inside syncExec so the workbench is queried on the UI thread, and every hook that uses
	 * display depends on this having run first.
	 */
	public BuiltinPEM(ISubversionPeerMdac peerModule, IModelingSession modelingSession, Resources resources) {
		this.resources = resources;
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				display = parentShell.getDisplay();
			}
		});
	}

	@Override
	public boolean preCommit(final ICommitConfiguration conf) {
		// syncExec waits until the modal dialog closes, so confirmed holds this call's
		// answer when it is read below. preRevert uses the same flag.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				PreCommitDialog dlg = new PreCommitDialog(getParentShell(), conf);
				confirmed = (dlg.open() == Window.OK);
			}
		});
		return confirmed;
	}

	@Override
	public GetLockParameters preGetLock(Collection<IElement> selectedElements) {
		// The parameters are built from the selection before the dialog opens and handed to it; a
		// cancelled dialog turns the result into null, so callers must treat null as an aborted
		// lock request.
		getLockParams = new GetLockParameters(selectedElements);
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				PreGetLockDialog dlg = new PreGetLockDialog(getParentShell(), getLockParams);
				if (dlg.open() != Window.OK) {
					getLockParams = null;
				}
			}
		});
		return getLockParams;
	}

	@Override
	public void postCommit(final ICommitResult commitResult) {
		// Unlike the other hooks, this one dispatches through the default display rather than the
		// captured one.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				Shell shell;
				// Walk up to the top-level shell
				for (shell = getParentShell(); shell.getParent() != null; shell = shell.getParent().getShell()) {
				}

				PostCommitDialog dlg = new PostCommitDialog(shell, resources, commitResult);
				dlg.open();
			}

		});

	}

	@Override
	public UpdateParameters preUpdate(Collection<IElement> selectedElements) {
		// SMART is the starting import depth given to the dialog; as with preGetLock, cancelling
		// returns null instead of parameters.
		updateParams = new UpdateParameters(selectedElements, UpdateParameters.ImportDepth.SMART);
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				PreUpdateDialog dlg = new PreUpdateDialog(getParentShell(), updateParams);
				if (dlg.open() != Window.OK) {
					updateParams = null;
				}
			}
		});
		return updateParams;
	}

	@Override
	public void postUpdate(final IUpdateDetails details) {
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				Shell shell;
				// Walk up to the top-level shell
				for (shell = getParentShell(); shell.getParent() != null; shell = shell.getParent().getShell()) {
				}

				PostUpdateDialog dlg = new PostUpdateDialog(shell, resources, details);
				dlg.open();
			}
		});
	}

	/**
	 * A revert shows no result dialog; the details are ignored.
	 */
	@Override
	public void postRevert(IRevertDetails revertResult) {

	}

	@Override
	public void postAdd(final IAddResult details) {
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				Shell shell;
				// Walk up to the top-level shell
				for (shell = getParentShell(); shell.getParent() != null; shell = shell.getParent().getShell()) {
				}

				PostAddDialog dlg = new PostAddDialog(shell, resources, details);
				dlg.open();
			}
		});
	}

	@Override
	public boolean preRevert(final IRevertConfiguration revertConfig) {
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				PreRevertDialog dlg = new PreRevertDialog(getParentShell(), revertConfig);
				confirmed = (dlg.open() == Window.OK);
			}
		});
		return confirmed;
	}

	/**
	 * Returns the display captured at construction, for subclasses that need to run their own UI
	 * work.
	 */
	protected Display getDisplay() {
		return display;
	}

	/**
	 * Prefers whichever shell is active now, such as another open dialog, and falls back to the
	 * workbench shell captured at construction when none is active. Display.getActiveShell must
	 * run on the UI thread, which is why every caller here is inside a syncExec Runnable.
	 */
	protected Shell getParentShell() {
		final Shell ret = display.getActiveShell();
		if (ret != null) {
			return ret;
		}
		return parentShell;
	}

	@Override
	public void postGetLock(final IGetLockDetails lockResult) {
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				Shell shell;
				// Walk up to the top-level shell
				for (shell = getParentShell(); shell.getParent() != null; shell = shell.getParent().getShell()) {
				}

				// As with the other post hooks, the result dialog is parented on the outermost
				// shell found by the loop above, not on the active dialog.
				PostGetLockDialog dlg = new PostGetLockDialog(shell, resources, lockResult);
				dlg.open();
			}

		});

	}

}
