/*
 * Opens the configuration of the versioned Modelio preferences. accept allows it for exactly one
 * element that has a repository connection while the engine is connected. actionPerformed builds a
 * PreferencesVersioner from the modeling session and the engine's core session, then runs its
 * configure step directly in the calling thread with no progress service.
 */
package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.engine.preferencesversion.PreferencesVersioner;

/**
 * Implementation of the command to edit the versioned Modelio preferences.
 *
 *
 */
public class EditVersionedModelioPreferences extends DefaultMdacContextualCommand {

    public EditVersionedModelioPreferences() {
        super();
    }

    /**
     * Command acceptable when 1 and only 1 element is selected, has a connection
     * and the engine is connected
     */
    public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
        if (selectedElements.size() == 1) {
            final SubversionEngine engine = ((SubversionMdac) mdac).getEngine();
            IModelElement selectedElement = (IModelElement) selectedElements.get(0);
    		// A null result means no connection was found for the selection, which refuses the
    		// command even on a connected engine.
    		IModelElement cnxElem = RepositoryConnection.findConnection(engine.getMdaSession().getModel().getUmlProject(), selectedElement);    		
            if (cnxElem != null && ((SubversionMdac)mdac).getEngine().isConnected())
                return true;
    	}
    	return false;
    }

    /**
     * Configure the versioned Modelio preferences...
     */
    public void actionPerformed(ObList<IElement> selectedElements, final IMdac mdac) {
        // Both sessions are read when the command runs, not when accept was evaluated.
        PreferencesVersioner v = new PreferencesVersioner(((SubversionMdac)mdac).getModelingSession(), ((SubversionMdac)mdac).getEngine().getCoreSession());
        v.configure();
    }

    public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
        return true;
    }

}
