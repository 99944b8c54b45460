package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

import java.util.List;

/**
 * This type is composed of all the fields that must be detailed by the
 * configuration GUI to let the user make his decided.
 * 
 */
public interface IUpdateDetails {

	/**
     * @return The elements that have been modified or restored.
	 */
	List<IElement> getUpdatedElements();

    /**
     * @return The elements that have been added in CMS.
     */
    List<IElement> getCreatedElements();

    /**
	 * @return The elements that have been deleted.
	 */
	List<ObRef> getDeletedElements();

	/**
	 * @return The symbol service that can be used (understandable by the user)
	 *         to display model ObRefs elements.
	 */
	ISymbolService getSymbolService();

}
