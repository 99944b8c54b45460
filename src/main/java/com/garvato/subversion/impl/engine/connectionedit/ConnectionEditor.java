/*
 * Lets the user edit the repository connection and applies the change. execute reopens the
 * configuration dialog until an attempt succeeds or the user cancels, running a ConnectionChanger
 * through the workbench progress service for each confirmed dialog. The changer stops the engine
 * and saves the new connection in a model transaction. It then switches, relocates or simply
 * restarts on the new connection, checks the repository root and resynchronizes state when the
 * login changed. Its success flag tells execute whether to stop; after a failed attempt,
 * cancelling saves the old connection again and restarts the engine on it.
 */
package com.garvato.subversion.impl.engine.connectionedit;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.InvalidTransactionException;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.subversion.api.ConfigurationUpdateNeededException;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.SubversionModuleUpdatedException;
import com.garvato.subversion.api.TransactionStillOpenException;
import com.garvato.subversion.api.UpdateConfigFailedException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.ImportFailedException;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.engine.driver.StructureSnapshot;
import com.garvato.subversion.impl.gui.ConnectionConfigurationDialog;
import com.garvato.subversion.impl.gui.ConnectionConfigurationDialog.RepositoryChange;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.TransactionChecker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Edit connection parameters
 *
 */
public class ConnectionEditor {
    SubversionEngine engine;
    IModelingSession mdaSession;
    
    public ConnectionEditor(SubversionEngine engine) {
        super();
        this.engine = engine;
        mdaSession = engine.getMdaSession();
    }

    public void execute() {
        // Starts true so cancelling the first dialog returns without touching the saved
        // configuration; after a failed attempt it is false and cancelling runs the restore
        // branch.
        boolean success = true;
        RepositoryConnection oldCnx = engine.getConnection();
        Shell shell = Display.getDefault().getActiveShell();
        final ConnectionConfigurationDialog dlg = 
                new ConnectionConfigurationDialog(shell, oldCnx, engine.getProjectSpacePath());

        // Loop until success or cancel
        while (true) {
            int res = dlg.open();
            if (res != Dialog.OK) {
                // After a failed attempt the new connection is already saved in the project
                // configuration and the engine may be stopped. Cancelling therefore saves the old
                // one again and starts the engine on it.
                if (success) {
                    return;
                } else {
                    // restore the old configuration with a transaction
                    ITransaction t = null;
                    try {
                        // t is cleared after commit, so the finally block rolls back only when
                        // save or commit fails before that point.
                        t = mdaSession.createTransaction("Save configuration");
                        oldCnx.save();
                        mdaSession.commit(t);
                        t = null;
                        // A failure to restart is logged and shown, but the method still returns
                        // and the loop ends.
                        engine.startEngine(oldCnx);
                    } catch (IOException e) {
                        engine.getLogger().error(e.toString());
                        MessageDialogManager.openError(Messages.getString("Error"),
                                e.getLocalizedMessage());
                    } catch (SubversionException e) {
                        engine.getLogger().error(e.toString());
                        MessageDialogManager.openError(Messages.getString("Error"),
                                e.getLocalizedMessage());
                    } catch (InvalidTransactionException e) {
                        t = null;
                        MessageDialogManager.openError(Messages.getString("Error"),
                                e.getLocalizedMessage());
                        return;
                    } finally {
                        if (t != null) {
                            mdaSession.rollback(t);
                        }
                    }
                    return;
                }
            }
            // We have a new connection.  Now try to use it
            IProgressService service = 
                PlatformUI.getWorkbench().getProgressService();
            try {
                ConnectionChanger connectionChanger = new ConnectionChanger(oldCnx, dlg.getConnection(), 
                        dlg.getRepositoryChange());
                // With fork and cancelable both false, the changer runs in the UI thread and the
                // user cannot cancel it.
                service.run(false, false, connectionChanger);
                // A failed change leaves success false and loops back to reopen the dialog, so the
                // next cancel restores the old connection.
                success = connectionChanger.isSuccessful();
                if (success) {
                    return;
                }
            } catch (InvocationTargetException e) {
                engine.getLogger().error(e.toString());
                MessageDialogManager.openError(Messages.getString("Error"),
                        e.getLocalizedMessage());
            } catch (InterruptedException e) {
                engine.getLogger().error(e.toString());
            }
        }
    }

    /**
     * Delete a File or a directory
     * 
     * @param dir
     * @throws IOException 
     */
    private static void deleteFile(File dir) throws IOException {
        // Deletes children depth-first before the directory itself; a path that does not exist is
        // ignored, and an entry that exists but cannot be deleted raises an IOException.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteFile(new File(dir, children[i]));
            }
        }

        // The directory is now empty so delete it
        if (dir.exists() && ! dir.delete()) {
            throw new IOException("Cannot delete '" + dir.getPath() + "'");
        }
    }

    // *********************************************************************
    private class ConnectionChanger implements IRunnableWithProgress {
        /**
         * Reset at the start of each run and set true only after every step has succeeded; execute
         * reads it through isSuccessful.
         */
        private boolean res = false;
        private RepositoryConnection oldCnx;
        private RepositoryConnection newCnx;
        private RepositoryChange urlChange;

        
        public ConnectionChanger(RepositoryConnection oldCnx,
                RepositoryConnection newCnx, RepositoryChange urlChange) {
            super();
            this.oldCnx = oldCnx;
            this.newCnx = newCnx;
            this.urlChange = urlChange;
        }

        /**
         * Each checked failure is caught inside run, where it is logged or shown or both, and res
         * stays false, so execute decides on the retry from the flag alone.
         */
        @Override
        public void run(IProgressMonitor imonitor)
                throws InvocationTargetException, InterruptedException {
            res = false;
            // The 100 units are split into 50 for switching or relocating and 50 for
            // resynchronization; when neither switch nor relocate applies, setWorkRemaining(50)
            // drops the first half.
            SubMonitor monitor = SubMonitor.convert(imonitor, Messages.getString("ConnectionEditor.Monitor"), 100);
            ITransaction t = null;
            try {
                // Refuses to go on while the core session has an open transaction, before the
                // engine is stopped.
                if (TransactionChecker.isActiveTransaction(engine.getCoreSession())) {
                    throw new TransactionStillOpenException();
                }
                // The engine is stopped before the new connection is saved, and each branch below
                // starts it again.
                engine.stopEngine();
                t = mdaSession.createTransaction("Save configuration");
                newCnx.save();  // Save current connection in project configuration
                mdaSession.commit(t);
                t = null;
                // Computed from the two connections before any restart; a changed login triggers
                // the resynchronization at the end.
                boolean loginChanged = !oldCnx.getLogin().equals(newCnx.getLogin());
                IModelElement root = newCnx.getRoot();
                // must we relocate the repository
                if (urlChange == RepositoryChange.SWITCH) {
                    engine.startEngine(oldCnx);
                    engine.switchRepository(monitor.newChild(50), newCnx);
                    testConnection(root);
                } else 
                if (urlChange == RepositoryChange.RELOCATE) {
                    engine.startEngine(oldCnx);
                    engine.relocateRepository(monitor.newChild(50), newCnx);
                    testConnection(root);
                } else {
                    engine.startEngine(newCnx);
                    monitor.setWorkRemaining(50);
                }
                if (loginChanged) {
                    imonitor.setTaskName(Messages.getString("ConnectionEditor.SynchronizingState", root.getName()));
                    // Only the connection root is resynchronized; for example a login change with
                    // no URL change runs startEngine on newCnx, then synchronizeStateFrom with the
                    // second 50 units.
                    engine.synchronizeStateFrom(Collections.singleton(root), monitor.newChild(50));
                }
                res = true;
            } catch (IOException e) {
                engine.getLogger().error(e);
                MessageDialogManager.openError(Messages.getString("ConnectionEditor.FailedTitle"), 
                        e.getLocalizedMessage());
            } catch (InvalidTransactionException e) {
                // No dialog is shown; clearing t prevents a rollback, and res stays false.
                t = null;
            } catch (IllegalStateException e) {
                engine.getLogger().error(e);
                MessageDialogManager.openError(Messages.getString("ConnectionEditor.FailedTitle"), 
                        e.getLocalizedMessage());
            } catch (SubversionException e) {
                engine.getLogger().error(e);
                MessageDialogManager.openError(Messages.getString("ConnectionEditor.FailedTitle"), 
                        e.getLocalizedMessage());
                
            } catch (CmsDriverException e) {
                engine.getLogger().error(e);
                MessageDialogManager.openError(Messages.getString("ConnectionEditor.FailedTitle"), 
                        e.getLocalizedMessage());
            } catch (ImportFailedException e) {
                engine.getLogger().error(e);
                MessageDialogManager.openError(Messages.getString("Error"),
                        e.getLocalizedMessage());
            } catch (ConfigurationUpdateNeededException e) {
                // Only logged at info level; res stays false, so execute reopens the dialog.
                engine.getLogger().info(e.toString());
            } catch (UpdateConfigFailedException e) {
                engine.getLogger().error(e);
                MessageDialogManager.openWarning(Messages
                        .getString("UpdateConf.ConfigError"),
                        e.getLocalizedMessage());
            } catch (SubversionModuleUpdatedException e) {
                engine.getLogger().info(e.toString());
                MessageDialogManager.openInformation((Messages
                        .getString("UpdateConf.ConfigError")),
                        (Messages
                                .getString("UpdateConf.SubversionUpdated")));
            } catch (TransactionStillOpenException e) { //must show compact error
                engine.getLogger().error(e);
                MessageDialogManager.openError(Messages
                        .getString("Error.TransactionStillOpenException.title"),
                        Messages.getString("Error.TransactionStillOpenException.detail"));
            } finally {
                if (t != null) {
                    mdaSession.rollback(t);
                }
            }
        }
               
        /**
         * Open the repository to check that it contains the expected version root
         * @param root the cms root expected
         */
        private void testConnection(IModelElement root) throws CmsDriverException,
                SubversionException, IOException {
            // Compares ObRefs: a missing repository root and a root that differs from newCnx's
            // root each raise a SubversionException naming the roots, which run shows and which
            // leaves res false.
            StructureSnapshot structureSnapshot = engine.getStructureSnapshot();
            ObRef reposRoot = structureSnapshot.getRoot();
            if (reposRoot == null) {
                throw new SubversionException(Messages.getString("ConnectionEditor.RootNotFound", root.getName(), newCnx.getRoot().getMetaclassName()));                
            }
            if (! reposRoot.equals(new ObRef(newCnx.getRoot()))) {
                throw new SubversionException(Messages.getString("ConnectionEditor.RepositoriesDifferent", structureSnapshot.getNode(reposRoot).getName(), reposRoot.mc, root.getName(), root.getMetaclassName()));
            }
        }
        
        public boolean isSuccessful() {
            return res;
        }

    }

}
