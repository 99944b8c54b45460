/*
 * Shows a dialog where the user picks one of three import depths for an update, and writes that
 * choice straight into the UpdateParameters object the caller passed in. Each radio button starts
 * selected or not from the depth already held in params. Selecting a button stores its depth on
 * params at once and copies the button's tooltip into a read-only description panel below. The
 * depth is written at selection time, not when OK is pressed.
 */
package com.garvato.subversion.impl.pem;

import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.subversion.api.UpdateParameters;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PreUpdateDialog extends ModelioDialog {
	
	/**
	 * The caller's object, held by reference; the selection listeners change it in place.
	 */
	private UpdateParameters params;
	/**
	 * Assigned near the end of createContentArea, after the listeners that use it are registered.
	 * They still see it set, because they only run on user clicks once the content area is built.
	 */
	private Text descriptionText;

    /**
     * Keeps the given params reference; every later change goes into that same object.
     */
    public PreUpdateDialog(Shell parentShell, UpdateParameters params) {
        super (parentShell);
        this.params = params;
    }
	
	@Override
    public void addButtonsInButtonBar(Composite parent) {
        // The final true makes OK the default button, so Enter confirms the dialog.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
	
	@Override
    public Control createContentArea(Composite parent) {
    	
    	// A single-column grid so the two groups stack vertically and fill the dialog.
    	Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);
        
        Group group = new Group(area, SWT.SHADOW_ETCHED_IN);
        group.setText(Messages.getString("UpdateDialog.ImportModeGroup"));
        // Grabs horizontal space only, so any extra height goes to the description group, which
        // grabs both directions.
        GridData groupGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        group.setLayoutData(groupGridData);
        GridLayout gridLayoutGroup = new GridLayout();
        gridLayoutGroup.numColumns = 1;
        group.setLayout(gridLayoutGroup);
        
        final Button smartUpdateButton = new Button(group, SWT.RADIO);
        GridData radioButtonGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        smartUpdateButton.setLayoutData(radioButtonGridData);
        smartUpdateButton.setText(Messages.getString("UpdateDialog.SmartUpdate"));
        smartUpdateButton.setToolTipText(Messages.getString("UpdateDialog.SmartUpdateTip"));
        // The starting selection comes only from params. If the depth matches none of the three
        // values, no button starts selected.
        smartUpdateButton.setSelection(params.getImportDepth() == UpdateParameters.ImportDepth.SMART);
        smartUpdateButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		params.setImportDepth(UpdateParameters.ImportDepth.SMART);
                // SWT's setSelection does not send selection events, so this runs only on a real
                // user click, by which time descriptionText exists.
                descriptionText.setText(smartUpdateButton.getToolTipText());
        	}
        });
        
        final Button forceImportButton = new Button (group, SWT.RADIO);
        radioButtonGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        forceImportButton.setLayoutData(radioButtonGridData);
        forceImportButton.setText(Messages.getString("UpdateDialog.ForceImport"));
        forceImportButton.setToolTipText(Messages.getString("UpdateDialog.ForceImportTip"));
        forceImportButton.setSelection(params.getImportDepth() == UpdateParameters.ImportDepth.SMART_AND_SELECTION);
        forceImportButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		params.setImportDepth(UpdateParameters.ImportDepth.SMART_AND_SELECTION);
                descriptionText.setText(forceImportButton.getToolTipText());
        	}
        });
        
        final Button forceImportRecursiveButton = new Button (group, SWT.RADIO);
        radioButtonGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        forceImportRecursiveButton.setLayoutData(radioButtonGridData);
        forceImportRecursiveButton.setText(Messages.getString("UpdateDialog.ForceImportRecursive"));
        forceImportRecursiveButton.setToolTipText(Messages.getString("UpdateDialog.ForceImportRecursiveTip"));
        forceImportRecursiveButton.setSelection(params.getImportDepth() == UpdateParameters.ImportDepth.SMART_AND_SELECTION_HIERARCHICAL);
        forceImportRecursiveButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		params.setImportDepth(UpdateParameters.ImportDepth.SMART_AND_SELECTION_HIERARCHICAL);
                descriptionText.setText(forceImportRecursiveButton.getToolTipText());
        	}
        });
        
        Group descriptionGroup = new Group(area, SWT.SHADOW_ETCHED_IN);
        descriptionGroup.setText(Messages.getString("UpdateDialog.DescriptionGroup"));
        GridData groupDescriptionGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        descriptionGroup.setLayoutData(groupDescriptionGridData);
        GridLayout gridLayoutDescriptionGroup = new GridLayout();
        gridLayoutDescriptionGroup.numColumns = 1;
        descriptionGroup.setLayout(gridLayoutDescriptionGroup);

        // MULTI with WRAP lets long tooltip texts wrap inside the panel.
        descriptionText = new Text(descriptionGroup, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        GridData textGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        descriptionText.setLayoutData(textGridData);
        descriptionText.setEditable(false);
        // The panel starts with the text of the initially selected button, the smart update text
        // when none is.
        descriptionText.setText(forceImportButton.getSelection() ? forceImportButton.getToolTipText()
                : forceImportRecursiveButton.getSelection() ? forceImportRecursiveButton.getToolTipText() : smartUpdateButton.getToolTipText());

        // The shell title and the dialog header title use the same message, and setMessage fills
        // the line under the header.
        getShell().setText(Messages.getString("UpdateDialog.Title"));
        setTitle(Messages.getString("UpdateDialog.Title"));
        setMessage(Messages.getString("UpdateDialog.Description"));
        
        return area;
    }
	
	@Override
    protected void okPressed() {
        // Only delegates, because the chosen depth is already in params.
        super.okPressed();
    }

	@Override
	public void init() {
	}

}
