/*
 * Saves the editor of an external document through the document format registered for it; every
 * other kind of element is ignored. Beginning and ending a session do nothing.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IExternDocument;
import com.garvato.modelio.core.app.O;
import com.garvato.modelio.core.documents.DocumentFormat;
import com.garvato.subversion.api.ICodeReverser;
import com.garvato.subversion.api.ReverseFailedException;

public class RichNoteReverser implements ICodeReverser {

    @Override
    public void beginReverseSession() {
        return;
    }

    @Override
    public void reverseCode(final IElement cmsNode) throws ReverseFailedException {

        if (cmsNode instanceof IExternDocument) {
            try {

                final DocumentFormat f = O.getDefault().getDocumentFormatsRegistry()
                        .getFormat((IExternDocument) cmsNode);
                f.getEditorProvider().saveEditor(cmsNode);
            } catch (final Exception e) {
                // Any failure is wrapped, including a runtime one from the format lookup or the
                // save, so callers only deal with ReverseFailedException.
                throw new ReverseFailedException(e);
            }

        }

    }

    @Override
    public void endReverseSession() {
        return;

    }
}
