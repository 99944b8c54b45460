// Stand-in for the host modeler: a connection to the licence server.
package com.garvato.modelio.auth;

import java.io.IOException;

/**
 * A connection to the licence server, opened for feature requests and released afterwards.
 */
public class LicenseManager {

	private LicenseManager() {
	}

	/** Opens a connection to the licence server. */
	public static LicenseManager getNewInstance() throws IOException {
		return new LicenseManager();
	}

	/** Closes a connection opened by getNewInstance. */
	public static void release(LicenseManager manager) {
	}
}
