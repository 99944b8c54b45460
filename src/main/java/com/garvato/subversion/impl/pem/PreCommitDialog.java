/*
 * Shows a commit preview dialog where the user chooses recursion and lock release, reads what the
 * commit will add, modify, delete and move, and types a commit message. Every choice is written
 * straight into the shared ICommitConfiguration: the checkboxes update it as they toggle, and
 * okPressed copies the message in last. refreshCommitContent rebuilds the preview from
 * params.getCommitDetails() when the dialog opens and whenever recursion changes. It also decides
 * whether the commit can be confirmed: when needed non-versioned elements are listed, the OK
 * button and comment field are disabled. The button state is set both when the button is created
 * and in the refresh, so it follows the same rule whichever runs first.
 */
package com.garvato.subversion.impl.pem;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.subversion.api.ICommitConfiguration;
import com.garvato.subversion.api.ICommitDetail;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.InvalidModelStateException;
import com.garvato.subversion.api.ReverseFailedException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.SorterByName;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Pre-commit dialog which tells what will be added, modified, deleted and
 * moved by the commit
 * 
 */
public class PreCommitDialog extends ModelioDialog {
    /**
     * Commit parameters
     */
    private ICommitConfiguration params;
    /**
     * Text feedback for commit content preview
     */
    private Text commitContentText;
    /**
     * Text control for commit comment
     */
    private Text commitCommentText;

    /**
     * Reference to the OK button (to manage its state)
     */
    private Button okButton;

    /**
     * Scrolls the read-only preview text; kept as a field so refreshCommitContent can reset its
     * minimum size after the text changes.
     */
    private ScrolledComposite scrolledComposite;

    /**
     * Pre-commit dialog constructor
     * 
     * @param parentShell
     * @param params
     *            : current commit parameters for the concerned elements
     */
    public PreCommitDialog(Shell parentShell, ICommitConfiguration params) {
        super(parentShell);
        // The configuration is held by reference, so the caller sees every change the dialog makes
        // to it.
        this.params = params;
    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        // okButton is kept so refreshCommitContent can enable or disable it later; the refresh
        // checks it for null in case it runs before this method.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // OK starts enabled only when the map of needed non-versioned elements is empty, the same
        // rule refreshCommitContent applies. For example, one listed element leaves OK disabled
        // until a recursion change produces an empty map.
        okButton.setEnabled(params.getCommitDetails().getNeededNonVersionedElements().isEmpty());
    }

    @Override
    public Control createContentArea(Composite parent) {

        // Options composite
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);

        Group group = new Group(area, SWT.SHADOW_ETCHED_IN);
        GridLayout layout = new GridLayout(1, true);
        layout.verticalSpacing = 8;
        layout.marginHeight = 8;
        group.setLayout(layout);
        // The options group fills the width but does not grab extra height, so spare vertical
        // space goes to the preview and comment areas.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        group.setLayoutData(gd);
        group.setText(Messages.getString("PreCommitDialog.DepthGroup"));

        // recursive or not
        Label label = new Label(group, SWT.WRAP);
        label.setText(Messages.getString("PreCommitDialog.RecursiveTip"));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        final Button recursiveButton = new Button(group, SWT.CHECK);
        recursiveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        recursiveButton.setText(Messages.getString("PreCommitDialog.Recursive"));
        recursiveButton.setToolTipText(Messages.getString("PreCommitDialog.RecursiveTip"));
        // The checkbox starts from the configuration's current recursion setting rather than a
        // fixed default.
        recursiveButton.setSelection(params.isRecursive());
        recursiveButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // setRecursive can fail with ReverseFailedException or InvalidModelStateException,
                // and each failure is reported in an error dialog with its localized message.
                try {
                    params.setRecursive(recursiveButton.getSelection(), null);
                } catch (ReverseFailedException e1) {
                    MessageDialogManager.openError(Messages.getString("PreCommitDialog.ReverseFailed"), e1.getLocalizedMessage());

                } catch (InvalidModelStateException e1) {
                    MessageDialogManager.openError(Messages.getString("Error"), e1.getLocalizedMessage());
                }
                // The preview is rebuilt even after a failure, so it shows whatever details the
                // configuration holds after the attempt.
                refreshCommitContent();
            }

        });

        // Releaseable locks
        Label releaseLocksTipLabel = new Label(group, SWT.WRAP);
        releaseLocksTipLabel.setText(Messages.getString("PreCommitDialog.ReleaseLocksTip"));
        releaseLocksTipLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        final Button releaseLocksButton = new Button(group, SWT.CHECK);
        releaseLocksButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        releaseLocksButton.setText(Messages.getString("PreCommitDialog.ReleaseLocks"));
        releaseLocksButton.setToolTipText(Messages.getString("PreCommitDialog.ReleaseLocksTip"));
        // The checkbox reads as "release" while the configuration stores "keep", so the value is
        // inverted both ways: keepLocks true shows an unchecked box, and checking the box stores
        // keepLocks false.
        releaseLocksButton.setSelection(!params.getKeepLocks());
        releaseLocksButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                params.setKeepLocks(!releaseLocksButton.getSelection());
            }

        });

        // Commit content preview
        group = new Group(area, SWT.SHADOW_ETCHED_IN);
        group.setLayout(new GridLayout(1, true));

        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(gd);
        group.setText(Messages.getString("PreCommitDialog.Details")); //$NON-NLS-1$
        // Only a vertical scrollbar is requested for the preview.
        scrolledComposite = new ScrolledComposite(group, SWT.V_SCROLL);
        commitContentText = new Text(scrolledComposite, SWT.MULTI);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        commitContentText.setLayoutData(gd);

        commitContentText.setEditable(false);

        scrolledComposite.setContent(commitContentText);
        // This first minimum size is measured while the text is still empty; refreshCommitContent
        // replaces it after filling the text.
        Point point = commitContentText.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        scrolledComposite.setMinSize(point);

        // With both expand flags on, the text is stretched to the viewport, and scrolling starts
        // only once the viewport is smaller than the minimum size.
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setExpandHorizontal(true);

        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // heightHint 120 sets the preview's preferred height so that long previews scroll instead
        // of growing the dialog.
        gd.heightHint = 120;
        scrolledComposite.setLayoutData(gd);

        // Commit comment
        Label commitCommentLabel = new Label(area, SWT.NONE);
        commitCommentLabel.setText(Messages.getString("PreCommitDialog.Comment"));
        commitCommentText = new Text(area, SWT.BORDER | SWT.MULTI);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 120;
        commitCommentText.setLayoutData(gd);
        // Prefilled from params.getMessage(); okPressed later overwrites the message with the
        // edited text.
        commitCommentText.setText(params.getMessage());
        commitCommentText.setEnabled(true);

        getShell().setText(Messages.getString("PreCommitDialog.Title"));
        setTitle(Messages.getString("PreCommitDialog.Title"));
        setMessage(Messages.getString("PreCommitDialog.Description"));
        // Must run after both commitContentText and commitCommentText exist, since refresh
        // writes to the first and enables or disables the second. It runs before pack so the
        // packed size accounts for the preview.
        refreshCommitContent();
        area.pack();
        commitCommentText.setFocus();
        return area;
    }

    /**
     * Displays the commit content preview from the current commit details
     */
    private void refreshCommitContent() {
        // Sections are built in this order: needed non-versioned, added, modified, deleted, moved.
        // Each section appears only when its collection is non-empty and ends with a blank line,
        // so empty details give an empty preview.
        StringBuilder content = new StringBuilder();
        ICommitDetail commitDetail = params.getCommitDetails();
        ISymbolService symbolService = commitDetail.getSymbolService();

        // The sorter uses the same symbol service that supplies the names. Added, modified and
        // deleted entries are sorted with it, while moves keep the order in which they are
        // returned.
        SorterByName sorter = new SorterByName(symbolService);

        if (!commitDetail.getNeededNonVersionedElements().isEmpty()) {
            content.append(Messages.getString("PreCommitDialog.Details.NonVersioned")); //$NON-NLS-1$
            content.append("\n"); //$NON-NLS-1$
            // Each map entry gives one line formatted from four values: the key's full name and
            // metaclass, then the value's full name and metaclass.
            for (Map.Entry<IElement, IElement> el : commitDetail.getNeededNonVersionedElements().entrySet()) {
                content.append(Messages.getString("PreCommitDialog.Details.NonVersioned.line", //$NON-NLS-1$
                        symbolService.getFullName(el.getKey()), el.getKey().getMetaclassName(), symbolService.getFullName(el.getValue()), el.getValue()
                                .getMetaclassName()));
                content.append("\n"); //$NON-NLS-1$
            }
            content.append("\n"); //$NON-NLS-1$
            if (okButton != null) {
                okButton.setEnabled(false);
            }
            // With needed non-versioned elements listed, the commit cannot be confirmed, so OK and
            // the comment field are both disabled. The else branch re-enables them, so a recursion
            // change that empties the map lifts the block.
            commitCommentText.setEnabled(false);
        } else {
            if (okButton != null) {
                okButton.setEnabled(true);
            }
            commitCommentText.setEnabled(true);
        }

        if (!commitDetail.getCreatedElements().isEmpty()) {
            content.append(Messages.getString("PreCommitDialog.Details.Added.header")); //$NON-NLS-1$
            content.append("\n"); //$NON-NLS-1$
            for (IElement el : sorter.getSortedByName(commitDetail.getCreatedElements())) {
                content.append(" - "); //$NON-NLS-1$
                content.append(symbolService.getFullName(el));
                content.append("\n"); //$NON-NLS-1$
            }
            content.append("\n"); //$NON-NLS-1$
        }

        if (!commitDetail.getModifiedElements().isEmpty()) {
            content.append(Messages.getString("PreCommitDialog.Details.Modified.header")); //$NON-NLS-1$
            content.append("\n"); //$NON-NLS-1$
            for (IElement el : sorter.getSortedByName(commitDetail.getModifiedElements())) {
                content.append(" - "); //$NON-NLS-1$

                content.append(symbolService.getFullName(el));
                content.append("\n"); //$NON-NLS-1$
            }
            content.append("\n"); //$NON-NLS-1$
        }

        if (!commitDetail.getDeletedElements().isEmpty()) {
            content.append(Messages.getString("PreCommitDialog.Details.Deleted.header")); //$NON-NLS-1$
            content.append("\n"); //$NON-NLS-1$
            // Deleted entries are ObRef references rather than IElements, hence the separate
            // sorter method and the getFullName call on a reference.
            for (ObRef ref : sorter.getSortedRefsByName(commitDetail.getDeletedElements())) {
                content.append(" - "); //$NON-NLS-1$

                content.append(symbolService.getFullName(ref));
                content.append("\n"); //$NON-NLS-1$
            }
            content.append("\n"); //$NON-NLS-1$
        }

        if (!commitDetail.getMoves().isEmpty()) {
            content.append(Messages.getString("PreCommitDialog.Details.Moved.header")); //$NON-NLS-1$
            content.append("\n"); //$NON-NLS-1$
            // Moves are not sorted. Each one shows the moved element's short name, then its old
            // and new parents' full names on indented lines, for example " - A :", "      from :
            // P", "      to : Q".
            for (IElementMove move : commitDetail.getMoves()) {
                content.append(" - "); //$NON-NLS-1$
                content.append(symbolService.getName(move.getMoved()));
                content.append(" :\n"); //$NON-NLS-1$
                content.append("      from : "); //$NON-NLS-1$
                content.append(symbolService.getFullName(move.getOldParent()));
                content.append("\n"); //$NON-NLS-1$
                content.append("      to : "); //$NON-NLS-1$
                content.append(symbolService.getFullName(move.getNewParent()));
                content.append("\n"); //$NON-NLS-1$
            }
            content.append("\n"); //$NON-NLS-1$
        }
        commitContentText.setText(content.toString());

        // The size is measured at the current width of the text's parent with changed set to true,
        // so the scroll minimum height follows the new content.
        Point point = commitContentText.computeSize(commitContentText.getParent().getSize().x, SWT.DEFAULT, true);
        scrolledComposite.setMinSize(point);

    }

    /**
     * Empty init method
     */
    public void init() {
        // init not needed
    }

    /**
     * OK hook ,to retrieve values in dialog and set the commit params
     */

    @Override
    protected void okPressed() {
        // The message is read from the widget before the superclass handles OK, so the
        // configuration already holds the edited text when OK handling finishes.
        params.setMessage(commitCommentText.getText());
        super.okPressed();
    }

}
