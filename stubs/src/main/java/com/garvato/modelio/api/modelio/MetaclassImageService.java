// Stand-in for the host modeler: the host's element icons, plain.
package com.garvato.modelio.api.modelio;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.model.IImageService;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * One 16x16 square per metaclass name, filled with a colour computed from the name, on the default
 * display. An unknown metaclass (null) gets a grey square. The stereotype and version-control
 * decorations are not drawn.
 */
class MetaclassImageService implements IImageService {

	private static final int SIZE = 16;

	private final Map<String, Image> images = new HashMap<>();

	/** The display the cached images belong to. */
	private Display display;

	@Override
	public Image getMetaclassImage(Class<?> metaclass) {
		if (metaclass == null) {
			return getImage("");
		}
		String name = metaclass.getSimpleName();
		// An api interface IPackage and the metaclass name Package share one icon.
		if (metaclass.isInterface() && name.length() > 1 && name.charAt(0) == 'I'
				&& Character.isUpperCase(name.charAt(1))) {
			name = name.substring(1);
		}
		return getImage(name);
	}

	@Override
	public Image getStereotypedImage(IElement element, IMdac module, boolean useCmsDecoration) {
		return getImage(element == null ? "" : element.getMetaclassName());
	}

	private synchronized Image getImage(String metaclassName) {
		Display current = Display.getDefault();
		if (current != this.display) {
			// A new display (the previous one was disposed): the old images are gone with it.
			this.images.clear();
			this.display = current;
		}
		Image image = this.images.get(metaclassName);
		if (image == null) {
			int rgb = metaclassName.isEmpty() ? 0x808080 : (metaclassName.hashCode() & 0xFFFFFF);
			ImageData data = new ImageData(SIZE, SIZE, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					boolean border = x == 0 || y == 0 || x == SIZE - 1 || y == SIZE - 1;
					data.setPixel(x, y, border ? 0 : rgb);
				}
			}
			image = new Image(current, data);
			this.images.put(metaclassName, image);
		}
		return image;
	}
}
