/*
 * Shows a dialog with the outcome of a lock-breaking run, acting as the IBreakLockReporter that
 * collects the result for each element before the dialog is built. The report* methods fill an
 * ordered set of successes and an ordered map of failures with their messages. When the content
 * area is created, refreshTree turns both collections into a two-branch tree. Each row whose
 * element the modeling session can still find is linked to that element, so selecting the row
 * navigates to it. The reports must arrive before the content area is built, because the tree is
 * filled only once.
 */
package com.garvato.subversion.impl.gui;

import com.garvato.modelio.api.model.IImageService;
import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.IBreakLockReporter;
import com.garvato.subversion.impl.utils.ObRefComparatorBySymbol;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class BreakLockReportDialog extends ModelioDialog implements IBreakLockReporter {

    private Tree tree = null;

    private IModelingSession mdaSession;

    private ISymbolService symbolService;

    /**
     * Elements whose lock was broken, in the order given by the symbol-based comparator; a ref
     * that compares equal to one already present is not added again.
     */
    private Set<ObRef> success;

    // key = failed element, value = error message
    private Map<ObRef, String> failures;

    public BreakLockReportDialog(Shell parentShell, IModelingSession mdaSession, ISymbolService symbolService) {
        super(parentShell);
        this.mdaSession = mdaSession;
        // Both collections use a comparator built on the symbol service, so TreeSet and TreeMap
        // treat two refs as the same entry whenever that comparator returns 0, not by equals.
        success = new TreeSet<>(new ObRefComparatorBySymbol(symbolService));
        failures = new TreeMap<>(new ObRefComparatorBySymbol(symbolService));
        this.symbolService = symbolService;
    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    public Control createContentArea(Composite parent) {

        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);

        // Details group
        Group group = new Group(area, SWT.SHADOW_ETCHED_IN);
        group.setLayout(new GridLayout(1, true));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(gd);
        group.setText(Messages.getString("BreakLock.Result.Details"));

        tree = new Tree(group, SWT.SINGLE | SWT.V_SCROLL);

        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        tree.setLayoutData(gd);

        // This is the only call to refreshTree, so any report made after this point is stored but
        // never shown in the tree.
        refreshTree();

        getShell().setText(Messages.getString("BreakLock.Result.Title"));
        setTitle(Messages.getString("BreakLock.Result.Title"));
        setMessage(Messages.getString("BreakLock.Result.Description"));

        return area;
    }

    @Override
    public void init() {
    }

    private void refreshTree() {
        IImageService bitmapService = Modelio.getInstance().getImageService();
        tree.clearAll(true);

        // The success branch is always added, even when no success was reported, in which case it
        // has no children.
        TreeItem successGroup = new TreeItem(tree, SWT.NONE);
        successGroup.setText(Messages.getString("BreakLock.Result.SuccessTitle"));
        for (ObRef ref : success) {
            // The ref is resolved in the live session; a null result means the element cannot be
            // found there, so the row falls back to the ref's own name.
            IElement element = mdaSession.findElementById(ref.mc, ref.uuid);
            if (element == null) {
                TreeItem item = new TreeItem(successGroup, SWT.NONE);
                // Unresolved rows get no image and no data, so selecting them does nothing in the
                // listener below.
                item.setText(symbolService.getFullName(ref));
            } else {
                TreeItem item = new TreeItem(successGroup, SWT.NONE);
                Image image = bitmapService.getStereotypedImage(element, null, true);
                item.setText(symbolService.getFullName(element));
                item.setImage(image);
                // Attaching the element is what lets the selection listener navigate to it.
                item.setData(element);
            }
        }

        TreeItem failureGroup = new TreeItem(tree, SWT.NONE);
        failureGroup.setText(Messages.getString("BreakLock.Result.FailuresTitle"));
        for (Map.Entry<ObRef, String> entry : failures.entrySet()) {
            ObRef ref = entry.getKey();
            IElement element = mdaSession.findElementById(ref.mc, ref.uuid);
            if (element == null) {
                TreeItem item = new TreeItem(failureGroup, SWT.NONE);
                // The label is the name, a colon, then the stored message; a ref reported through
                // reportFailure has an empty message, so it shows as "Name:".
                item.setText(symbolService.getFullName(ref) + ":" + entry.getValue());
            } else {
                TreeItem item = new TreeItem(failureGroup, SWT.NONE);
                Image image = bitmapService.getStereotypedImage(element, null, true);
                item.setText(symbolService.getFullName(element) + ":" + entry.getValue());
                item.setImage(image);
                item.setData(element);
            }
        }

        // A single click on any row, group headers included, reaches this listener; the header
        // rows carry no data, so only element rows trigger navigation.
        tree.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent event) {

                TreeItem item = (TreeItem) event.item;
                IElement elem = (IElement) item.getData();
                // A null check keeps group headers and unresolved elements from being passed to
                // the navigation service.
                if (elem != null) {
                    Modelio.getInstance().getNavigationService().fireNavigate(elem);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    @Override
    public void reportError(ObRef ref, CmsDriverException e) {
        // Putting a ref that is already present replaces its earlier message, so only the last
        // error for an element is kept.
        failures.put(ref, e.getLocalizedMessage());
    }

    @Override
    public void reportFailure(ObRef ref) {
        // An empty string is stored rather than null, so the text concatenation in refreshTree
        // always has a value to append.
        failures.put(ref, "");
    }

    @Override
    public void reportSuccess(ObRef ref) {
        // A success is recorded apart from failures; nothing here removes the ref from the failure
        // map if it was also reported there.
        success.add(ref);
    }
}
