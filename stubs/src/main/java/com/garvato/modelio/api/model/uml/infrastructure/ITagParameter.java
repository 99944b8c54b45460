// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

public interface ITagParameter extends IElement {

	String getValue();

	void setValue(String value);

}
