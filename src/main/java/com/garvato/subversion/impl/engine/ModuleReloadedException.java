package com.garvato.subversion.impl.engine;

import com.garvato.subversion.i18n.Messages;

/**
 * This exception has to be raised when an operation can't be completed because
 * Subversion has been reloaded between two UI actions.
 */
public class ModuleReloadedException extends Exception {

	private static final long serialVersionUID = 1L;

	@Override
	public String getMessage() {
		// The text comes from the message bundle, so no message is passed to the constructor.
		return Messages.getString("UpdateConf.SubversionUpdated");
	}
}
