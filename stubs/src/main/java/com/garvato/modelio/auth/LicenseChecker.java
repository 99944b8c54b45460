// Stand-in for the host modeler: the host's licence checks, against a licence server that refuses.
package com.garvato.modelio.auth;

/**
 * Licence checks. The stand-in's licence server grants nothing: the modeler licence is not valid
 * and every feature request is refused.
 */
public class LicenseChecker {

	/** The licence server's answer to a refused feature request. */
	private static final int REFUSED = 1;

	private LicenseChecker() {
	}

	/** @return whether the host holds a valid licence: never */
	public static boolean isModelioLicenseValid() {
		return false;
	}

	/**
	 * Requests the licence of a feature.
	 *
	 * @return 0 when granted, another value when refused: always refused
	 */
	public static int getFeatureLicense(String feature, int majorVersion, int minorVersion, int buildVersion) {
		return REFUSED;
	}

	/** Gives back a feature licence; none is ever granted. */
	public static void freeLicense(String feature) {
	}
}
