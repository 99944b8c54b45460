/*
 * Shows the preferences model in a three-column tree of check state, name and value.
 * createContentArea builds the layout and the columns, which all share one cell provider; that
 * provider asks the label provider for values by column index. init then sets the model as the
 * tree's input. setModel must be called before the dialog opens, or init throws.
 */
package com.garvato.subversion.impl.engine.preferencesversion;

import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.subversion.i18n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for the preferences versioning.
 */
class PrefsDialog extends ModelioDialog {

    private TreeViewer treeViewer;
    private PrefModel model;

    protected PrefsDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    public Control createContentArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);

        Group group = new Group(area, SWT.SHADOW_ETCHED_IN);
        GridLayout gl = new GridLayout(1, true);
        group.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(gd);
        group.setText(Messages.getString("Information.Dialog.Details"));

        // The label provider takes the shell so it can draw its check-box images when it is first
        // constructed.
        PrefLabelProvider labelProvider = new PrefLabelProvider(parent.getShell());
        PrefCellProvider cellProvider = new PrefCellProvider(labelProvider);

        // FULL_SELECTION highlights the whole row rather than only its first cell.
        treeViewer = new TreeViewer(group, SWT.FULL_SELECTION);
        treeViewer.setContentProvider(new PrefContentProvider());
        treeViewer.getTree().setLinesVisible(true);
        treeViewer.getTree().setHeaderVisible(true);

        // Column order fixes the indices the label provider receives: 0 is the check state, 1 the
        // name and 2 the value.
        TreeViewerColumn c = new TreeViewerColumn(treeViewer, SWT.LEFT);
        c.getColumn().setText("Versioned");
        c.getColumn().setWidth(60);
        c.getColumn().setResizable(true);
        c.setLabelProvider(cellProvider);

        c = new TreeViewerColumn(treeViewer, SWT.LEFT);
        c.getColumn().setText("Name");
        c.getColumn().setWidth(200);
        c.getColumn().setResizable(true);
        c.setLabelProvider(cellProvider);

        c = new TreeViewerColumn(treeViewer, SWT.LEFT);
        c.getColumn().setText("Value");
        c.getColumn().setWidth(200);
        c.getColumn().setResizable(true);
        c.setLabelProvider(cellProvider);

        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        treeViewer.getControl().setLayoutData(gd);

        // Setup dialog
        this.getShell().setText(Messages.getString("Information.Dialog.Title"));
        this.setTitle(Messages.getString("Information.Dialog.Title"));
        this.setMessage(Messages.getString("Information.Dialog.Description"));

        return area;
    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        // Cancel is made the default button, so pressing Enter cancels instead of confirming.
        this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
        this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
    }

    @Override
    public void init() {
        // init reads both the model and treeViewer, so setModel must have been called and
        // createContentArea must already have built the viewer.
        if (model == null) {
            throw new IllegalStateException("Model not set");
        }

        treeViewer.setInput(model);
    }

    /**
     * Takes effect only if called before init, since init is where the tree input is set.
     */
    public void setModel(PrefModel model) {
        this.model = model;
    }

}
