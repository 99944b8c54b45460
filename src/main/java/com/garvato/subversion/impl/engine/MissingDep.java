/*
 * Value holder for one missing dependency: the missing element's id, name and metaclass, plus the
 * element that needs it. The needing element's symbol and metaclass are read from it on each call.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.subversion.impl.utils.ModelUtils;

class MissingDep {

    private String id;

    private String name;

    private String metaclassName;

    private IElement needing;

    /**
     * The className argument is stored as the name and returned by getName.
     */
    public MissingDep(String id, String className, String metaclassName, IElement needing) {
        this.id = id;
        this.name = className;
        this.metaclassName = metaclassName;
        this.needing = needing;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getMetaclassName() {
        return this.metaclassName;
    }

    public String getNeedingSymbol() {
        return ModelUtils.getSymbol(needing);
    }

    public String getNeedingMetaclassName() {
        return needing.getMetaclassName();
    }

    /**
     * For example, metaclass Class, name Foo and id 42 give "Class Foo id=42".
     */
    @Override
    public String toString() {
        return metaclassName + " " + name + " id=" + id;
    }
}
