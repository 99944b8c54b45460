/*
 * Holds a metaclass name, an identifier and a display name for a model object, built from an
 * element or from raw strings. Identity is mc plus uuid, and the name is only used in toString.
 */
package com.garvato.subversion.impl.engine.driver;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

public class ObNamedRef {
    public String mc;
    public String uuid;
    public String name;

    public ObNamedRef(IElement element) {
        mc = element.getMetaclassName();
        uuid = element.getIdentifier();
        name = element.getName();

    }

    public ObNamedRef(String mc, String uid, String name) {
        this.mc = mc;
        this.uuid = uid;
        this.name = name;
    }

    public ObRef toObRef() {
        return new ObRef(mc, uuid);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        ObNamedRef other = (ObNamedRef) obj;

        // The name is ignored, so a renamed object still equals its older reference, and hashCode
        // uses the same two fields to stay consistent.
        if (mc.equals(other.mc) && uuid.equals(other.uuid))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        return mc.hashCode() ^ uuid.hashCode();
    }

    @Override
    public String toString() {
        return "{" + uuid + "} '" + name + "' " + mc;
    }
}
