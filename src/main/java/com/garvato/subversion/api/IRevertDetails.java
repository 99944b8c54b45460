package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

import java.util.Map;
import java.util.Set;

/**
 * This type is composed of all the fields that must be detailed by the
 * configuration GUI to let the user make his decided.
 * 
 */
public interface IRevertDetails {

	/**
	 * @return The elements that have been deleted
	 */
	public abstract Set<IElement> getDeletedElements();

	/**
     * @return The elements that have been restored
     */
    public abstract Set<ObRef> getUndeletedElements();

	/**
     * @return The elements that have been modified or restored.
     */
    public abstract Set<IElement> getModifiedElements();

	/**
	 * @return The details of the moves
	 */
	public abstract Set<IElementMove> getMoves();

	/**
	 * @return The symbol service that can be used (understandable by the user)
	 *         to display model ObRefs elements.
	 */
	public abstract ISymbolService getSymbolService();

	/**
	 * Retrieves the errors that may have been performed.
	 * 
	 * @return a map associating an ObRef either to an element that couldn't be found or moved elements.
	 * If map is empty, there is no error. The given value will detail what have been issued.
	 */
	public Map<ObRef, String> getElementErrors();
	
	/**
	 * Counterpart of getElementErrors: a non-empty map means the revert had errors. Record each
	 * failure here, keyed by the ObRef of the element that couldn't be found or moved, with a
	 * message explaining what happened.
	 */
	public void addErrorOn(ObRef object, String message);

}
