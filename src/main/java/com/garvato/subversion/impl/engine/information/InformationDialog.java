/*
 * Shows, in a non-blocking dialog, a tree that groups the elements of an InformationDetail by
 * lock, version and change state, and lets the user break locks held by others. The constructor
 * prepares two group icons scaled to the model's element icon size. createContentArea builds the
 * tree and calls refreshTree, which adds one top-level item per category with child items made by
 * the setupItem overloads. A context menu on the "locked by other" group sends the selected
 * elements to the BreakLockListener, and selecting an item that carries an element navigates to it
 * in the model.
 */
package com.garvato.subversion.impl.engine.information;

import com.garvato.modelio.api.model.IImageService;
import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.ICmsLock;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.gui.Resources;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

class InformationDialog extends ModelioDialog {

    private Text commitContentText;

    /**
     * Only read here; every group in the tree is built from its collections.
     */
    private InformationDetail detail;

    private ISymbolService symbolService;
    /**
     * Package-visible so the inner menu listener can read the current selection and shell.
     */
    Tree tree;
    private IModelingSession modelingSession;
    /**
     * Group icons made by buildGoodImage; they are disposed when the dialog's shell is disposed.
     */
    private Image okImage;
    private Image warningImage;
    /**
     * Receives the references chosen through the break-lock menu item.
     */
    BreakLockListener breakLockListener;

    public InformationDialog(Shell parentShell, IModelingSession modelingSession, 
            InformationDetail detail, ISymbolService symbolService, Resources resources,
            BreakLockListener breakLockListener) {
        super(parentShell);
        this.detail = detail;
        this.symbolService = symbolService;
        this.modelingSession = modelingSession ;
        
        this.breakLockListener = breakLockListener ;
        // modelingSession has to be assigned above this line, because buildGoodImage reads the
        // model root from it.
        this.okImage = buildGoodImage(parentShell.getDisplay(), resources.getImage("icons/dot16.png"));
        this.warningImage = buildGoodImage(parentShell.getDisplay(), resources.getImage("icons/warning.png"));
        // open() then returns at once instead of running its own event loop, so the UI-thread call
        // that opens the dialog does not wait for it to close.
        setBlockOnOpen(false);
    }

    /**
     * Returns a new image the size of the model root's stereotyped icon, with src drawn at the
     * top-left corner and scaled to that height while keeping its aspect ratio; the caller owns
     * the result and must dispose it.
     */
    private Image buildGoodImage(Display  display, Image src) {
        IImageService bitmapService = Modelio.getInstance().getImageService();
        Image dummyImage = bitmapService.getStereotypedImage(modelingSession.getModel().getRoot(), null, true);
        Rectangle goodRect = dummyImage.getBounds();
        Rectangle srcRect = src.getBounds();
        Image ret = new Image(display, goodRect.width, goodRect.height);
        // Same height: src is drawn unscaled, so a wider source is cut off at the right edge and a
        // narrower one leaves the rest of the canvas as created.
        if (srcRect.height==goodRect.height) {
            GC gc = new GC(ret);
            gc.drawImage(src, 0, 0);
            gc.dispose();
        } else {
            GC gc = new GC(ret);
            // Width is scaled by target height over source height with integer division; for
            // example, a 24x32 source on a 16-high target gives dw = 24*16/32 = 12.
            int dw = srcRect.width * goodRect.height / srcRect.height ;
            gc.drawImage(src, 0, 0, srcRect.width, srcRect.height, 0, 0, dw, goodRect.height);
            gc.dispose();
        }
        return ret;
    }
    
    @Override
    protected void finalize() throws Throwable {
        this.okImage.dispose();
        super.finalize();
    }

    /**
     * Only a Close button is offered, and it carries the OK id.
     */
    public void addButtonsInButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.garvato.modelio.api.ui.ModelioDialog#createContentArea(org.eclipse.swt.widgets.Composite)
     */
    public Control createContentArea(Composite parent) {
        // Builds a single-column area holding a titled group with the tree, fills the tree, then
        // sets the shell title, dialog title and message.
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);

        Group group = new Group(area, SWT.SHADOW_ETCHED_IN);
        group.setLayout(new GridLayout(1, true));
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        group.setLayoutData(gd);
        group.setText(Messages.getString("Information.Dialog.Details")); //$NON-NLS-1$

        // SWT.MULTI lets several locked elements be sent in one break-lock request.
        tree = new Tree(group, SWT.MULTI | SWT.V_SCROLL);
        gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        tree.setLayoutData(gd);

        // Must come after the tree is created, since refreshTree adds items and listeners to it.
        refreshTree();

        // The images built in the constructor are released with the dialog.
        getShell().addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                okImage.dispose();
                warningImage.dispose();
            }
        });

        getShell().setText(Messages.getString("Information.Dialog.Title")); //$NON-NLS-1$
        setTitle(Messages.getString("Information.Dialog.Title")); //$NON-NLS-1$
        setMessage(Messages.getString("Information.Dialog.Description")); //$NON-NLS-1$

        return area;
    }

    /**
     * Context-menu handler tied to the "locked by other" group item; it offers the break-lock
     * action only when the selection is made of that group's children.
     */
    class BreakLockMenulistener implements MenuDetectListener {

        private TreeItem group;

        BreakLockMenulistener(TreeItem group) {
            this.group=group;
        }

        public void menuDetected(MenuDetectEvent event) {
            TreeItem treeItems[] = tree.getSelection();
            // Only offer the menu when every selected item belongs to the "locked by other" group
            for (TreeItem t : treeItems) {
                // The group item itself has no parent item, so selecting it also suppresses the
                // menu; an empty selection passes this check, and the action then sends an empty
                // list.
                if (t.getParentItem()!=group) {
                        return ;
                }
            }
            
            // A popup is created on each request and pumps events itself until it is hidden; the
            // item's handler runs inside that loop, and the menu is disposed afterwards.
            Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
            Display display = tree.getShell().getDisplay();
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(Messages.getString("Information.Dialog.BreakLockMenu")); //$NON-NLS-1$
            item.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    // Uses the selection captured when the menu was requested, not the selection
                    // at click time.
                    breakLock(treeItems);
                }
            });
            menu.setLocation(event.x, event.y);
            menu.setVisible(true);
            while (!menu.isDisposed() && menu.isVisible()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
            menu.dispose();
        }

        /**
         * Turns each item's data into an ObRef, using it as stored or wrapping an IElement, and
         * hands the list to the listener in selection order.
         */
        void breakLock(TreeItem[] treeItems) {
            ArrayList<ObRef> refs = new ArrayList<>() ;
            for (TreeItem t : treeItems) {
                ObRef ref;
                if (t.getData() instanceof ObRef) {
                    ref = (ObRef) t.getData();
                } else {
                    ref = new ObRef((IElement) t.getData());
                }
                if (ref!=null) {
                    refs.add(ref);
                }
            }
            breakLockListener.breakLock(refs);
        }
        
    }
    
    /**
     * Adds the groups in a fixed order: locked by self and locked by other always; problems and
     * not versioned only when non-empty; to be added and to be updated always; then new in
     * repository, deleted in model and moves only when non-empty.
     */
    private void refreshTree() {
        IImageService bitmapService = Modelio.getInstance().getImageService();

        tree.clearAll(true);
        Image dummyImage = bitmapService.getStereotypedImage(modelingSession.getModel().getRoot(), null, true);

        TreeItem groupItem = new TreeItem(tree, SWT.NONE);
        groupItem.setText(Messages.getString("Information.Dialog.LockedBySelf")); //$NON-NLS-1$
        groupItem.setImage(dummyImage);
        groupItem.setImage(okImage);

        // Sorted by full name through a TreeMap; the identifier after the name keeps both of two
        // elements with the same full name.
        SortedMap<String, Entry<IElement, ICmsLock>> lockedBySelfSorted = new TreeMap<>();
        for (Entry<IElement, ICmsLock> entry : detail.lockedBySelfElements.entrySet()) {
            lockedBySelfSorted.put(symbolService.getFullName(entry.getKey()) + "\0" + entry.getKey().getIdentifier(), entry);
        }
        for (Entry<IElement, ICmsLock> entry : lockedBySelfSorted.values()) {
            IElement element = entry.getKey();
            ICmsLock lock = entry.getValue();
            TreeItem item = new TreeItem(groupItem, SWT.NONE);
            setupItem(item, element);
            item.setText(getLockedText(element, lock));
        }

        // This group item is given to the menu listener below, so that the break-lock action can
        // recognise its children.
        TreeItem lockedByOtherGroupItem = new TreeItem(tree, SWT.NONE);
        lockedByOtherGroupItem.setText(Messages.getString("Information.Dialog.LockedByother")); //$NON-NLS-1$
        lockedByOtherGroupItem.setImage(okImage);

        SortedMap<String, Entry<IElement, ICmsLock>> lockedByOtherSorted = new TreeMap<>();
        for (Entry<IElement, ICmsLock> entry : detail.lockedByOtherElements.entrySet()) {
            lockedByOtherSorted.put(symbolService.getFullName(entry.getKey()) + "\0" + entry.getKey().getIdentifier(), entry);
        }
        for (Entry<IElement, ICmsLock> entry : lockedByOtherSorted.values()) {
            IElement element = entry.getKey();
            ICmsLock lock = entry.getValue();
            TreeItem item = new TreeItem(lockedByOtherGroupItem, SWT.NONE);
            setupItem(item, element);
            item.setText(getLockedText(element, lock));
        }
        tree.addMenuDetectListener(new BreakLockMenulistener(lockedByOtherGroupItem));
        
        // Problem entries keep the map's iteration order rather than being sorted by name.
        if (!detail.bogusElements.isEmpty()) {
            groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("Information.Dialog.Problem")); //$NON-NLS-1$
            groupItem.setImage(warningImage);

            for (Entry<IElement, String> entry : detail.bogusElements.entrySet()) {
                IElement element = entry.getKey();
                String pb = entry.getValue();

                TreeItem item = new TreeItem(groupItem, SWT.NONE);
                setupItem(item, element);
                item.setText(getPbText(element, pb));
            }
        }
        
        if (!detail.notVersionedElements.isEmpty()) {
            groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("Information.Dialog.NotVersioned")); //$NON-NLS-1$
            groupItem.setImage(okImage);

            for (IElement element : getSortedByName(detail.notVersionedElements)) {
                TreeItem item = new TreeItem(groupItem, SWT.NONE);
                setupItem(item, element);
            }
        }

        // The to-be-added and to-be-updated groups appear even when they have no children.
        groupItem = new TreeItem(tree, SWT.NONE);
        groupItem.setText(Messages.getString("Information.Dialog.ToBeAdded")); //$NON-NLS-1$
        groupItem.setImage(okImage);

        for (IElement element : getSortedByName(detail.cmsAddedElements)) {
            TreeItem item = new TreeItem(groupItem, SWT.NONE);
            setupItem(item, element);
        }
        groupItem = new TreeItem(tree, SWT.NONE);
        groupItem.setText(Messages.getString("Information.Dialog.ToBeUpdated")); //$NON-NLS-1$
        groupItem.setImage(okImage);

        for (IElement element : getSortedByName(detail.elementsToUpdate)) {
            TreeItem item = new TreeItem(groupItem, SWT.NONE);
            setupItem(item, element);
        }
        
        if (!detail.newElements.isEmpty()) {
            
            groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("Information.Dialog.NewInRepository")); //$NON-NLS-1$
            groupItem.setImage(okImage);

            // Each ref is resolved against the session by setupItem; an unresolved ref shows only
            // its name.
            for (ObRef ref : getSortedRefsByName(detail.newElements)) {
                TreeItem item = new TreeItem(groupItem, SWT.NONE);
                setupItem(item, ref);
            }
        }
        
        if (!detail.deletedInModelElements.isEmpty()) {
            
            groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("Information.Dialog.DeletedInModel")); //$NON-NLS-1$
            groupItem.setImage(okImage);

            for (ObRef ref : getSortedRefsByName(detail.deletedInModelElements)) {
                TreeItem item = new TreeItem(groupItem, SWT.NONE);
                setupItem(item, ref);
            }
        }
        
        if (!detail.elementMoves.isEmpty()) {
            groupItem = new TreeItem(tree, SWT.NONE);
            groupItem.setText(Messages.getString("Information.Dialog.Moves")); //$NON-NLS-1$
            groupItem.setImage(okImage);

            // Each move becomes the moved element with up to two children, its old parent labelled
            // "from" and its new parent labelled "to"; a move with no moved element is left out,
            // and a null parent just omits that child. Moves keep the set's iteration order.
            for (IElementMove move : detail.elementMoves) {
                IElement movedEl = move.getMoved();
                if (movedEl!=null) {
                    TreeItem movedItem = new TreeItem(groupItem, SWT.NONE);
                    setupItem(movedItem, movedEl);
    
                    IElement oldParent = move.getOldParent();
                    if (oldParent!=null) {
                        TreeItem oldParentItem = new TreeItem(movedItem, SWT.NONE);
                        setupItem(oldParentItem , oldParent);
                        oldParentItem.setText(Messages.getString("Information.Dialog.Moved.From", symbolService.getFullName(oldParent)));
                    }
                    IElement newParent = move.getNewParent();
                    if (newParent!=null) {
                        TreeItem newParentItem = new TreeItem(movedItem, SWT.NONE);
                        setupItem(newParentItem , newParent);
                        newParentItem.setText(Messages.getString("Information.Dialog.Moved.To", symbolService.getFullName(newParent)));
                    }
                }
            }
            
        }
        
        // Navigates to the element behind a selected item; group items and items for refs not
        // found in the session carry no data, so selecting them does nothing.
        tree.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                TreeItem item = (TreeItem) event.item;
                IElement elem = (IElement) item.getData();
                if (elem!=null) {
                    Modelio.getInstance().getNavigationService().fireNavigate(elem);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                
            }});
        
    }

    /**
     * Shows an element by its full name and stereotyped icon and stores it as item data, which
     * navigation and break-lock read back.
     */
    private void setupItem(TreeItem treeItem, IElement element) {
        IImageService bitmapService = Modelio.getInstance().getImageService();
        Image image = bitmapService.getStereotypedImage(element, null, true);
        treeItem.setText(symbolService.getFullName(element));
        treeItem.setImage(image);
        treeItem.setData(element);
    }
    /**
     * Looks the ref up in the session by ref.mc and ref.uuid. When the element is found it is
     * shown like any element; otherwise the item gets only the ref's full name, with no icon and
     * no data.
     */
    private void setupItem(TreeItem treeItem, ObRef ref) {
        IElement element = modelingSession.findElementById(ref.mc, ref.uuid) ;
        if (element==null) {
            treeItem.setText(symbolService.getFullName(ref));
        } else {
            setupItem(treeItem, element);
        }
    }

    private String getPbText(IElement element, String pb) {
        return Messages.getString("Information.Dialog.ProblemDetail", symbolService.getFullName(element), pb); //$NON-NLS-1$
    }
    
    /**
     * A null lock gives the "locked by nobody" text. Otherwise the owner, the lock date in the
     * default locale's date format and the reason are filled in, with a stock text replacing a
     * null reason.
     */
    private String getLockedText(IElement element, ICmsLock lock) {
        if (lock == null) {
            return Messages.getString("Information.Dialog.LockedByNoBody", symbolService.getFullName(element)); //$NON-NLS-1$
        }
        String reason = lock.getReason();
        if (reason == null) {
            reason = Messages.getString("Information.Dialog.NoLockComment"); //$NON-NLS-1$
        }

        return Messages.getString("Information.Dialog.LockedBy", symbolService.getFullName(element), lock.getOwner(), //$NON-NLS-1$
                DateFormat.getDateInstance().format(lock.getDate()), reason);

    }

    private void refreshUpdateContent() {
        StringBuilder content = new StringBuilder();

        content.append(Messages.getString("Information.Dialog.LockedBySelf"));
        content.append("\n");
        for (Entry<IElement, ICmsLock> entry : detail.lockedBySelfElements.entrySet()) {
            IElement element = entry.getKey();
            ICmsLock lock = entry.getValue();
            content.append(" - ");
            content.append(symbolService.getFullName(element));
            content.append(" : ");
            content.append(getLockedText(element, lock));
            content.append("\n");
        }
        content.append("\n");

        commitContentText.setText(content.toString());
    }

    public void init() {

    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }

    /**
     * Orders refs by full name through a TreeMap; of several refs with the same full name only the
     * last one iterated remains, since the key holds no identifier.
     */
    private Collection<ObRef> getSortedRefsByName(Collection<ObRef> refs) {
        SortedMap<String, ObRef> sortedMap = new TreeMap<>();
        for (ObRef entry : refs) {
            sortedMap.put(symbolService.getFullName(entry), entry);
        }
        return sortedMap.values();
    }
    /**
     * Same ordering for elements, by String order of full names; for example, "P::B" comes before
     * "P::a" because uppercase character codes are lower.
     */
    private Collection<IElement> getSortedByName(Collection<IElement> elements) {
        SortedMap<String, IElement> sortedMap = new TreeMap<>();
        for (IElement entry : elements) {
            sortedMap.put(symbolService.getFullName(entry), entry);
        }
        return sortedMap.values();
    }

    /**
     * Button id 10 is consumed here with no action; every other id, including the Close button's,
     * goes to the superclass.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        switch (buttonId) {
        case 10:
            break;
        default : 
            super.buttonPressed(buttonId);
        
        }
    }


}
