/*
 * Shows, in a non-blocking dialog with only a Close button, the result of a commit as a tree of
 * added, modified and deleted model elements. The constructor copies the symbol service from the
 * commit result and builds the exported list from added plus modified elements. createContentArea
 * builds the tree and fills it through refreshTree, and selecting a row that holds a live element
 * asks Modelio to navigate to it.
 */
package com.garvato.subversion.impl.pem;

import com.garvato.modelio.api.model.IImageService;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.model.MetaModelExpert;
import com.garvato.subversion.api.ICommitResult;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.ISymbolService;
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

public class PostCommitDialog extends ModelioDialog {
	private ISymbolService symbolService;
	private Tree tree;
	private Resources resources;
	/**
	 * Added elements followed by modified ones, so each added element appears both here and in the
	 * created group.
	 */
	private Collection<IElement> exported;
	private ICommitResult details;

	/**
	 * resources is rejected with IllegalArgumentException when null; commitResult is read at once
	 * and so has to be non-null.
	 */
	public PostCommitDialog(Shell parentShell,
			Resources resources, ICommitResult commitResult) {
		super(parentShell);
		if (resources == null)
			throw new IllegalArgumentException(
					"'resources' parameter must not be null");
		details = commitResult;
		symbolService = commitResult.getSymbolService();
		this.resources = resources;

		// With 1 added and 4 modified elements, exported holds 5 entries and the tree shows 5
		// under modified and 1 under created.
		exported = new ArrayList<IElement>();
		exported.addAll(commitResult.getAddedElements());
		exported.addAll(commitResult.getModifiedElements());

		setBlockOnOpen(false);
	}

	@Override
	public void addButtonsInButtonBar(Composite parent) {
		// Only a Close button is offered; it reuses the OK id and is the default button.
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
		group.setText(Messages.getString("PostCommitDialog.Details"));

		tree = new Tree(group, SWT.SINGLE | SWT.V_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tree.setLayoutData(gd);

		refreshTree();

		getShell().setText(Messages.getString("PostCommitDialog.Title"));
		setTitle(Messages.getString("PostCommitDialog.Title"));
		setMessage(Messages.getString("PostCommitDialog.Description"));

		return area;
	}

	/**
	 * Adds up to three groups, exported, created and deleted, each only when its collection is
	 * non-empty, with children sorted by name through SorterByName. A note row follows when
	 * nothing was exported. Called once from createContentArea, so one selection listener is
	 * attached.
	 */
	private void refreshTree() {
		IImageService bitmapService = Modelio.getInstance().getImageService();
		Image dotimage = resources.getImage("icons/dot16.png");

		tree.clearAll(true);

		if (!exported.isEmpty()) {
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostCommitDialog.ModifiedElements"));
			groupItem.setImage(dotimage);
			for (IElement element : new SorterByName(symbolService)
					.getSortedByName(exported)) {
				// An invalid element is named through an ObRef and given its Java class's icon; it
				// gets no item data, so selecting it does not navigate.
				if (!element.isValid()){
					TreeItem item = new TreeItem(groupItem, SWT.NONE);
					item.setText(symbolService.getFullName(new ObRef(element)));
					item.setImage(Modelio.getInstance().getImageService().getMetaclassImage(element.getClass()));
				}else{
					TreeItem item = new TreeItem(groupItem, SWT.NONE);
					Image image = bitmapService.getStereotypedImage(element,
							null, false);
					item.setText(symbolService.getFullName(element));
					item.setImage(image);
					// Only valid elements carry data, which the selection listener uses to decide
					// whether to navigate.
					item.setData(element);
				}
			}

			groupItem.setExpanded(true);
		}
		if (!details.getAddedElements().isEmpty()) {
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostCommitDialog.CreatedElements"));
			groupItem.setImage(dotimage);
			for (IElement element : new SorterByName(symbolService)
					.getSortedByName(details.getAddedElements())) {
				if (!element.isValid()){
					TreeItem item = new TreeItem(groupItem, SWT.NONE);
					item.setText(symbolService.getFullName(new ObRef(element)));
					item.setImage(Modelio.getInstance().getImageService().getMetaclassImage(element.getClass()));
				}else{
					TreeItem item = new TreeItem(groupItem, SWT.NONE);
					Image image = bitmapService.getStereotypedImage(element,
							null, false);
					item.setText(symbolService.getFullName(element));
					item.setImage(image);
					item.setData(element);
				}
			}
			groupItem.setExpanded(true);
		}
		if (!details.getDeletedElements().isEmpty()) {
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(Messages.getString("PostCommitDialog.DeletedElements"));
			groupItem.setImage(dotimage);
			// Deleted entries are ObRefs, named and iconed from the reference, and never carry
			// navigation data.
			for (ObRef ref : new SorterByName(symbolService)
					.getSortedRefsByName(details.getDeletedElements())) {
				TreeItem item = new TreeItem(groupItem, SWT.NONE);
				item.setText(symbolService.getFullName(ref));
				item.setImage(getMetaclassImage(ref));
			}
			groupItem.setExpanded(true);
		}

		// When nothing was added or modified, this top-level note row is the only hint that the
		// commit changed no live elements.
		if (exported.size() == 0) {
			TreeItem item = new TreeItem(tree, SWT.NONE);
			item.setText(Messages.getString("PostCommitDialog.NothingImported"));
			item.setImage(dotimage);
		}

		tree.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				TreeItem item = (TreeItem) event.item;
				IElement elem = (IElement) item.getData();
				// Header rows, deleted references and invalid elements return null here, so only
				// live elements trigger navigation.
				if (elem != null)
					Modelio.getInstance().getNavigationService()
							.fireNavigate(elem);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}

	@Override
	public void init() {
	}

	@Override
	protected void okPressed() {
		super.okPressed();
	}

	/**
	 * Resolves the metaclass named in the reference through MetaModelExpert and returns its icon,
	 * or null when the lookup throws IllegalArgumentException, leaving the row without an image.
	 */
	private Image getMetaclassImage(ObRef ref) {
		try {
			Class<?> obclass = MetaModelExpert.getMetaclass(ref.mc);
			return Modelio.getInstance().getImageService()
					.getMetaclassImage(obclass);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private String getStringContent() {
		StringBuilder content = new StringBuilder();
		ISymbolService symb = details.getSymbolService();
		content.append("Added:\n");
		for (IElement el : details.getAddedElements()) {
			content.append(" - ");
			content.append(symb.getFullName(el));
			content.append("\n");
		}

		content.append("Modified:\n");
		for (IElement el : details.getModifiedElements()) {
			content.append(" - ");
			content.append(symb.getFullName(el));
			content.append("\n");
		}
		content.append("Deleted:\n");
		for (ObRef ref : details.getDeletedElements()) {
			content.append(" - ");
			content.append(symb.getFullName(ref));
			content.append("\n");
		}

		content.append("Moved:\n");
		for (IElementMove move : details.getMoves()) {
			content.append(" - ");
			content.append(symb.getFullName(move.getMoved()));
			content.append(" :\n");
			content.append("   from: ");
			content.append(symb.getFullName(move.getOldParent()));
			content.append("\n");
			content.append("   to: ");
			content.append(symb.getFullName(move.getNewParent()));
			content.append("\n");
		}
		return content.toString();
	}

}
