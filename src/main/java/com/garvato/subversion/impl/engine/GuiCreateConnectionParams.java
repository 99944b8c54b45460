/*
 * Supplies the parameters for creating a repository connection, with the model root, repository
 * URL, user and password stored as given, and answers the connection's confirmation questions by
 * opening message dialogs through MessageDialogManager. Each accept method returns true only when
 * the user picks the first button (index 0), the confirming one. Any other result, including the
 * Cancel button at index 1, gives false.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.subversion.api.ICreateConnectionParameters;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.gui.MessageDialogManager;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;

public class GuiCreateConnectionParams implements ICreateConnectionParameters {

    private IModelElement root;

    private String repositoryURL;

    private String user;

    private String passwd;

    public GuiCreateConnectionParams(final IModelElement root, final String repositoryURL, final String user,
            final String passwd) {
        this.repositoryURL = repositoryURL;
        this.root = root;
        this.user = user;
        this.passwd = passwd;
    }

    @Override
    public IModelElement getRoot() {
        return this.root;
    }

    @Override
    public String getRepositoryURL() {
        return this.repositoryURL;
    }

    @Override
    public String getUser() {
        return this.user;
    }

    @Override
    public String getPassword() {
        return this.passwd;
    }

    /**
     * Asks whether the existing working-copy directory may be deleted. MessageDialog.CANCEL is 1,
     * so the Cancel button is preselected and a hasty confirmation keeps the directory.
     */
    @Override
    public boolean acceptCleanWorkingCopy(final File workingCopy) {
        if (MessageDialogManager
                .open(Messages.getString("Connection.DirectoryAlreadyExistTitle"), //$NON-NLS-1$
                        Messages.getString("Connection.DirectoryAlreadyExist", workingCopy.getPath()), //$NON-NLS-1$
                        MessageDialog.WARNING,
                        new String[] { Messages.getString("Connection.ConfirmDeleteDir"), //$NON-NLS-1$
                                Messages.getString("Connection.Cancel") }, MessageDialog.CANCEL) == 0) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * Asks to confirm creating the repository for the root's name. MessageDialog.OK is 0, so here
     * the confirm button is the default.
     */
    @Override
    public boolean acceptRepositoryInitialization() {
        if (MessageDialogManager
                .open(Messages.getString("Connection.ConfirmCreationTitle"), //$NON-NLS-1$
                        Messages.getString("Connection.ConfirmCreation", getRoot().getName()), MessageDialog.QUESTION, //$NON-NLS-1$
                        new String[] { Messages.getString("Connection.ConfirmCreationButton"), //$NON-NLS-1$
                                Messages.getString("Connection.Cancel") }, MessageDialog.OK) == 0) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    @Override
    public boolean acceptInitialImport(final String repositoryRootName) {
        int l_imageType = MessageDialog.QUESTION;
        int l_default = MessageDialog.OK;

        // A name mismatch switches to a warning icon with Cancel as default. For example,
        // importing repository root 'A' into model root 'B' warns and defaults to Cancel, while
        // 'B' into 'B' asks a question that defaults to the import button. repositoryRootName must
        // not be null, as equals is called on it.
        if (!repositoryRootName.equals(getRoot().getName())) {
            l_imageType = MessageDialog.WARNING;
            l_default = MessageDialog.CANCEL;
        }
        if (MessageDialogManager.open(Messages.getString("Connection.ConfirmImportTitle"), //$NON-NLS-1$
                Messages.getString("Connection.ConfirmImport", //$NON-NLS-1$
                        repositoryRootName, getRoot().getName()), l_imageType,
                new String[] { Messages.getString("Connection.ConfirmImportButton"), // $NON-NLS-1$
                        Messages.getString("Connection.Cancel") }, l_default) == 0) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

}
