/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garvato.subversion.impl.engine.migration;

class LocksSynchronizer {
}
