/*
 * Shows a modal form with a repository URL field, pre-filled from the constructor's default, and
 * an empty revision field. The entered texts are copied into fields only when OK is pressed, so
 * after a cancel getRevisionNumber returns null and getRepositoryUrl still returns the default.
 */
package com.garvato.subversion.impl.engine.diffmerge;

import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.subversion.i18n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DiffMergeCommandDialog extends ModelioDialog {

    /**
     * Starts as the constructor's default and is replaced by the URL field's text only when OK is
     * pressed.
     */
    private String repositoryUrl;
    /**
     * Remains null unless OK is pressed.
     */
    private String revision;
    private Text revisionText;
    private Text urlText;

    public DiffMergeCommandDialog(Shell parentShell, String defaultRepositoryUrl) {
        super(parentShell);
        repositoryUrl = defaultRepositoryUrl;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        // The true flag makes OK the default button, so pressing Enter in a text field confirms
        // the dialog.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    public Control createContentArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);
        Label label = new Label(area, SWT.NONE);
        label.setText(Messages.getString("DiffMerge.CommandDialog.UrlLabel"));
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Each row stretches horizontally but not vertically, because grabExcessVerticalSpace is
        // false in its GridData.
        urlText = new Text(area, SWT.SINGLE | SWT.BORDER);
        urlText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        urlText.setText(repositoryUrl);

        label = new Label(area, SWT.NONE);
        label.setText(Messages
                .getString("DiffMerge.CommandDialog.RevisionLabel"));
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        revisionText = new Text(area, SWT.SINGLE | SWT.BORDER);
        revisionText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // The title is set both on the window shell and on the dialog's title area.
        getShell().setText(Messages.getString("DiffMerge.CommandDialog.Title"));
        setTitle(Messages.getString("DiffMerge.CommandDialog.Title"));
        setMessage(Messages
                .getString("DiffMerge.CommandDialog.Description"));

        return area;
    }

    @Override
    public void init() {
    }

    /**
     * Stores the entered revision and repository URL when OK is pressed.
     */
    @Override
    protected void okPressed() {
        // The widgets are read before super.okPressed(), which closes the dialog and disposes
        // them, so reading them afterwards would fail.
        revision = revisionText.getText();
        repositoryUrl = urlText.getText();
        super.okPressed();
    }

    /**
     * Delegates to the default button handling.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
    }

    /**
     * Meaningful only after the dialog was closed with OK; otherwise null.
     */
    public String getRevisionNumber() {
        return revision;
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }
}
