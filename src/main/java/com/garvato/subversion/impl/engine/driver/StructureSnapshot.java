/*
 * Caches CmsNodeStruct objects parsed from EXML files, keyed by ObRef, on top of an ICmsDriver.
 * Lookups by file and by ref share one map, so a node is parsed at most once per key while the
 * snapshot lives. After dispose, getRoot and both getNode methods throw IllegalStateException,
 * although the cache itself is not cleared.
 */
package com.garvato.subversion.impl.engine.driver;

import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.app.exml.ExmlFileHelper;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.ICmsDriver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class StructureSnapshot {

    private boolean isValid = true;
    /**
     * Never evicted; only nodes whose file was found are stored, so a missing file is checked
     * again on each call.
     */
    private HashMap<ObRef, CmsNodeStruct> cache =
            new HashMap<ObRef, CmsNodeStruct>();
    private ICmsDriver driver;

    public ObRef getRoot() throws CmsDriverException {
        if (!isValid) {
            throw new IllegalStateException("The snapshot is disposed.");
        }
        return driver.getRoot();
    }

    public void dispose() {
        isValid = false;
    }

    public StructureSnapshot(ICmsDriver driver) {
        this.driver = driver;
    }

    public CmsNodeStruct getNode(File f) throws IOException {
        if (!isValid) {
            throw new IllegalStateException("The snapshot is disposed.");
        }

        ObRef ref = ExmlFileHelper.getObRef(f);

        // The cache is consulted before the file system, so a cached node is returned even if its
        // file has since gone.
        CmsNodeStruct ret = cache.get(ref);
        if (ret != null) {
            return ret;
        } else if (f.isFile()) {
            ret = new CmsNodeStruct(f);
            cache.put(ref, ret);
            return ret;
        } else {
            return null;
        }
    }

    public CmsNodeStruct getNode(ObRef ref) throws IOException {
        if (!isValid) {
            throw new IllegalStateException("The snapshot is disposed.");
        }

        CmsNodeStruct ret = cache.get(ref);
        if (ret != null) {
            return ret;
        } else {
            // The driver maps the ref to its file; if that path is not a regular file, the result
            // is null and nothing is cached.
            File f = driver.getExmlFile(ref);
            if (f.isFile()) {
                ret = new CmsNodeStruct(f);
                cache.put(ref, ret);
                return ret;
            } else {
                return null;
            }
        }
    }
}
