/*
 * Shows what a revert will do: elements to recreate, to revert and to delete, plus moves to undo.
 * It offers options for recursion and lock release. Both checkboxes write into the shared
 * IRevertConfiguration and then call refreshRevertContent, which rebuilds the preview text from
 * params.getDetail(). The scrolled area does not stretch its content, so the text widget is sized
 * explicitly at creation and again after each refresh. okPressed adds nothing, because the
 * listeners have already stored the options by the time OK is pressed.
 */
package com.garvato.subversion.impl.pem;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.IRevertConfiguration;
import com.garvato.subversion.api.IRevertDetails;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.i18n.Messages;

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

public class PreRevertDialog extends ModelioDialog {
    /**
     * Held by reference; the checkboxes change it in place, so the caller sees the final options
     * without a separate copy step.
     */
    private IRevertConfiguration params;
    /**
     * Preview text inside the scrolled composite; refreshRevertContent writes into it and resizes
     * it.
     */
    private Text revertContentText;

    public PreRevertDialog(Shell parentShell, IRevertConfiguration params) {
        super(parentShell);
        this.params = params;

    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Accessor that the checkbox listeners use to reach the configuration.
     */
    IRevertConfiguration getRevertParams() {
        return params;
    }

    @Override
    public Control createContentArea(Composite parent) {

        // Options composite
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);
        {

            Group group = new Group(area, SWT.SHADOW_ETCHED_IN);
            GridLayout layout = new GridLayout(1, true);
            layout.verticalSpacing = 8;
            layout.marginHeight = 8;
            group.setLayout(layout);
            // The options group fills the width without taking extra height, leaving spare
            // vertical space to the details group.
            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
            group.setLayoutData(gd);
            group.setText(Messages.getString("PreRevertDialog.OptionsGroup")); //$NON-NLS-1$
            {
                Label recursiveTipLabel = new Label(group, SWT.WRAP);
                recursiveTipLabel.setText(Messages.getString("PreRevertDialog.RecursiveTip"));
                recursiveTipLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

                final Button recursiveButton = new Button(group, SWT.CHECK);
                recursiveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                recursiveButton.setText(Messages.getString("PreRevertDialog.Recursive"));
                recursiveButton.setToolTipText(Messages.getString("PreRevertDialog.RecursiveTip"));
                recursiveButton.setSelection(params.isRecursive());
                recursiveButton.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Recursion is stored first and the preview is rebuilt afterwards, so the
                        // preview reflects the new setting.
                        getRevertParams().setRecursive(recursiveButton.getSelection(), null);

                        refreshRevertContent();
                    }

                });

                final Button lockButton = new Button(group, SWT.CHECK);
                lockButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                lockButton.setText(Messages.getString("PreRevertDialog.ReleaseLocks"));
                lockButton.setToolTipText(Messages.getString("PreRevertDialog.ReleaseLocksTip"));
                // Checked means release locks, and the value is stored directly rather than
                // inverted.
                lockButton.setSelection(params.doReleaseLocks());
                lockButton.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Changing lock release also rebuilds the preview, so the details from
                        // getDetail are shown again after the change.
                        getRevertParams().setReleaseLocks(lockButton.getSelection());

                        refreshRevertContent();
                    }

                });
            }

            // Revert content preview
            Group detailsGroup = new Group(area, SWT.SHADOW_ETCHED_IN);
            detailsGroup.setLayout(new GridLayout(1, true));

            GridData detailsData = new GridData(SWT.FILL, SWT.FILL, true, true);
            detailsGroup.setLayoutData(detailsData);
            detailsGroup.setText(Messages.getString("PreRevertDialog.Details")); //$NON-NLS-1$
            ScrolledComposite scrolledComposite = new ScrolledComposite(detailsGroup, SWT.V_SCROLL);

            // Expansion is off in both directions, so the viewport shows the text at the text's
            // own size and scrolls once that size is taller than the 120-pixel area. This is why
            // the text is resized explicitly.
            scrolledComposite.setExpandVertical(false);
            scrolledComposite.setExpandHorizontal(false);

            detailsData = new GridData(SWT.FILL, SWT.FILL, true, true);
            // heightHint 120 sets the preferred height of the scrolling viewport.
            detailsData.heightHint = 120;
            scrolledComposite.setLayoutData(detailsData);

            revertContentText = new Text(scrolledComposite, SWT.MULTI);

            // Must come after revertContentText is created, since refresh writes into it. It comes
            // before computeSize so the initial size fits the first content.
            refreshRevertContent();

            detailsData = new GridData(SWT.FILL, SWT.FILL, true, true);
            revertContentText.setLayoutData(detailsData);
            revertContentText.setEditable(false);

            scrolledComposite.setContent(revertContentText);
            // With default hints, computeSize measures the text's preferred size for its current
            // content with no width limit.
            Point point = revertContentText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // The text size and the scroll minimum are set here from the content present at
            // creation. refreshRevertContent resizes the text to each new content.
            revertContentText.setSize(point);
            scrolledComposite.setMinSize(point);

        }

        getShell().setText(Messages.getString("PreRevertDialog.Title"));
        setTitle(Messages.getString("PreRevertDialog.Title"));
        setMessage(Messages.getString("PreRevertDialog.Description"));
        return area;
    }

    /**
     * Sections are built in this order: undeleted references, modified elements, deleted elements,
     * moves. Each section is emitted only when non-empty and is followed by a blank line, and
     * entries keep the order in which the details return them, without sorting.
     */
    void refreshRevertContent() {
        StringBuilder content = new StringBuilder();
        IRevertDetails revertDetail = params.getDetail();
        ISymbolService symbolService = revertDetail.getSymbolService();

        if (!revertDetail.getUndeletedElements().isEmpty()) {
            content.append(Messages.getString("PreRevertDialog.Details.ToRecreate")); //$NON-NLS-1$
            content.append("\n"); //$NON-NLS-1$
            // Undeleted entries are ObRef references, so getFullName is called with references
            // here and with IElements in the next two sections.
            for (ObRef el : revertDetail.getUndeletedElements()) {
                content.append(" - "); //$NON-NLS-1$

                content.append(symbolService.getFullName(el));
                content.append("\n"); //$NON-NLS-1$
            }
            content.append("\n"); //$NON-NLS-1$
        }

        if (!revertDetail.getModifiedElements().isEmpty()) {
            content.append(Messages.getString("PreRevertDialog.Details.ToRevert")); //$NON-NLS-1$
            content.append("\n"); //$NON-NLS-1$
            for (IElement el : revertDetail.getModifiedElements()) {
                content.append(" - "); //$NON-NLS-1$

                content.append(symbolService.getFullName(el));
                content.append("\n"); //$NON-NLS-1$
            }
            content.append("\n"); //$NON-NLS-1$
        }

        if (!revertDetail.getDeletedElements().isEmpty()) {
            content.append(Messages.getString("PreRevertDialog.Details.ToDelete")); //$NON-NLS-1$
            content.append("\n"); //$NON-NLS-1$
            for (IElement ref : revertDetail.getDeletedElements()) {
                content.append(" - "); //$NON-NLS-1$

                content.append(symbolService.getFullName(ref));
                content.append("\n"); //$NON-NLS-1$
            }
            content.append("\n"); //$NON-NLS-1$
        }

        if (!revertDetail.getMoves().isEmpty()) {
            content.append(Messages.getString("PreRevertDialog.Details.MovesToRevert")); //$NON-NLS-1$
            content.append("\n"); //$NON-NLS-1$
            // Each move shows the moved element's short name, then its old and new parents' full
            // names on separate indented lines.
            for (IElementMove move : revertDetail.getMoves()) {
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
        revertContentText.setText(content.toString());
        // The viewport scrolls over the text's size, so the text follows its content.
        revertContentText.setSize(revertContentText.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Init method doing nothing
     */
    public void init() {
        // empty for construction
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }
}
