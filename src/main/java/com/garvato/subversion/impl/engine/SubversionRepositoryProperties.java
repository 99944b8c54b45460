/*
 * Adapts a working copy's repository properties to IRepositoryProperties, turning driver
 * exceptions into SubversionException. The constructor lets any IOException from the underlying
 * properties object propagate.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.svn.impl.admin.SvnRepositoryProperties;
import com.garvato.subversion.api.IRepositoryProperties;
import com.garvato.subversion.api.SubversionException;

import java.io.File;
import java.io.IOException;

class SubversionRepositoryProperties implements IRepositoryProperties {

    private SvnRepositoryProperties props;

    public SubversionRepositoryProperties(final File workingCopy) throws IOException {
        this.props = new SvnRepositoryProperties(workingCopy);
    }

    @Override
    public String getStringProperty(final String key) throws SubversionException {
        try {
            return this.props.getStringProperty(key);
        } catch (final CmsDriverException e) {
            // The driver exception is kept as the cause, while callers only have to catch
            // SubversionException.
            throw new SubversionException(e);
        }
    }

    @Override
    public String getTextProperty(final String key) throws SubversionException {
        try {
            return this.props.getTextProperty(key);
        } catch (final CmsDriverException e) {
            throw new SubversionException(e);
        }
    }

}
