/*
 * Asks the user for a repository URL, login and password in a two-column label-and-field form.
 * okPressed copies the three texts into plain string fields before the inherited OK handling runs.
 * The getters return those strings, which remain null when the dialog was cancelled.
 */
package com.garvato.subversion.impl.gui;

import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.subversion.i18n.Messages;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RepositoryConnectionDialog extends ModelioDialog {
    /**
     * These three strings are set only by okPressed, and they serve both as the dialog's result
     * and as prefill for the fields.
     */
    private String user = null;

    private String passwd = null;

    /**
     * Returned by getRepositoryURL; null until OK has been pressed.
     */
    private String repositoryPath = null;

    private Text passwdText = null;

    private Text userText = null;

    private Text repositoryPathText = null;

    public RepositoryConnectionDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        createButton(parent, Window.OK, Messages.getString("RepositoryConnectionDialog.OKButton"), true);
        createButton(parent, Window.CANCEL, Messages.getString("ProjectCreationDialog.CancelButton"), false);
    }

    @Override
    public Control createContentArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        area.setLayout(gridLayout);

        Label repositoryPathTextLabel = new Label(area, SWT.NONE);
        repositoryPathTextLabel.setText(Messages.getString("ProjectCreationDialog.RepositoryURL"));
        repositoryPathText = new Text(area, SWT.BORDER);
        repositoryPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The null checks leave the fields empty on first display; a value appears only if this
        // instance already went through okPressed and its contents are built again.
        if (repositoryPath != null) {
            repositoryPathText.setText(repositoryPath);
        }

        Label userLabel = new Label(area, SWT.NONE);
        userLabel.setText(Messages.getString("ProjectCreationDialog.User"));
        userText = new Text(area, SWT.BORDER);
        userText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (user != null) {
            userText.setText(user);
        }

        Label passwdLabel = new Label(area, SWT.NONE);
        passwdLabel.setText(Messages.getString("ProjectCreationDialog.Password"));
        passwdText = new Text(area, SWT.BORDER);
        // The echo character masks the password as it is typed and shown.
        passwdText.setEchoChar('*');
        passwdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (passwd != null) {
            passwdText.setText(passwd);
        }

        getShell().setText(Messages.getString("RepositoryConnectionDialog.Title"));
        setTitle(Messages.getString("RepositoryConnectionDialog.Title"));
        setMessage(Messages.getString("RepositoryConnectionDialog.Description"));

        return area;
    }

    @Override
    public void init() {
    }

    @Override
    protected void okPressed() {
        // Widget values are copied into fields first, so the getters keep working after the
        // dialog's widgets are gone.
        user = userText.getText();
        repositoryPath = repositoryPathText.getText();
        passwd = passwdText.getText();

        super.okPressed();
    }

    /**
     * Null if the dialog was cancelled or never confirmed; an empty string means OK was pressed
     * with the field empty.
     */
    public String getRepositoryURL() {
        return repositoryPath;
    }

    public String getUser() {
        return user;
    }

    public String getPasswd() {
        return passwd;
    }
}
