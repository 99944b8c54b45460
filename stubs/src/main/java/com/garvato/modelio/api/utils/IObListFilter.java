// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.utils;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

public interface IObListFilter {

	boolean select(IElement element);

}
