// Stand-in for the host modeler: the base class of the host's dialogs.
package com.garvato.modelio.api.ui;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog with a title area. Subclasses fill the content area and the button bar; init() runs
 * once the dialog's contents exist.
 */
public abstract class ModelioDialog extends TitleAreaDialog {

	public ModelioDialog(Shell parentShell) {
		super(parentShell);
	}

	/** Fills the dialog's content area (a composite with a grid layout). */
	public abstract Control createContentArea(Composite parent);

	/** Creates the dialog's buttons. */
	public abstract void addButtonsInButtonBar(Composite parent);

	/** Called once the contents (title area, content area, buttons) are created. */
	public abstract void init();

	/** Shows a warning in the title area. */
	public void setWarningMessage(String message) {
		setMessage(message, IMessageProvider.WARNING);
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		init();
		return contents;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		createContentArea(area);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		addButtonsInButtonBar(parent);
	}
}
