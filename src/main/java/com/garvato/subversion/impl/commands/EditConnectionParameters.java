package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.engine.connectionedit.ConnectionEditor;

/**
 * Implementation of the command to edit an existing repository connection.
 * 
 * 
 */
public class EditConnectionParameters extends DefaultMdacContextualCommand {

	public EditConnectionParameters() {
		super();
	}

	/**
	 * Command acceptable when 1 and only 1 element is selected and has a connection
	 */
	public boolean accept(ObList<IElement> selectedElements, IMdac mdac) {
		// Exactly one element must be selected.
		if (selectedElements.size() == 1) {
			final SubversionEngine engine = ((SubversionMdac) mdac).getEngine();
			IModelElement selectedElement = (IModelElement) selectedElements.get(0);
			// The editor starts from the engine's connection, which only a connected engine has.
			IModelElement cnxElem = RepositoryConnection.findConnection(engine.getMdaSession().getModel().getUmlProject(), selectedElement);
			if (cnxElem != null && engine.isConnected())
				return true;
		}
		return false;
	}

	/**
	 * Edit the connection parameters...
	 */
	public void actionPerformed(ObList<IElement> selectedElements, final IMdac mdac) {
		// The editor works from the engine alone; the selected element is not passed to it.
		final SubversionEngine engine = ((SubversionMdac) mdac).getEngine();
		final ConnectionEditor editor = new ConnectionEditor(engine);
		editor.execute();
	}

	/**
	 * Visibility is left entirely to accept.
	 */
	public boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac) {
		return true;
	}
}
