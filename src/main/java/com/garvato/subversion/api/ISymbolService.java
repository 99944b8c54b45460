package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

/**
 * Requêteur de symbols pour un modèle. Ces symboles peuvent prendre une
 * forme différente selon le contexte de la requête.
 * 
 *
 */
public interface ISymbolService {

	/**
	 * Compute the short symbol for the element. For most element, it is the name.
	 * For links, it is : source_name (role) --> [stereotype] (role) target_name
	 * @param element the element
	 * @return The computed symbol
	 */
	String getName(IElement element);

	/**
     * Compute the full symbol for the element. For most element, it is its path,
     * For links, it is : source_path --> [stereotype] target_path
     * @param element the element
     * @return The computed full symbol
     */
	String getFullName(IElement element);

	/**
	 * Compute the short symbol for a {@link ObRef}. For most elements, it is its name. 
	 * @param ref the reference
	 * @return The computed symbol
	 */
	String getName (ObRef ref);

	/**
	 * Compute the full symbol for a {@link ObRef}. For most elements, it is its path.
	 * @param ref the reference
	 * @return The computed symbol
	 */
	String getFullName (ObRef ref);
}
