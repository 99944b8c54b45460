/*
 * Manages the module's lifecycle within Modelio. On select, it turns on the two
 * update-confirmation parameters inside a transaction. On start, it logs a version banner, obtains
 * the modeler and feature licenses, and starts the engine on the project's repository connection.
 * On stop, it stops the engine and then frees the license; on unselect, it unmanages and deletes
 * the connection under a busy cursor and then stops the engine. The license manager field is the
 * one piece of state that getLicense, freeLicenseManager and finalize share, and getLog falls back
 * to a standard-error logger when Modelio provides no log service.
 */
package com.garvato.subversion.impl;

import com.garvato.modelio.api.log.ILogService;
import com.garvato.modelio.api.mdac.DefaultMdacSession;
import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.MdacException;
import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.modelio.Version;
import com.garvato.modelio.auth.LicenseChecker;
import com.garvato.modelio.auth.LicenseManager;
import com.garvato.modelio.core.app.O;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.NoRepositoryConnectionException;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.SubversionModuleParameters;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class SubversionSession extends DefaultMdacSession {
    /**
     * Same object as the inherited mdac field, but typed as SubversionMdac so the engine and
     * modeling session can be reached without a cast.
     */
    private SubversionMdac subversionModule;
    /**
     * Non-null only from a successful getLicense until freeLicenseManager runs; finalize treats a
     * non-null value as a session that was never stopped.
     */
    private LicenseManager licManager;

    /**
     * Creates a new session.
     *
     * @param mdac
     *            The mdac this session belongs to.
     */
    public SubversionSession(SubversionMdac mdac) {
        super(mdac);
        this.subversionModule = mdac;
    }

    @Override
    public boolean select() throws MdacException {
        SubversionModuleParameters params = new SubversionModuleParameters(
                this.mdac.getConfiguration());
        IModelingSession session = this.subversionModule.getModelingSession();
        // Both parameter writes happen between createTransaction and commit, so they are recorded
        // as part of the "Set parameters" transaction.
        ITransaction t = session.createTransaction("Set parameters");
        params.setConfirmModuleUpdate(true);
        params.setConfirmRamcUpdate(true);
        session.commit(t);

        return super.select();
    }

    @Override
    public boolean start() throws MdacException {
        getLog().info(
                this.subversionModule,
                new StringBuilder("Modelio/SVN Teamwork Manager ")
                        .append(this.mdac.getVersion().getMajorVersion())
                        .append(".")
                        .append(this.mdac.getVersion().getMinorVersion())
                        .append(".")
                        .append(this.mdac.getVersion().getBuildVersion())
                        .append(" - Copyright 2008-")
                        .append(Calendar.getInstance().get(Calendar.YEAR))
                        .append(" Garvato.").toString());

        // checks the license
        if (!getLicense()) {
            // Without a license, start returns false before the engine is started and before
            // super.start is called.
            return false;
        }

        // Initialize engine
        try {
            // Engine start failures are only logged, and start then goes on to super.start, so the
            // module still starts without a connection; a project with no repository connection
            // logs just the exception's localized message.
            RepositoryConnection cnx = getRepositoryConnection();
            this.subversionModule.getEngine().startEngine(cnx);
        } catch (IOException e) {
            getLog().error(this.subversionModule, e);
        } catch (NoRepositoryConnectionException e) {
            getLog().error(this.subversionModule, e.getLocalizedMessage());
        } catch (SubversionException e) {
            getLog().error(this.subversionModule, e);
        }

        return super.start();
    }

    /**
     * Builds the connection from the configured project space path and the project root of the
     * core modeling session. It is shared by start and the unselect runnable, which log or ignore,
     * respectively, the NoRepositoryConnectionException it propagates.
     */
    RepositoryConnection getRepositoryConnection() throws NoRepositoryConnectionException, IOException {
        com.garvato.modelio.core.IModelingSession coreSession = O.getDefault()
                .getModelingSession();
        IModelElement projectRoot = coreSession.getModel().getProject();
        return new RepositoryConnection(subversionModule.getConfiguration().getProjectSpacePath(), projectRoot);
    }

    /**
     * Registers this session with LicenseChecker.
     *
     * This method must be called from the UI thread.
     *
     * @return false if the modeler license is not valid or is not granted to
     *         the specified module name or if anything goes wrong.
     */
    private boolean getLicense() {

        // The modeler license is checked first; when it fails, no LicenseManager has been created
        // yet, so there is nothing to release.
        if (!LicenseChecker.isModelioLicenseValid()) {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    Messages.getString("Mdac.start.title", this.mdac.getName()),
                    Messages.getString("Mdac.start.NoModelerLic",
                            this.mdac.getName()));
            return false;
        }

        try {
            // If creation fails, licManager stays null, so freeLicenseManager and finalize later
            // skip the release.
            this.licManager = LicenseManager.getNewInstance();
        } catch (IOException e) {
            getLog().error(this.subversionModule, e);
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    Messages.getString("Mdac.start.title", this.mdac.getName()),
                    Messages.getString("Mdac.start.LicStartFailed",
                            e.getLocalizedMessage()));
            return false;
        }

        // request a feature license
        Version version = this.mdac.getVersion();
        // Requests the feature license with the module name, major version, minor version and 0;
        // any nonzero result is treated as a refusal.
        int r = LicenseChecker.getFeatureLicense(this.mdac.getName(),
                version.getMajorVersion(), version.getMinorVersion(), 0);

        if (r != 0) {
            // No valid license was found
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    Messages.getString("Mdac.start.title", this.mdac.getName()),
                    Messages.getString("Mdac.start.NoModuleLic",
                            this.mdac.getName()));
            // Do not close the modeler, but forbid the module to start.
            LicenseManager.release(this.licManager);
            // Cleared after release so that stop and finalize do not release the manager a second
            // time.
            this.licManager = null;
            return false;
        }
        return true;
    }

    @Override
    public void stop() throws MdacException {
        // The finally block frees the license and calls super.stop even when stopEngine throws;
        // the exception still propagates afterwards.
        try {
            // stops engine
            // free license
            // super.stop
            SubversionMdac fmdac = (SubversionMdac) this.mdac;
            fmdac.getEngine().stopEngine();
        } finally {
            freeLicenseManager();
            super.stop();
        }
    }

    private void freeLicenseManager() {
        // The null check makes this safe to call repeatedly; the feature license is freed by
        // module name before the manager itself is released.
        if (this.licManager != null) {
            LicenseChecker.freeLicense(this.mdac.getName());
            LicenseManager.release(this.licManager);
            this.licManager = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Cleanup runs only if the license is still held, meaning stop was never called; any
            // Throwable from it is logged as a warning so that super.finalize still runs.
            if (this.licManager != null) {
                getLog().warning(this.mdac,
                        this + " finalized without being stopped.");
                freeLicenseManager();
            }
        } catch (Throwable t) {
            getLog().warning(this.mdac, t);
        }
        super.finalize();
    }

    ILogService getLog() {
        // When Modelio has no log service, a new fallback logger is returned on each call: info
        // messages are dropped, and warnings and errors go to standard error.
        ILogService ret = Modelio.getInstance().getLogService();
        if (ret != null) {
            return ret;
        } else {
            return new ILogService() {

                @Override
                public void info(IMdac module, String msg) {
                }

                @Override
                public void warning(IMdac module, String msg) {
                    System.err.println(msg);
                }

                @Override
                public void error(IMdac module, String msg) {
                    System.err.println(msg);
                }

                public void info(IMdac module, Throwable t) {
                }

                @Override
                public void warning(IMdac module, Throwable t) {
                    t.printStackTrace();
                }

                @Override
                public void error(IMdac module, Throwable t) {
                    t.printStackTrace();
                }
            };
        }
    }

    @Override
    public void unselect() throws MdacException {
        SubversionMdac fmdac = (SubversionMdac) this.mdac;
        System.err.println("Deleting Subversion module");

        // Unmanage current connection if any
        unmanageConnection();

        fmdac.getEngine().stopEngine();
        super.unselect();
    }

    private void unmanageConnection() {
        final SubversionMdac fmdac = (SubversionMdac) this.mdac;
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {

                try {
                    // Unmanages the connection and then deletes it. A
                    // NoRepositoryConnectionException means there is nothing to unmanage and is
                    // ignored, while an IOException is logged and shown to the user.
                    RepositoryConnection cnx = getRepositoryConnection();
                    fmdac.getEngine().cmsUnmanageConnection(cnx, monitor);
                    // Delete connection
                    SubversionEngine.cmsDeleteConnection(cnx);
                } catch (NoRepositoryConnectionException e1) {
                    // No connection to unmanage
                } catch (IOException e1) {
                    getLog().error(fmdac, e1);
                    MessageDialogManager
                            .openError(Messages.getString("Error"),
                                    SubversionUtils.getLocalizedMessage(e1));
                }
            }
        };
        IProgressService service = PlatformUI.getWorkbench()
                .getProgressService();
        try {
            // busyCursorWhile blocks the calling thread while the runnable runs, and the
            // completion line is printed only if it returns normally. For an
            // InvocationTargetException, the dialog shows the wrapped cause.
            service.busyCursorWhile(runnable);
            System.err.println("Deleting Subversion module done.");
        } catch (InvocationTargetException e) {
            getLog().error(this.mdac, e);
            MessageDialogManager.openError(Messages.getString("Error"), e
                    .getCause().toString());
        } catch (InterruptedException e) {
            getLog().error(this.mdac, e);
        }
    }

    /**
     * Installs the module components.
     *
     * @param objingPath
     *            the absolute path of the Modelio collab object folder.
     * @param mdaplugsPath
     *            the absolute path of the module mdaplugs folder.
     * @return true on success, false otherwise
     * @throws MdacException
     */
    public static boolean install(String objingPath, String mdaplugsPath)
            throws MdacException {
        // Delegates directly to the inherited static install of DefaultMdacSession.
        return DefaultMdacSession.install(objingPath, mdaplugsPath);
    }

    /**
     * Upgrades the module data.
     *
     * @param oldVersion
     *            the previously installed version
     * @param oldParameters
     *            a map of old module parameters: parameter unique name ->
     *            string representation of the previous value.
     * @throws MdacException
     *             if anything goes wrong.
     */
    @Override
    public void upgrade(Version oldVersion, Map<String, String> oldParameters)
            throws MdacException {
        // Module-specific upgrade steps are not performed; all parameter migration is left to the
        // base class.
        super.upgrade(oldVersion, oldParameters);
    }

}
