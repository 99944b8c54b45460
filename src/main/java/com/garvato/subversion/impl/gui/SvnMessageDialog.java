package com.garvato.subversion.impl.gui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog of the module. {@link #open()} answers the index of the pressed button, and the
 * static openConfirm, openError, openInformation, openQuestion and openWarning come from
 * {@link MessageDialog}; {@link #openModelessInformation(Shell, String, String)} is added.
 */
public class SvnMessageDialog extends MessageDialog {

    /**
     * Constructor.
     * 
     * @param parentShell the parent shell
     * @param dialogTitle the title, or null
     * @param dialogTitleImage the title image, or null
     * @param dialogMessage the message
     * @param dialogImageType one of the MessageDialog kinds (NONE, ERROR, INFORMATION, QUESTION, WARNING, CONFIRM)
     * @param dialogButtonLabels the button labels
     * @param defaultIndex the index of the default button
     */
    public SvnMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
            int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
    }

    /**
     * Shows an information dialog that does not block the other windows and returns at once,
     * without waiting for the dialog to be closed.
     * 
     * @param parent the parent shell
     * @param title the title
     * @param message the message
     */
    public static void openModelessInformation(Shell parent, String title, String message) {
        SvnMessageDialog dialog = new SvnMessageDialog(parent, title, null, message, INFORMATION,
                new String[] { IDialogConstants.OK_LABEL }, 0);
        dialog.setShellStyle((dialog.getShellStyle() & ~SWT.APPLICATION_MODAL) | SWT.MODELESS);
        dialog.setBlockOnOpen(false);
        dialog.open();
    }

}
