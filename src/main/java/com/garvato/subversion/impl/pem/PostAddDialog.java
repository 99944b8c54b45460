/*
 * Shows, in a non-blocking dialog, the outcome of an add operation and, when one was made, of the
 * lock and update that came with it, as a tree of grouped model elements. The constructor pulls
 * the lock result, update details and symbol service out of the add result and builds the imported
 * list from created plus updated elements. createContentArea builds the tree and fills it through
 * refreshTree; selecting a row that carries a live element asks Modelio to navigate to it. The
 * copy button builds a plain-text version of the update and lock part through getUpdatedContent
 * and places it on the system clipboard.
 */
package com.garvato.subversion.impl.pem;

import com.garvato.modelio.api.meta.IMetamodelService;
import com.garvato.modelio.api.model.IImageService;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.subversion.api.IAddResult;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.gui.Resources;
import com.garvato.subversion.impl.utils.SorterByName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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

public class PostAddDialog extends ModelioDialog {
	private ISymbolService symbolService;
	private Tree tree;
	private Resources resources;
	/**
	 * Null unless a lock result exists; otherwise created elements followed by updated ones, so a
	 * created element also shows again in the created group.
	 */
	private Collection<IElement> imported;
	/**
	 * Update details taken from the lock result; set only together with lockResult, and every read
	 * of it sits behind a lockResult null check.
	 */
	private IUpdateDetails details;

	private IGetLockDetails lockResult;

	private IAddResult addResult;

	/**
	 * resources is checked and rejected with IllegalArgumentException, while addResult is read
	 * straight away and so has to be non-null too.
	 */
	public PostAddDialog(Shell parentShell, Resources resources, IAddResult addResult) {
		super(parentShell);
		if (resources == null)
			throw new IllegalArgumentException("'resources' parameter must not be null");
		this.addResult = addResult;
		lockResult = addResult.getLockResult();
		symbolService = addResult.getSymbolService();
		this.resources = resources;
		if (lockResult != null) {
			details = lockResult.getUpdateResult();

			// With 2 created and 3 updated elements, imported holds 5: the 2 created first, then
			// the 3 updated.
			imported = new ArrayList<IElement>();
			imported.addAll(details.getCreatedElements());
			imported.addAll(details.getUpdatedElements());
		}
		// Lets open return without waiting for the dialog to close, so the caller is not held up.
		setBlockOnOpen(false);
	}

	@Override
	public void addButtonsInButtonBar(Composite parent) {

		// Copies the report text to the system clipboard
		Button copyButton = createButton(parent, IDialogConstants.DETAILS_ID, Messages.getString("PostUpdateDialog.CopyToClipboard"), false);//$NON-NLS-1
		copyButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		copyButton.setToolTipText(Messages.getString("PostUpdateDialog.CopyToClipboardTooltip"));
		copyButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				copyToClipboard();
			}
		});

		// The Close button reuses the OK id and is the default button, so Enter or a click ends in
		// okPressed.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	public Control createContentArea(final Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		area.setLayout(gridLayout);

		Group group = new Group(area, SWT.SHADOW_ETCHED_IN);
		group.setLayout(new GridLayout(1, true));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gd);
		group.setText(Messages.getString("PostAddDialog.Details"));

		// Single selection keeps each selection event down to one item, which the navigation
		// listener in refreshTree relies on.
		tree = new Tree(group, SWT.SINGLE | SWT.V_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tree.setLayoutData(gd);

		// Must run after the tree exists and once the shell is available, since refreshTree reads
		// the shell's display for the warning color.
		refreshTree();

		getShell().setText(Messages.getString("PostAddDialog.Title"));
		setTitle(Messages.getString("PostAddDialog.Title"));
		setMessage(Messages.getString("PostAddDialog.Description"));

		return area;
	}

	/**
	 * Adds the group rows in a fixed order: not-added elements and lock failures first, in dark
	 * red with a warning icon, then imported, created, deleted, the nothing-imported note and
	 * locked elements, and last the added elements. Each group is created only when its collection
	 * is non-empty, and its children are sorted by name through SorterByName. Called once from
	 * createContentArea, so the selection listener at its end is attached once.
	 */
	private void refreshTree() {
		IImageService imageService = Modelio.getInstance().getImageService();

		Image dotimage = resources.getImage("icons/dot16.png");
		Image warnImage = resources.getImage("icons/warning16.png");
		Color darkRedColor = getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_RED);
		tree.clearAll(true);

		List<IElement> notAddedElements = addResult.getNotAddedElements();
		if (!notAddedElements.isEmpty()) {
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostAddDialog.NotAddedElements")); //$NON-NLS-1$
			groupItem.setImage(warnImage);
			groupItem.setForeground(darkRedColor);

			for (IElement element : new SorterByName(symbolService).getSortedByName(notAddedElements)) {
				// An element that is no longer valid is named through an ObRef and given the icon
				// of its Java class rather than a stereotyped image.
				if (!element.isValid()) {
					TreeItem item = new TreeItem(groupItem, SWT.NONE);
					item.setText(symbolService.getFullName(new ObRef(element)));
					item.setImage(imageService.getMetaclassImage(element.getClass()));
					item.setForeground(darkRedColor);
				} else {
					TreeItem item = new TreeItem(groupItem, SWT.NONE);
					Image image = imageService.getStereotypedImage(element, null, false);
					item.setText(symbolService.getFullName(element));
					item.setImage(image);
					// Only valid elements carry item data, so the selection listener finds null on
					// invalid, deleted or header rows and does not navigate.
					item.setData(element);
					item.setForeground(darkRedColor);

				}
			}

			groupItem.setExpanded(true);
		}

		// Lock failures, imported, created, deleted, the nothing-imported note and locked elements
		// all depend on the lock result, so the whole block is skipped when there is none.
		if(lockResult != null){

		Map<IElement, String> lockFailures = lockResult.getLockFailures();
		if (!lockFailures.isEmpty()) {
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostGetLockDialog.NotLockedElements")); //$NON-NLS-1$
			groupItem.setImage(warnImage);
			groupItem.setForeground(darkRedColor);

			for (IElement element : new SorterByName(symbolService).getSortedByName(lockFailures.keySet())) {
				if (!element.isValid()) {
					TreeItem item = new TreeItem(groupItem, SWT.NONE);
					// Each row reads as the element's full name, a colon and a space, then the
					// failure text stored for that element in the map.
					item.setText(symbolService.getFullName(new ObRef(element)) + ": " + lockFailures.get(element));
					item.setImage(imageService.getMetaclassImage(element.getClass()));
					item.setForeground(darkRedColor);

				} else {
					TreeItem item = new TreeItem(groupItem, SWT.NONE);
					Image image = imageService.getStereotypedImage(element, null, false);
					item.setText(symbolService.getFullName(element) + ": " + lockFailures.get(element));
					item.setImage(image);
					item.setData(element);
					item.setForeground(darkRedColor);
				}
			}
			groupItem.setExpanded(true);

		}

		// Header rows here get the plain dot icon and the default color, unlike the two warning
		// groups above.
		if (!imported.isEmpty()) {
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostUpdateDialog.ImportedElements")); //$NON-NLS-1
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
		if (!details.getCreatedElements().isEmpty()) {
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostUpdateDialog.CreatedElements")); //$NON-NLS-1$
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
		if (!details.getDeletedElements().isEmpty()) {
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostUpdateDialog.DeletedElements")); //$NON-NLS-1$
			groupItem.setImage(dotimage);
			// Deleted elements come as ObRefs rather than live elements, so they are named and
			// iconed from the reference and never carry navigation data.
			for (ObRef ref : new SorterByName(symbolService).getSortedRefsByName(details.getDeletedElements())) {
				TreeItem item = new TreeItem(groupItem, SWT.NONE);
				item.setText(symbolService.getFullName(ref));
				item.setImage(getMetaclassImage(ref));
			}
			groupItem.setExpanded(true);
		}

		// A note row stands in for an empty imported group; it is a top-level item with no
		// children.
		if (imported.size() == 0) {
			TreeItem item = new TreeItem(tree, SWT.NONE);
			item.setText(Messages.getString("PostUpdateDialog.NothingImported"));//$NON-NLS-1
			item.setImage(dotimage);
		}

		///LOCKED
		if ( ! lockResult.getLockedElements().isEmpty()) {
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostGetLockDialog.LockedElements")); //$NON-NLS-1$
			groupItem.setImage(dotimage);
			for (IElement element : new SorterByName(symbolService).getSortedByName(lockResult
					.getLockedElements())) {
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
		}

		// Added elements are shown whether or not a lock result exists, after every other group.
		if(!addResult.getAddedElements().isEmpty()){
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostAddDialog.AddedElements")); //$NON-NLS-1$
			groupItem.setImage(dotimage);
			for (IElement element : new SorterByName(symbolService).getSortedByName(addResult
					.getAddedElements())) {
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

		tree.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				TreeItem item = (TreeItem) event.item;
				IElement elem = (IElement) item.getData();
				// Header rows, deleted references and invalid elements have no data, so this check
				// leaves navigation to rows for live elements.
				if (elem != null)
				Modelio.getInstance().getNavigationService().fireNavigate(elem);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}

	/**
	 * Builds the clipboard text from the lock and update part only: sections for imported,
	 * created, deleted, locked and failed-to-lock elements, each a header line, then one " - "
	 * line per element, then a blank line. Added and not-added elements are left out, and the
	 * failure section ends without the blank line. It returns an empty string when there is no
	 * lock result, which copyToClipboard takes as nothing to copy.
	 */
	private String getUpdatedContent() {
		StringBuilder content = new StringBuilder();
		// Update and lock details only exist when a lock result was provided
		if (lockResult == null) {
			return content.toString();
		}
		if (!imported.isEmpty()) {
			content.append(Messages.getString("PostUpdateDialog.Imported.header")); //$NON-NLS-1$
			content.append("\n"); //$NON-NLS-1$

			// Unlike the tree, this section is not sorted; elements keep the order
			// created-then-updated from the constructor.
			for (IElement ref : imported) {
				content.append(" - "); //$NON-NLS-1$
				content.append(symbolService.getFullName(ref));
				content.append("\n"); //$NON-NLS-1$
			}
			content.append("\n"); //$NON-NLS-1$
		} else {
			// The empty case still writes the note and a blank line, so the text is never empty
			// once a lock result exists.
			content.append(Messages.getString("PostUpdateDialog.NothingImported"));
			content.append("\n");
			content.append("\n");
		}

		if (!details.getCreatedElements().isEmpty()) {
			content.append(Messages.getString("PostUpdateDialog.CreatedElements")); //$NON-NLS-1$
			content.append("\n"); //$NON-NLS-1$

			for (IElement element : new SorterByName(symbolService).getSortedByName(details
					.getCreatedElements())) {
				content.append(" - "); //$NON-NLS-1$
				// Names go through an ObRef here even for valid elements, the same path the tree
				// uses for invalid ones.
				content.append(symbolService.getFullName(new ObRef(element)));
				content.append("\n"); //$NON-NLS-1$
			}
			content.append("\n"); //$NON-NLS-1$
		}
		if (!details.getDeletedElements().isEmpty()) {
			content.append(Messages.getString("PostUpdateDialog.DeletedElements")); //$NON-NLS-1$
			content.append("\n"); //$NON-NLS-1$
			for (ObRef ref : new SorterByName(symbolService).getSortedRefsByName(details.getDeletedElements())) {
				content.append(" - "); //$NON-NLS-1$
				content.append(symbolService.getFullName(ref));
				content.append("\n"); //$NON-NLS-1$
			}
			content.append("\n"); //$NON-NLS-1$
		}

		///LOCKED
		if ( ! lockResult.getLockedElements().isEmpty()) {
			content.append(Messages.getString("PostGetLockDialog.LockedElements")); //$NON-NLS-1$
			content.append("\n"); //$NON-NLS-1$

			for (IElement element : new SorterByName(symbolService).getSortedByName(lockResult
					.getLockedElements())) {
				content.append(" - "); //$NON-NLS-1$
				content.append(symbolService.getFullName(new ObRef(element)));
				content.append("\n"); //$NON-NLS-1$
			}
			content.append("\n"); //$NON-NLS-1$
		}
		// Failure lines use the same name-colon-message form as the tree rows.
		Map<IElement, String> lockFailures = lockResult.getLockFailures();
		if (! lockFailures.isEmpty()) {
			content.append(Messages.getString("PostGetLockDialog.NotLockedElements")); //$NON-NLS-1$
			content.append("\n"); //$NON-NLS-1$

			for (IElement element : new SorterByName(symbolService).getSortedByName(lockFailures.keySet())) {
				content.append(" - "); //$NON-NLS-1$
				content.append(symbolService.getFullName(new ObRef(element)) + ": " + lockFailures.get(element));
				content.append("\n"); //$NON-NLS-1$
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
	 * Looks up the metaclass named in the reference through the metamodel service and returns its
	 * icon. When that lookup throws IllegalArgumentException it returns null, and the row is shown
	 * without an image.
	 */
	private Image getMetaclassImage(ObRef ref) {
		try {
			Modelio modelio = Modelio.getInstance();
			IMetamodelService metamodelService = modelio.getMetamodelService();
			Class<?> obclass = metamodelService.getMetaclass(ref.mc);
			IImageService imageService = modelio.getImageService();
			return imageService.getMetaclassImage(obclass);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	void copyToClipboard() {
		// The clipboard holds a native resource, so it is disposed right after the text is set,
		// even when setting it fails.
		Clipboard cb = new Clipboard(getShell().getDisplay());
		try {
			TextTransfer transfer = TextTransfer.getInstance();
			// Without a lock result the report is empty, which the transfer refuses: nothing is
			// copied.
			String content = getUpdatedContent();
			if (!content.isEmpty()) {
				cb.setContents(new Object[] { content },
						new Transfer[] { transfer });
			}
		} finally {
			cb.dispose();
		}
	}
}
