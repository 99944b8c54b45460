// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.utils;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.Objects;

/**
 * A reference to an element by metaclass name and identifier. Equal when both are equal.
 */
public class ObRef {

	public String mc;

	public String uuid;

	public ObRef(String mc, String uuid) {
		this.mc = mc;
		this.uuid = uuid;
	}

	public ObRef(IElement element) {
		this(element.getMetaclassName(), element.getIdentifier());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObRef)) {
			return false;
		}
		ObRef other = (ObRef) obj;
		return Objects.equals(this.mc, other.mc) && Objects.equals(this.uuid, other.uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.mc, this.uuid);
	}

	@Override
	public String toString() {
		return this.mc + "{" + this.uuid + "}";
	}

}
