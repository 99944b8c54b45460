/*
 * Collects the options for taking locks (recursion, force import and a comment) and writes them
 * straight into the given GetLockParameters. The checkbox listeners update the parameters as they
 * toggle, and okPressed copies the comment last. When any selected element is a project, recursion
 * is shown disabled and forced off while the content is built.
 */
package com.garvato.subversion.impl.pem;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.i18n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to choose the lock options and comment before getting locks
 */
public class PreGetLockDialog extends ModelioDialog {

    private Text checkoutCommentText;
    /**
     * Shared with the caller rather than copied; the dialog changes it in place.
     */
    private GetLockParameters params;

    public PreGetLockDialog(Shell parentShell, GetLockParameters params) {
        super(parentShell);

        this.params = params;
    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    public Control createContentArea(Composite parent) {

        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);

        final Button recursiveButton = new Button(area, SWT.CHECK);
        recursiveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Recursion is offered only when no project is selected; otherwise the checkbox is shown
        // disabled with a label explaining why.
        if (!isProjectInSelection()) {
            recursiveButton.setText(Messages.getString("CheckoutDialog.Recursive"));
            recursiveButton.setToolTipText(Messages.getString("CheckoutDialog.RecursiveTip"));
            recursiveButton.setSelection(params.isRecursive());
            recursiveButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    getParameters().setRecursive(recursiveButton.getSelection());
                }

            });
        } else {
            recursiveButton.setText(Messages.getString("CheckoutDialog.RecursiveTipDisabled"));
            recursiveButton.setToolTipText(Messages.getString("CheckoutDialog.RecursiveTipDisabled"));
            recursiveButton.setSelection(false);
            recursiveButton.setEnabled(false);
            // The parameter itself is set to false, not just the checkbox, so a recursive value
            // passed in is dropped whenever a project is selected.
            params.setRecursive(false);
        }
        final Button forceImportButton = new Button(area, SWT.CHECK);
        forceImportButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        forceImportButton.setText(Messages.getString("CheckoutDialog.ForceImport"));
        forceImportButton.setToolTipText(Messages.getString("CheckoutDialog.ForceImportTip"));
        // forceImport is a public field, so it is read and written directly rather than through
        // accessors.
        forceImportButton.setSelection(params.forceImport);
        forceImportButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                getParameters().forceImport = forceImportButton.getSelection();
            }

        });

        Label checkoutCommentLabel = new Label(area, SWT.NONE);
        checkoutCommentLabel.setText(Messages.getString("CheckoutDialog.Comment"));
        checkoutCommentText = new Text(area, SWT.BORDER | SWT.MULTI);
        checkoutCommentText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Prefilled from params.comment; okPressed writes the edited text back into it.
        checkoutCommentText.setText(params.comment);
        checkoutCommentText.setEnabled(true);

        getShell().setText(Messages.getString("CheckoutDialog.Title"));
        setTitle(Messages.getString("CheckoutDialog.Title"));
        setMessage(Messages.getString("CheckoutDialog.Description"));
        return area;
    }

    /**
     * Package-level accessor that the anonymous listeners use to reach the parameters.
     */
    GetLockParameters getParameters() {
        return params;
    }

    @Override
    public void init() {
        // Nothing to do here
    }

    /**
     * Stores the entered comment in the lock parameters
     */

    @Override
    protected void okPressed() {
        // The comment is read before super.okPressed, while the text widget still exists.
        params.comment = checkoutCommentText.getText();
        super.okPressed();
    }

    /**
     * Scans the selected elements and stops at the first IProject. For example, [class, project]
     * returns true at the second element, and an empty selection returns false, so recursion stays
     * available.
     */
    private boolean isProjectInSelection() {

        for (IElement el : params.getElements()) {
            if (el instanceof IProject) {
                return true;
            }

        }
        return false;
    }

}
