/*
 * Reads and writes two confirmation flags in the module configuration, storing them as the strings
 * "true" and "false".
 */
package com.garvato.subversion.impl.utils;

import com.garvato.modelio.api.module.IMdacConfiguration;

public class SubversionModuleParameters {
	private static final String CONFIRM_RAMC_UPDATE = "confirmRamcUpdate";
	private static final String CONFIRM_MODULE_UPDATE = "confirmModuleUpdate";
    private IMdacConfiguration subversionConf;

    public SubversionModuleParameters(IMdacConfiguration configuration) {
        subversionConf = configuration;
    }

    public boolean doesConfirmRamcUpdate() {
        // parseBoolean is true only for "true", ignoring case, so a missing or other value reads
        // as false.
        return Boolean.parseBoolean(subversionConf.getParameterValue(CONFIRM_RAMC_UPDATE));
    }

    public void setConfirmRamcUpdate(boolean value) {
        subversionConf.setParameterValue(CONFIRM_RAMC_UPDATE, String.valueOf(value));
    }

    public boolean doesConfirmModuleUpdate() {
        return Boolean.parseBoolean(subversionConf.getParameterValue(CONFIRM_MODULE_UPDATE));
    }

    public void setConfirmModuleUpdate(boolean value) {
        subversionConf.setParameterValue(CONFIRM_MODULE_UPDATE, String.valueOf(value));
    }
}
