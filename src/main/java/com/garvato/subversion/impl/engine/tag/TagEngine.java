/*
 * Runs the tag creation flow on the UI thread: it opens the tag dialog, filled in with the
 * connection's repository, and asks the driver to create the tag. If the driver fails, an error is
 * shown and the dialog opens again with the values already entered. This repeats until a tag is
 * created or the user cancels.
 */
package com.garvato.subversion.impl.engine.tag;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.gui.MessageDialogManager;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * UI management of tag action.
 */
public class TagEngine {

    private SubversionEngine engine;

    /**
     * Taken from the engine once at construction and used for every tag this instance creates.
     */
    private ICmsDriver driver;

    /**
     * Constructor.
     * @param engine
     *            Subversion engine
     */
    public TagEngine(SubversionEngine engine) {
        this.engine = engine;
        this.engine.getMdaSession();

        driver = engine.getDriver();
    }

    /**
     * Execute engine.
     * @param selectedElements
     *            selected elements
     * @param aMonitor
     *            A progress monitor on the ongoing action.
     */
    public void execute(Collection<IElement> selectedElements, IProgressMonitor aMonitor) {
        Display display = Display.getDefault();

        // syncExec runs the dialog on the UI thread and blocks the calling thread until the whole
        // flow has ended.
        display.syncExec(new Runnable() {

            @Override
            public void run() {
                Shell parentShell = MessageDialogManager.getTopShell();
                TagDialog dialog = new TagDialog(parentShell, engine.getConnection().getRepository());

                // Each pass reopens the same dialog; Cancel or closing the window ends the loop
                // with no tag created.
                while (dialog.open() == Window.OK) {
                    try {
                        driver.createTag(dialog.getTagName(), dialog.getMessage());
                        MessageDialogManager.openInformation(Messages.getString("Tag.Dialog.Title"), //$NON-NLS-1$
                                Messages.getString("Tag.TagCreated", dialog.getTagName())); //$NON-NLS-1$
                        // Success ends the loop; without this break the dialog would open again
                        // after the confirmation.
                        break;
                    } catch (CmsDriverException e) {
                        // Only CmsDriverException is caught here, after which the loop shows the
                        // dialog again.
                        MessageDialogManager.openError(Messages.getString("Error"), e.getLocalizedMessage()); //$NON-NLS-1$
                    }
                }

            }
        });
    }
}
