/*
 * Collects the missing references reported during an import, then logs them and shows them
 * together in one confirmation dialog. displayReport returns true at once when nothing was
 * collected, and otherwise returns the user's answer.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.app.exml.IProblemReporter;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.gui.MessageDialogManager;

import java.util.ArrayList;
import java.util.List;

public class SubversionProblemReporter implements IProblemReporter {

    private static final String NL = System.getProperty("line.separator");

    private final List<MissingDep> missingDeps = new ArrayList<>();

    private LogService logger;

    public SubversionProblemReporter(final LogService logger) {
        this.logger = logger;
    }

    @Override
    public void reportMissingDep(final byte[] missingId, final byte[] missingName, final byte[] missingClass,
            final IElement needingElement) {

        // These byte arrays are decoded with the platform default charset.
        final String id = new String(missingId);
        final String className = new String(missingName);
        final String metaclassName = new String(missingClass);

        this.missingDeps.add(new MissingDep(id, className, metaclassName, needingElement));
    }

    @Override
    public boolean displayReport() {

        if (this.missingDeps.size() == 0) {
            return true;
        }

        final StringBuffer elementList = new StringBuffer();
        elementList.append("Elements referenced in the imported files are missing in the model.");
        elementList.append(NL);
        elementList.append("Do you want to continue the import ?");
        elementList.append(NL);
        elementList.append(NL);

        elementList.append("Missing elements :");
        elementList.append(NL);

        for (final MissingDep missingDep : this.missingDeps) {
            // Each line gives the missing element's name and metaclass, then the symbol and
            // metaclass of the element that needs it.
            final String s = String.format("- Missing '%s' %s needed by '%s' %s\n", missingDep.getName(),
                    missingDep.getMetaclassName(), missingDep.getNeedingSymbol(), missingDep.getNeedingMetaclassName(),
                    missingDep.toString());
            elementList.append(s);
        }
        // The list is cleared before the dialog opens, so each problem is shown once, and a later
        // call with no new reports returns true.
        this.missingDeps.clear();
        this.logger.warn(elementList.toString());
        return MessageDialogManager.openConfirm("Error during import", elementList.toString());

    }

}
