/*
 * Shows the outcome of a lock request, which also carries an update result, as a tree of grouped
 * element lists, and can copy the same report to the clipboard as plain text. The constructor
 * captures the lock result and its update details, and merges created and updated elements into
 * one imported list. createContentArea builds the tree and fills it through refreshTree, which
 * reads that captured state. A group appears only when its source collection or map is non-empty,
 * and a row that holds a valid element navigates to it when selected. The copy button rebuilds the
 * text from the same state through getUpdatedContent on each press, with its sections in a
 * different order from the tree.
 */
package com.garvato.subversion.impl.pem;

import com.garvato.modelio.api.model.IImageService;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.model.MetaModelExpert;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.gui.Resources;
import com.garvato.subversion.impl.utils.SorterByName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The dialog does not block its caller, and its tree is filled from state captured in the
 * constructor.
 */
public class PostGetLockDialog extends ModelioDialog {
    private ISymbolService symbolService;
    private Tree tree;
    private Resources resources;
    /**
     * Created elements followed by updated ones, in that order and unsorted, so every created
     * element also shows up here as well as in its own created group.
     */
    private Collection<IElement> imported;
    /**
     * Update part of the lock result: the source of the created, updated and deleted elements, and
     * of the symbol service that names and sorts every entry.
     */
    private IUpdateDetails details;
    /**
     * Source of the lock failures, the locked elements and the locked unresolved references shown
     * in the tree and in the copied text.
     */
    private IGetLockDetails lockResult;

    /**
     * Only resources is checked explicitly, but lockResult and its update result are dereferenced
     * at once, so both must be non-null.
     */
    public PostGetLockDialog(Shell parentShell, Resources resources, IGetLockDetails lockResult) {
        super(parentShell);
        if (resources == null)
            throw new IllegalArgumentException("'resources' parameter must not be null");
        this.lockResult = lockResult;
        this.details = lockResult.getUpdateResult();

        this.symbolService = details.getSymbolService();
        this.resources = resources;
        // Built once here so that refreshTree and getUpdatedContent can both test it for emptiness
        // and iterate it without merging the lists again.
        imported = new ArrayList<IElement>();
        imported.addAll(details.getCreatedElements());
        imported.addAll(details.getUpdatedElements());
        // With blocking off, open() returns without waiting for the dialog to close, so the caller
        // carries on while the report stays on screen.
        setBlockOnOpen(false);

    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        // Each press of the copy button runs copyToClipboard, which rebuilds the text, so the
        // clipboard always gets the full report rather than a cached copy.
        Button copyButton = createButton(parent, IDialogConstants.DETAILS_ID, Messages.getString("PostUpdateDialog.CopyToClipboard"), false); //$NON-NLS-1$
        copyButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
        copyButton.setToolTipText(Messages.getString("PostUpdateDialog.CopyToClipboardTooltip")); //$NON-NLS-1$
        copyButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                copyToClipboard();
            }
        });
        // Close is the default button and uses the OK id, so it goes through okPressed.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    public Control createContentArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);

        Group group = new Group(area, SWT.SHADOW_ETCHED_IN);
        group.setLayout(new GridLayout(1, true));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(gd);
        group.setText(Messages.getString("PostUpdateDialog.Details"));

        // Single selection means each selection event names one item, which the listener added in
        // refreshTree reads.
        tree = new Tree(group, SWT.SINGLE | SWT.V_SCROLL);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        tree.setLayoutData(gd);
        // refreshTree takes its red color from the shell's display, so it can only run once the
        // shell exists, as it does here.
        refreshTree();
        getShell().setText(Messages.getString("PostUpdateDialog.Title"));
        setTitle(Messages.getString("PostUpdateDialog.Title"));
        setMessage(Messages.getString("PostUpdateDialog.Description"));
        return area;
    }

    private void refreshTree() {
        // Icons and color are fetched once and shared by every row; the dot icon also stands in
        // wherever a metaclass cannot be resolved.
        IImageService imageService = Modelio.getInstance().getImageService();
        Image dotimage = resources.getImage("icons/dot16.png");
        Image warnImage = resources.getImage("icons/warning16.png");
        Color darkRedColor = getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_RED);
        tree.clearAll(true);

        Map<IElement, String> lockFailures = lockResult.getLockFailures();
        Map<ObRef, String> unresolvedLockFailures = lockResult.getUnresolvedLockFailures();
        // Failures on resolved elements and on unresolved references share one red group with a
        // warning icon, shown when either map has entries. Resolved failures come first, and each
        // part is sorted by name.
        if (!lockFailures.isEmpty() || !unresolvedLockFailures.isEmpty()) {
            TreeItem groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("PostGetLockDialog.NotLockedElements"));
            groupItem.setImage(warnImage);
            groupItem.setForeground(darkRedColor);
            for (IElement element : new SorterByName(symbolService).getSortedByName(lockFailures.keySet())) {
                // An invalid element is named through an ObRef built from it and shows only its
                // metaclass image; it gets no item data, so selecting it does not navigate.
                if (!element.isValid()) {
                    TreeItem item = new TreeItem(groupItem, SWT.NONE);
                    item.setText(symbolService.getFullName(new ObRef(element)) + ": " + lockFailures.get(element));
                    item.setImage(imageService.getMetaclassImage(element.getClass()));
                    item.setForeground(darkRedColor);
                } else {
                    // A valid element gets its stereotyped icon and is stored as item data, which
                    // the selection listener uses to navigate to it.
                    TreeItem item = new TreeItem(groupItem, SWT.NONE);
                    Image image = imageService.getStereotypedImage(element, null, false);
                    item.setText(symbolService.getFullName(element) + ": " + lockFailures.get(element));
                    item.setImage(image);
                    item.setData(element);
                    item.setForeground(darkRedColor);
                }
            }
            for (ObRef ref : new SorterByName(symbolService).getSortedRefsByName(unresolvedLockFailures.keySet())) {
                // Null when ref.mc names no known metaclass, in which case the row falls back to
                // the dot icon.
                Class<? extends IElement> cls = getMetaclass(ref);
                TreeItem item = new TreeItem(groupItem, SWT.NONE);
                // Row text is the full name, the metaclass name and the reason, so a reference
                // with full name A, metaclass Class and reason "held" reads "A Class: held".
                item.setText(symbolService.getFullName(ref) + " " + ref.mc + ": " + unresolvedLockFailures.get(ref));
                item.setImage((cls == null) ? dotimage : imageService.getMetaclassImage(cls));
                item.setForeground(darkRedColor);
            }
            groupItem.setExpanded(true);
        }
        // References that were locked but could not be resolved. They are drawn in red like
        // failures, but under a dot icon, and this group is not expanded.
        Map<ObRef, String> lockedUnresolvedRefs = lockResult.getLockedUnresolvedReferences();
        if (!lockedUnresolvedRefs.isEmpty()) {
            TreeItem groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("PostGetLockDialog.LockedUnresolvedReferences"));
            groupItem.setImage(dotimage);
            for (ObRef ref : new SorterByName(symbolService).getSortedRefsByName(lockedUnresolvedRefs.keySet())) {
                Class<? extends IElement> cls = getMetaclass(ref);
                TreeItem item = new TreeItem(groupItem, SWT.NONE);
                item.setText(symbolService.getFullName(ref) + " " + ref.mc + ": " + lockedUnresolvedRefs.get(ref));
                item.setImage((cls == null) ? dotimage : imageService.getMetaclassImage(cls));
                item.setForeground(darkRedColor);
            }
        }
        // Created plus updated elements, sorted by name for display; rows follow the same valid
        // and invalid rule as the failures, but in the default color and with no reason.
        if (!imported.isEmpty()) {
            TreeItem groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("PostUpdateDialog.ImportedElements"));
            groupItem.setImage(dotimage);
            for (IElement element : new SorterByName(symbolService).getSortedByName(imported)) {
                if (!element.isValid()) {
                    TreeItem item = new TreeItem(groupItem, SWT.NONE);
                    item.setText(symbolService.getFullName(new ObRef(element)));
                    item.setImage(imageService.getMetaclassImage(element.getClass()));
                } else {
                    TreeItem item = new TreeItem(groupItem, SWT.NONE);
                    Image image = imageService.getStereotypedImage(element, null, false);
                    item.setText(symbolService.getFullName(element));
                    item.setImage(image);
                    item.setData(element);
                }
            }

            groupItem.setExpanded(true);
        }

        // Created elements are listed again in their own group, even though the imported group
        // already contains them.
        if (!details.getCreatedElements().isEmpty()) {
            TreeItem groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("PostUpdateDialog.CreatedElements"));
            groupItem.setImage(dotimage);
            for (IElement element : new SorterByName(symbolService).getSortedByName(details.getCreatedElements())) {
                if (!element.isValid()) {
                    TreeItem item = new TreeItem(groupItem, SWT.NONE);
                    item.setText(symbolService.getFullName(new ObRef(element)));
                    item.setImage(imageService.getMetaclassImage(element.getClass()));
                } else {
                    TreeItem item = new TreeItem(groupItem, SWT.NONE);
                    Image image = imageService.getStereotypedImage(element, null, false);
                    item.setText(symbolService.getFullName(element));
                    item.setImage(image);
                    item.setData(element);
                }
            }

            groupItem.setExpanded(true);
        }
        // Deleted entries are references only, so they carry no data and never navigate; their
        // icon comes from the metaclass name and can be null.
        if (!details.getDeletedElements().isEmpty()) {
            TreeItem groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("PostUpdateDialog.DeletedElements"));
            groupItem.setImage(dotimage);
            for (ObRef ref : new SorterByName(symbolService).getSortedRefsByName(details.getDeletedElements())) {
                TreeItem item = new TreeItem(groupItem, SWT.NONE);
                item.setText(symbolService.getFullName(ref));
                item.setImage(getMetaclassImage(ref));
            }
            groupItem.setExpanded(true);
        }
        // Shown as a top-level row rather than a group, placed after the deleted group when there
        // were neither created nor updated elements.
        if (imported.size() == 0) {
            TreeItem item = new TreeItem(tree, SWT.NONE);
            item.setText(Messages.getString("PostUpdateDialog.NothingImported"));
            item.setImage(dotimage);
        }
        // Successfully locked elements come last in the tree, whereas the copied text puts them
        // before the unresolved references and the failures.
        if (!lockResult.getLockedElements().isEmpty()) {
            TreeItem groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("PostGetLockDialog.LockedElements"));
            groupItem.setImage(dotimage);
            for (IElement element : new SorterByName(symbolService).getSortedByName(lockResult.getLockedElements())) {
                if (!element.isValid()) {
                    TreeItem item = new TreeItem(groupItem, SWT.NONE);
                    item.setText(symbolService.getFullName(new ObRef(element)));
                    item.setImage(imageService.getMetaclassImage(element.getClass()));
                } else {
                    TreeItem item = new TreeItem(groupItem, SWT.NONE);
                    Image image = imageService.getStereotypedImage(element, null, false);
                    item.setText(symbolService.getFullName(element));
                    item.setImage(image);
                    item.setData(element);
                }
            }

            groupItem.setExpanded(true);
        }
        // Group headers, invalid elements and reference rows hold no data, so only rows for valid
        // elements trigger navigation.
        tree.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                TreeItem item = (TreeItem) event.item;
                // The cast holds because the only data ever stored on items is an IElement.
                IElement elem = (IElement) item.getData();
                if (elem != null) {
                    Modelio.getInstance().getNavigationService().fireNavigate(elem);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

    }

    /**
     * Maps the metaclass name in the reference to a class, turning the IllegalArgumentException
     * raised for an unknown name into null.
     */
    private Class<? extends IElement> getMetaclass(ObRef ref) {
        try {
            return MetaModelExpert.getMetaclass(ref.mc);
        } catch (IllegalArgumentException e) {

        }
        return null;
    }

    /**
     * Each non-empty section is a header line, one " - name" line per entry and a blank line, and
     * reason-bearing entries add " : reason". The order is imported, created, deleted, locked,
     * locked unresolved, then not locked. With one updated element A and one failed element B with
     * reason "held", the text is the imported header, " - A", a blank line, the not-locked header,
     * then " - B : held".
     */
    private String getUpdatedContent() {
        StringBuilder content = new StringBuilder();


        if (!imported.isEmpty()) {
            content.append(Messages.getString("PostUpdateDialog.Imported.header"));
            content.append("\n");

            // Imported lines keep list order, created then updated, unlike the sections below,
            // which are sorted by name.
            for (IElement ref : imported) {
                content.append(" - ");
                content.append(symbolService.getFullName(ref));
                content.append("\n");
            }
            content.append("\n");

        } else {
            // When nothing was imported, the section is still present as the single
            // nothing-imported line followed by a blank line.
            content.append(Messages.getString("PostUpdateDialog.NothingImported"));
            content.append("\n");
            content.append("\n");
        }

        if (!details.getCreatedElements().isEmpty()) {
            content.append(Messages.getString("PostUpdateDialog.CreatedElements"));
            content.append("\n");
            for (IElement element : new SorterByName(symbolService).getSortedByName(details.getCreatedElements())) {
                content.append(" - ");
                content.append(symbolService.getFullName(new ObRef(element)));
                content.append("\n");
            }
            content.append("\n");
        }
        if (!details.getDeletedElements().isEmpty()) {
            content.append(Messages.getString("PostUpdateDialog.DeletedElements"));
            content.append("\n");
            for (ObRef ref : new SorterByName(symbolService).getSortedRefsByName(details.getDeletedElements())) {
                content.append(" - ");
                content.append(symbolService.getFullName(ref));
                content.append("\n");
            }
            content.append("\n");
        }
        if (!lockResult.getLockedElements().isEmpty()) {
            content.append(Messages.getString("PostGetLockDialog.LockedElements"));
            content.append("\n");
            for (IElement element : new SorterByName(symbolService).getSortedByName(lockResult.getLockedElements())) {
                content.append(" - ");
                content.append(symbolService.getFullName(new ObRef(element)));
                content.append("\n");
            }
            content.append("\n");
        }
        Map<ObRef, String> lockedUnresolvedRefs = lockResult.getLockedUnresolvedReferences();
        if (!lockedUnresolvedRefs.isEmpty()) {
            content.append(Messages.getString("PostGetLockDialog.LockedUnresolvedReferences"));
            content.append("\n");
            for (ObRef ref : new SorterByName(symbolService).getSortedRefsByName(lockedUnresolvedRefs.keySet())) {
                content.append(" - ");
                content.append(symbolService.getFullName(ref));
                content.append(" : ");
                content.append(lockedUnresolvedRefs.get(ref));
                content.append("\n");
            }
            content.append("\n");
        }

        Map<IElement, String> lockFailures = lockResult.getLockFailures();
        Map<ObRef, String> lockRefFailures = lockResult.getUnresolvedLockFailures();
        // This last section gets no trailing blank line, so the text ends with the final reason
        // line.
        if (!lockFailures.isEmpty() || !lockRefFailures.isEmpty()) {
            content.append(Messages.getString("PostGetLockDialog.NotLockedElements"));
            content.append("\n");
            for (IElement element : new SorterByName(symbolService).getSortedByName(lockFailures.keySet())) {
                content.append(" - ");
                content.append(symbolService.getFullName(new ObRef(element)));
                content.append(" : ");
                content.append(lockFailures.get(element));
                content.append("\n");
            }
            for (ObRef ref : new SorterByName(symbolService).getSortedRefsByName(lockRefFailures.keySet())) {
                content.append(" - ");
                content.append(symbolService.getFullName(ref));
                content.append(" : ");
                content.append(lockRefFailures.get(ref));
                content.append("\n");
            }

        }
        return content.toString();
    }

    @Override
    public void init() {
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }

    /**
     * Icon for a deleted reference: an unknown metaclass name gives a null class from
     * getMetaclass, and an IllegalArgumentException from the image service gives a null image.
     */
    private Image getMetaclassImage(ObRef ref) {
        try {
            Class<?> obclass = getMetaclass(ref);
            return Modelio.getInstance().getImageService().getMetaclassImage(obclass);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The clipboard holds a native resource, so it is disposed as soon as the contents are set,
     * even when setting them fails.
     */
    void copyToClipboard() {
        Clipboard cb = new Clipboard(getShell().getDisplay());
        try {
            TextTransfer transfer = TextTransfer.getInstance();
            // The report is offered as plain text only, built afresh for this copy.
            cb.setContents(new Object[] { getUpdatedContent() }, new Transfer[] { transfer });
        } finally {
            cb.dispose();
        }

    }

}
