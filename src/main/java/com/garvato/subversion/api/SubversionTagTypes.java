package com.garvato.subversion.api;

/**
 * Holder for the module's tag type constants.
 */
public interface SubversionTagTypes {
}
