/*
 * Asks the engine for the status of the first selected element, taken as the project root. accept
 * always returns false, so the command is refused for every selection, while isActiveFor always
 * returns true.
 */
package com.garvato.subversion.impl.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.commands.DefaultMdacContextualCommand;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.subversion.impl.SubversionMdac;

public class Status extends DefaultMdacContextualCommand {

    @Override
    public void actionPerformed(final ObList<IElement> selectedElements, final IMdac mdac) {
        // get(0) needs a non-empty selection, and any further elements are ignored.
        IElement projectRoot = selectedElements.get(0);
        ((SubversionMdac) mdac).getEngine().status(projectRoot);

    }

    @Override
    public boolean accept(final ObList<IElement> selectedElements, final IMdac mdac) {
        return false;
    }

    @Override
    public boolean isActiveFor(final ObList<IElement> selectedElements, final IMdac mdac) {
        return true;
    }

}
