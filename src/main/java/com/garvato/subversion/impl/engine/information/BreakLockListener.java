/*
 * Callback the information dialog uses to pass on the element references whose locks should be
 * broken.
 */
package com.garvato.subversion.impl.engine.information;

import com.garvato.modelio.api.utils.ObRef;

import java.util.ArrayList;

interface BreakLockListener {

    public void breakLock(ArrayList<ObRef> refs);
}
