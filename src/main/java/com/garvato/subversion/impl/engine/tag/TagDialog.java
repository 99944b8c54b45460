/*
 * Asks for a tag name and a message, starting from a default name given to the constructor. The
 * text widgets are filled from the stored fields, and okPressed copies their contents back into
 * those fields before the dialog closes. Because of this copy, getTagName and getMessage still
 * answer after the widgets are gone. Opening the same instance again shows the last confirmed
 * values.
 */
package com.garvato.subversion.impl.engine.tag;

import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.subversion.i18n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog which creates a tag.
 */
public class TagDialog extends ModelioDialog {

    /**
     * Holds the default name until OK is pressed, then the confirmed text; getTagName returns it.
     */
    private String tagName = ""; //$NON-NLS-1$

    /**
     * Starts empty; the message box is filled from it each time the content area is built.
     */
    private String message = ""; //$NON-NLS-1$

    private Text tagNameText;
    private Text messageText;

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        // The OK id is kept under a custom label, so callers still compare the result with the
        // standard OK value; Cancel is the default button.
        createButton(parent, IDialogConstants.OK_ID, Messages.getString("Tag.Dialog.CreateTagButton"), false); //$NON-NLS-1$
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);

    }

    @Override
    public Control createContentArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);

        Group group = new Group(area, SWT.SHADOW_ETCHED_IN);
        GridLayout gl = new GridLayout(1, true);
        group.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(gd);
        group.setText(Messages.getString("Tag.Dialog.Details")); //$NON-NLS-1$

        Label tagNameLabel = new Label(group, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        tagNameLabel.setLayoutData(gd);
        tagNameLabel.setText(Messages.getString("Tag.Dialog.TagNameLabel")); //$NON-NLS-1$
        tagNameText = new Text(group, SWT.BORDER);
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        tagNameText.setLayoutData(gd);
        tagNameText.setText(tagName);

        Label messageLabel = new Label(group, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        messageLabel.setLayoutData(gd);
        messageLabel.setText(Messages.getString("Tag.Dialog.MessageLabel")); //$NON-NLS-1$
        // MULTI lets the message span several lines, and its GridData takes extra vertical space,
        // unlike the name field.
        messageText = new Text(group, SWT.MULTI | SWT.BORDER);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        messageText.setLayoutData(gd);
        messageText.setText(message);

        // Setup dialog
        getShell().setText(Messages.getString("Tag.Dialog.Title")); //$NON-NLS-1$
        this.setTitle(Messages.getString("Tag.Dialog.Title")); //$NON-NLS-1$
        this.setMessage(Messages.getString("Tag.Dialog.Description")); //$NON-NLS-1$

        return area;
    }

    @Override
    public void init() {
    }

    @Override
    protected void okPressed() {
        // The widget text must be read before super.okPressed closes the dialog and disposes the
        // widgets.
        tagName = tagNameText.getText();
        message = messageText.getText();
        super.okPressed();
    }

    public String getTagName() {
        return tagName;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @param parentShell the parent shell
     * @param defaultTagName the tag name initially shown
     */
    public TagDialog(Shell parentShell, String defaultTagName) {
        super(parentShell);
        // The default reaches tagNameText.setText, which SWT rejects when given null, so callers
        // must pass a string.
        tagName = defaultTagName;
    }
}
