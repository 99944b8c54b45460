/*
 * Builds a fresh preferences model from the two sessions and shows it in a dialog under the active
 * shell. The model is passed to applyParams only when the dialog returns OK. The model must be set
 * on the dialog before open, because the dialog's init throws when no model is set.
 */
package com.garvato.subversion.impl.engine.preferencesversion;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.subversion.impl.engine.SubversionEngine;

import org.eclipse.swt.widgets.Display;

/**
 * This class lets the user choose which module parameters are versioned.
 */
@Deprecated
public class PreferencesVersioner {

    SubversionEngine engine;

    IModelingSession mdaSession;
    private com.garvato.modelio.core.IModelingSession coreSession;

    public PreferencesVersioner(IModelingSession mdaSession, com.garvato.modelio.core.IModelingSession coreSession) {
        this.coreSession = coreSession;
        this.mdaSession = mdaSession;
    }

    /**
     * Opens the preferences dialog and applies the parameters when confirmed.
     */
    public void configure() {
        // Display.getActiveShell returns null when no shell of this display has focus, and the
        // dialog is then created without a parent.
        PrefsDialog dlg = new PrefsDialog(Display.getDefault().getActiveShell());

        PrefModel model = new PrefModel(mdaSession, coreSession);

        dlg.setModel(model);

        if (dlg.open() == org.eclipse.jface.dialogs.IDialogConstants.OK_ID) {
            applyParams(model);
        }
    }

    private void applyParams(PrefModel model) {
    }

}
