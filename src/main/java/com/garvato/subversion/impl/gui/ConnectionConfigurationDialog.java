/*
 * Lets the user edit a repository connection's URL, login and password, and records whether a URL
 * change is a switch or a relocate. The form is filled from the given connection, and the URL
 * field stays disabled until one of two mutually exclusive toggle buttons is pressed. Turning a
 * toggle off disables the field again and restores the original URL. On OK, a new
 * RepositoryConnection is built from the fields, keeping the old root and local format, and the
 * toggle state is turned into a RepositoryChange value. Both results are read afterwards through
 * the getters.
 */
package com.garvato.subversion.impl.gui;

import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.RepositoryConnection;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConnectionConfigurationDialog extends ModelioDialog {

	/**
	 * How the repository URL was changed in the dialog.
	 * 
	 * Either it was not changed at all (NONE), it was switched (SWITCH) or relocated (RELOCATE).
	 */
	public enum RepositoryChange {
		NONE,
		SWITCH,
		RELOCATE
	};


	private Text passwdText;

	private Text userText;

	private Text repositoryPathText;

	/**
	 * Holds the connection passed in until OK is pressed, then the one rebuilt from the fields;
	 * getConnection therefore returns the original while the dialog is open.
	 */
	private RepositoryConnection connection;


	private File projectSpace;

	public ConnectionConfigurationDialog(Shell parentShell, RepositoryConnection cnx, File projectSpace) {
		super(parentShell);
		this.connection = cnx;
		this.projectSpace = projectSpace;
	}

	@Override
	public void addButtonsInButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("ConnectionConfigurationDialog.CreateButton"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.getString("ConnectionConfigurationDialog.CancelButton"), false);
	}

	private Button switchButton = null;
	private Button relocateButton = null;

	/**
	 * Null until okPressed runs, so a caller that cancelled gets null from getRepositoryChange.
	 */
	private RepositoryChange repositoryChange;

	Button getSwitchButton() {
		return switchButton;
	}

	Button getRelocateButton() {
		return relocateButton;
	}

	Text getRepositoryPathText() {
		return repositoryPathText;
	}

	/**
	 * Each button adds one column to the bar's GridLayout so the buttons sit side by side; the bar
	 * is created with 2 columns, so it ends with 4.
	 */
	private void createSwitchRelocateButtons(Composite parent) {
		// switch button
		((GridLayout) parent.getLayout()).numColumns++;
		switchButton = new Button(parent, SWT.TOGGLE);
		switchButton.setText(Messages.getString("ConnectionConfigurationDialog.SwitchButton"));
		switchButton.setToolTipText(Messages.getString("ConnectionConfigurationDialog.SwitchButton.tooltip"));
		switchButton.setFont(JFaceResources.getDialogFont());
		switchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Selecting one toggle deselects the other, which keeps at most one of them on and
				// lets computeRepositoryChange give a single answer.
				if (getSwitchButton().getSelection()) {
					getRelocateButton().setSelection(false);
					getRepositoryPathText().setEnabled(true);
				} else {
					getRepositoryPathText().setEnabled(false);
					// getConnection still returns the original connection here, so cancelling a
					// toggle undoes any edit made to the URL.
					getRepositoryPathText().setText(getConnection().getRepository());
				}
			}
		});
		// The inherited button layout helper sizes the toggles like the dialog's other buttons.
		setButtonLayoutData(switchButton); 

		// relocate button
		((GridLayout) parent.getLayout()).numColumns++;
		relocateButton = new Button(parent, SWT.TOGGLE);
		relocateButton.setText(Messages.getString("ConnectionConfigurationDialog.RelocateButton"));
		relocateButton.setToolTipText(Messages.getString("ConnectionConfigurationDialog.RelocateButton.tooltip"));
		relocateButton.setFont(JFaceResources.getDialogFont());
		relocateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (getRelocateButton().getSelection()) {
					getSwitchButton().setSelection(false);
					getRepositoryPathText().setEnabled(true);
				} else {
					getRepositoryPathText().setEnabled(false);
					getRepositoryPathText().setText(getConnection().getRepository());
				}
			}
		});
		setButtonLayoutData(relocateButton); 
	}

	@Override
	public Control createContentArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		area.setLayout(gridLayout);

		Group group = new Group(area, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.horizontalSpan = 1;
		group.setLayoutData(gd);    
		group.setText(Messages.getString("ConnectionConfigurationDialog.RepositoryURL"));
		group.setLayout(new GridLayout(1, true));

		repositoryPathText = new Text(group, SWT.BORDER);
		repositoryPathText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		repositoryPathText.setEditable(true);
		// The field is editable but disabled, so the URL can only be typed after the switch or
		// relocate toggle is turned on.
		repositoryPathText.setEnabled(false);

		Composite bar = new Composite(group, SWT.NONE);
		GridLayout barLayout = new GridLayout();
		barLayout.numColumns = 2;
		barLayout.marginWidth = 0 ; 
		barLayout.marginRight = 0; 
		barLayout.marginBottom = 10;
		barLayout.horizontalSpacing = 0; 
		bar.setLayout(barLayout);
		bar.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));

		// The toggles must exist before refresh and before OK, because computeRepositoryChange
		// reads their selection without a null check.
		createSwitchRelocateButtons(bar);

		Group userGroup = new Group(area, SWT.NONE);
		userGroup.setText(Messages.getString("ConnectionConfigurationDialog.User"));
		GridLayout userLayout = new GridLayout();
		userLayout.numColumns = 2;
		userGroup.setLayout(userLayout);
		userGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		Label userLabel = new Label(userGroup, SWT.NONE);
		userLabel.setText(Messages.getString("ConnectionConfigurationDialog.User"));
		userText = new Text(userGroup, SWT.BORDER);
		userText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label passwdLabel = new Label(userGroup, SWT.NONE);
		passwdLabel.setText(Messages.getString("ConnectionConfigurationDialog.Password"));
		passwdText = new Text(userGroup, SWT.BORDER);
		passwdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		passwdText.setEchoChar('*');

		// Runs after all three text widgets exist, since refresh writes into each of them.
		refresh();

		getShell().setText(Messages.getString("ConnectionConfigurationDialog.Title"));
		setTitle(Messages.getString("ConnectionConfigurationDialog.Title"));
		setMessage(Messages.getString("ConnectionConfigurationDialog.Description"));

		return area;
	}

	/**
	 * The fields are filled directly from the connection getters, with no fallback when one of
	 * them returns null.
	 */
	protected void refresh() {
		repositoryPathText.setText(connection.getRepository());
		passwdText.setText(connection.getPassword());
		userText.setText(connection.getLogin());
	}

	@Override
	public void init() {
	}

	@Override
	protected void okPressed() {
		// Only login, password and URL come from the form; the project space, root and local
		// format are carried over unchanged.
		connection = new RepositoryConnection(projectSpace, connection.getRoot(), userText.getText(), passwdText.getText(),
				repositoryPathText.getText(), connection.getLocalFormat());
		// The toggle state is read while the dialog is still open, before the inherited OK
		// handling runs.
		computeRepositoryChange();
		super.okPressed();
	}

	public RepositoryConnection getConnection() {
		return connection;
	}

	public RepositoryChange getRepositoryChange() {
		return repositoryChange;
	}

	private void computeRepositoryChange() {
		// Switch is tested first, so it would win if both toggles were on; the listeners above
		// keep that case from arising through the buttons.
		if (switchButton.getSelection()) {
			repositoryChange = RepositoryChange.SWITCH;
		} else if (relocateButton.getSelection()) {
			repositoryChange = RepositoryChange.RELOCATE;
		} else {
			repositoryChange = RepositoryChange.NONE;
		}
	}
}
