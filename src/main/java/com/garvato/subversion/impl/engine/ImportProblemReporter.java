/*
 * Collects the missing dependencies reported during an EXML import and lets the user decide
 * whether to go on. reportMissingDep turns each report into a text line kept in a sorted set, so
 * duplicates collapse and lines stay in alphabetical order. displayReport then shows the lines
 * gathered so far in an ImportProblemReporterDialog and returns the user's choice.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.core.app.exml.IProblemReporter;
import com.garvato.subversion.impl.LogService;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

class ImportProblemReporter implements IProblemReporter {

    /**
     * Written by the runnable on the UI thread and read after syncExec returns.
     */
    private boolean res = true;

    private SortedSet<String> missingDeps = new TreeSet<String>();

    protected LogService log;

    // ----------------------------------------
    // IProblemReporter

    /*
     * Records a missing dependency detected during the import.
     */
    @Override
    public void reportMissingDep(byte[] missingId, byte[] missingName, byte[] missingClass, IElement needingElement) {

        // Elements that are not model elements have no name, so this placeholder is shown instead.
        String needingName = "<no name>";
        if (needingElement instanceof IModelElement)
            needingName = ((IModelElement) needingElement).getName();

        // The byte arrays are decoded with the platform default charset.
        String s = "Missing '" + new String(missingName) + "' " + new String(missingClass) + " needed by '" + needingName
                + "' " + needingElement.getMetaclassName();
        missingDeps.add(s);
    }

    // ----------------------------------------
    // ----------------------------------------
    // Constructor

    public ImportProblemReporter(LogService log) {
        this.log = log;
    }

    public boolean displayReport() {
        if (missingDeps.isEmpty())
            return true;

        // syncExec blocks until the runnable ends. waitForClose pumps events until the
        // non-blocking dialog is closed, so res holds the outcome on return, and only OK means
        // continue.
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                Shell shell = Display.getDefault().getActiveShell();
                ImportProblemReporterDialog dialog = new ImportProblemReporterDialog(shell, log);

                dialog.addMissingDeps(missingDeps);
                dialog.waitForClose();
                res = dialog.getReturnCode() == IDialogConstants.OK_ID;
            }
        });

        return res;
    }

}
