/*
 * Resolves file paths against a root directory and caches SWT images loaded from them, keyed by
 * relative path. Each image is loaded once on first request and reused after that. dispose
 * releases every cached image and empties the cache.
 */
package com.garvato.subversion.impl.gui;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public class Resources {

    private File rootDirectory;

    private Map<String, Image> images = new HashMap<String, Image>();

    public Resources(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * Images handed out earlier are disposed here, so callers must not keep using them; a later
     * getImage loads a fresh one.
     */
    public void dispose() {
        for (Map.Entry<String, Image> entry : images.entrySet()) {
        	entry.getValue().dispose();
        }
        images.clear();
    }

    @Override
	protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    public File getFile(String relPath) {
        return new File(rootDirectory, relPath);
    }

    /**
     * A miss creates the image from the file under the root directory and caches it; a repeated
     * path returns the same instance.
     */
    public Image getImage(String relPath) {
        Image image = images.get(relPath);
        if (image == null) {
            image = new Image(null, getFile(relPath).getPath());
            images.put(relPath, image);
        }
        return image;
    }
}
