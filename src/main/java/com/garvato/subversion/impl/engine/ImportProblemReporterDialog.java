package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.subversion.impl.LogService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A modeless dialog that does not block on open. The caller pumps events itself in waitForClose.
 */
class ImportProblemReporterDialog extends ModelioDialog {

    private boolean isOpen = false;

    private Tree tree;

    private LogService log;

    // ----------------------------------------
    // Design methods

    public void addMissingDeps(Set<String> missingDeps) {
        // The tree exists only after open has built the content area, so the first call opens the
        // dialog.
        if (!isOpen) {
            open();
            isOpen = true;
        }

        // The item array is refetched after each insertion below so the binary search always sees
        // a sorted, current list.
        TreeItem[] items = tree.getItems();
        if (items.length == 0) {
            // simple case empty tree, nothing to worry about...
            for (String s : missingDeps) {
                TreeItem item = new TreeItem(tree, SWT.NONE);
                item.setText(s);
            }
        } else {
            // hard case, we need to find a smart way to keep lines sorted in the tree.
            for (String s : missingDeps) {
                // try to find if the String is present in the tree...
                class Comp implements Comparator<Object> {

                    @Override
                    public int compare(Object treeItem, Object line) {
                        String itemText = ((TreeItem) treeItem).getText();
                        String lineText = (String) line;

                        return itemText.compareTo(lineText);
                    }

                }

                // binarySearch returns (-(insertion point) - 1) when the string is not found
                int foundIndex = Arrays.binarySearch(items, s, new Comp());
                // don't forget to convert wacko index value!
                int insertIndex = foundIndex >= 0 ? foundIndex : -(foundIndex + 1);

                // This works because the tree stays sorted: the set iterates in order and each
                // line goes to its sorted position. For items [a, c] and s = "b", the search
                // returns -2, giving index 1. An equal line is inserted again beside the existing
                // one.
                TreeItem item = new TreeItem(tree, SWT.NONE, insertIndex);
                item.setText(s);
                items = tree.getItems();
            }
        }
        tree.pack();
        tree.redraw();

    }

    // ----------------------------------------
    // ----------------------------------------
    // Constructor

    ImportProblemReporterDialog(Shell parentShell, LogService log) {
        super(parentShell);

        this.log = log;

        int style = getShellStyle();
        // Clearing every modal bit and adding MODELESS keeps the main window usable while the
        // report is shown.
        style &= ~(SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL);
        style |= SWT.MODELESS;
        setShellStyle(style);

        // open therefore returns at once, which lets addMissingDeps fill the tree after opening.
        setBlockOnOpen(false);
    }

    // ----------------------------------------
    // ----------------------------------------
    // Override Dialog

    @Override
    public Control createContentArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        // Apply the parent's font
        composite.setFont(parent.getFont());

        // Layout to contain the tree
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        GridLayout compositeLayout = new GridLayout(1, false);
        compositeLayout.marginWidth = 3;
        compositeLayout.marginHeight = 3;
        compositeLayout.verticalSpacing = 0;
        compositeLayout.horizontalSpacing = 0;
        composite.setLayout(compositeLayout);

        tree = new Tree(composite, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // SWT.DEFAULT lets the tree take its preferred size.
        gridData.widthHint = SWT.DEFAULT;
        gridData.heightHint = SWT.DEFAULT;
        tree.setLayoutData(gridData);
        tree.setHeaderVisible(true);

        return composite;
    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        // buttons are added as options...
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, false);
        // Yes maps to OK_ID (continue) and No to CANCEL_ID (abort). The true flag makes No the
        // default button.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, true);
    }

    @Override
    public void init() {
        setTitle("Problems on import");
        setMessage("Some problem occured during the import.\nDo you want to continue or abort?");

    }

    // ----------------------------------------
    // ----------------------------------------
    // Other Methods

    // waits until the window has been closed
    public boolean displayReport() {
        // waitForClose needs the shell, which only exists once the dialog has been opened.
        if (isOpen) {
            waitForClose();
            if (getReturnCode() == IDialogConstants.OK_ID) {
                return true;
            }
            return false;
        }

        // if the dialog was not open, no need to wait!
        return true;
    }

    /**
     * This runs the event loop until the shell is disposed and must be called on the UI thread.
     * Exceptions from one event are logged and the loop keeps going.
     */
    void waitForClose() {
        Shell shell = getShell();
        Display display = shell.getDisplay();

        while (!shell.isDisposed()) {
            try {
                if (!display.readAndDispatch())
                    display.sleep();
            } catch (Throwable e) {
                log.error(e);
            }
        }
        display.update();

    }

}
