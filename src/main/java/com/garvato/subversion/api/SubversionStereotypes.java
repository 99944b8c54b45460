package com.garvato.subversion.api;

/**
 * Holder for the module's stereotype constants.
 */
public interface SubversionStereotypes {
}
