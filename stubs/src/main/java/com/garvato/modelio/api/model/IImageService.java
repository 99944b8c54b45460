// Stand-in for the host modeler: the icons the host draws for model elements.
package com.garvato.modelio.api.model;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import org.eclipse.swt.graphics.Image;

/**
 * Icons of metaclasses and elements. The images belong to the service: callers do not dispose
 * them.
 */
public interface IImageService {

	/** The icon of a metaclass (an api interface or an element class). */
	Image getMetaclassImage(Class<?> metaclass);

	/**
	 * The icon of an element, as the host shows it in its views.
	 *
	 * @param element the element
	 * @param module the module whose stereotype icons are preferred, or null for any
	 * @param useCmsDecoration whether the host adds the version-control state to the icon
	 */
	Image getStereotypedImage(IElement element, IMdac module, boolean useCmsDecoration);
}
