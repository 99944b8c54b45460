/*
 * Shows the result of an update as a tree of imported, created and deleted elements, in a dialog
 * that does not block its caller. The constructor captures the update details and merges created
 * and updated elements into one imported list; createContentArea builds the tree, and refreshTree
 * fills it from that state. Each group appears only when its collection is non-empty, a marker row
 * appears when nothing was imported, and selecting a row that holds a valid element navigates to
 * it.
 */
package com.garvato.subversion.impl.pem;

import com.garvato.modelio.api.model.IImageService;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.model.MetaModelExpert;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.gui.Resources;
import com.garvato.subversion.impl.utils.SorterByName;

import java.util.ArrayList;
import java.util.Collection;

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

public class PostUpdateDialog extends ModelioDialog {
    private ISymbolService symbolService;
    private Tree tree;
    private Resources resources;
    /**
     * Created elements followed by updated ones, unsorted, so every created element is listed both
     * here and in the created group.
     */
    private Collection<IElement> imported;
    private IUpdateDetails details;

    /**
     * Only resources is checked explicitly; details is dereferenced at once for its symbol
     * service, so it must be non-null.
     */
    public PostUpdateDialog(Shell parentShell, Resources resources, IUpdateDetails details) {
        super(parentShell);
        if (resources == null)
            throw new IllegalArgumentException("'resources' parameter must not be null");
        this.details = details;
        this.symbolService = details.getSymbolService();
        this.resources = resources;
        imported = new ArrayList<IElement>();
        imported.addAll(details.getCreatedElements());
        imported.addAll(details.getUpdatedElements());
        // With blocking off, open() returns without waiting for the dialog to close.
        setBlockOnOpen(false);

    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        // Close is the only button; it uses the OK id and is the default, so it goes through
        // okPressed.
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

        tree = new Tree(group, SWT.SINGLE | SWT.V_SCROLL);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        tree.setLayoutData(gd);
        // Runs after the tree exists and before the titles are set; the dialog's whole content
        // comes from this one fill.
        refreshTree();
        getShell().setText(Messages.getString("PostUpdateDialog.Title"));
        setTitle(Messages.getString("PostUpdateDialog.Title"));
        setMessage(Messages.getString("PostUpdateDialog.Description"));
        return area;
    }

    private void refreshTree() {
        IImageService imageService = Modelio.getInstance().getImageService();
        Image dotimage = resources.getImage("icons/dot16.png");
        tree.clearAll(true);
        if (!imported.isEmpty()) {
            TreeItem groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("PostUpdateDialog.ImportedElements"));
            groupItem.setImage(dotimage);
            for (IElement element : new SorterByName(symbolService).getSortedByName(imported)) {
                // An invalid element is named through an ObRef built from it and shows only its
                // metaclass image; it gets no item data, so selecting it does not navigate.
                if (!element.isValid()) {
                    TreeItem item = new TreeItem(groupItem, SWT.NONE);
                    item.setText(symbolService.getFullName(new ObRef(element)));
                    item.setImage(Modelio.getInstance().getImageService().getMetaclassImage(element.getClass()));
                } else {
                    // A valid element gets its stereotyped icon and is stored as item data for the
                    // selection listener.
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
                    item.setImage(Modelio.getInstance().getImageService().getMetaclassImage(element.getClass()));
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
        // icon comes from getMetaclassImage and can be null.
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
        // Shown as a top-level row rather than a group, after the deleted group, when there were
        // neither created nor updated elements.
        if (imported.size() == 0) {
            TreeItem item = new TreeItem(tree, SWT.NONE);
            item.setText(Messages.getString("PostUpdateDialog.NothingImported"));
            item.setImage(dotimage);
        }
        // Group headers, invalid elements and deleted rows hold no data, so only rows for valid
        // elements trigger navigation.
        tree.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                TreeItem item = (TreeItem) event.item;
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

    @SuppressWarnings("unused")
    private String getUpdatedContent() {
        StringBuilder content = new StringBuilder();

        if (!imported.isEmpty()) {
            for (IElement ref : imported) {
                content.append(" - ");
                content.append(symbolService.getFullName(ref));
                content.append("\n");
            }
            content.append("\n");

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
     * An IllegalArgumentException, raised for a metaclass name with no known class or by the image
     * service, yields a null image, which leaves the row without an icon.
     */
    private Image getMetaclassImage(ObRef ref) {
        try {
            Class<?> obclass = MetaModelExpert.getMetaclass(ref.mc);
            return Modelio.getInstance().getImageService().getMetaclassImage(obclass);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
