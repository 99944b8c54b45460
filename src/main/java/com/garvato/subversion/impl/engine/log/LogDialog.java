/*
 * Shows a version-control log as a non-blocking dialog: a virtual table of revisions with
 * revision, author, date and a one-line summary sits above a text area that shows the full message
 * of the selected entry. A LogLoader runs on its own thread and appends up to 100 entries from the
 * ICmsLog to the shared loadedEntries list. It marshals each widget change to the UI thread, where
 * growing the table's item count makes SWT fire SetData and RevisionTableDataSetter fill each row
 * from the list by index. A right-click menu runs the DiffMergeEngine over the dialog's element
 * selection at the chosen revision, under a progress dialog. init starts the loader that
 * createRevisionTable builds, so the content area has to be created first.
 */
package com.garvato.subversion.impl.engine.log;

import com.garvato.modelio.api.model.IImageService;
import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.ui.ModelioDialog;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.ICmsLog;
import com.garvato.modelio.internal.cms.ICmsLogEntry;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.TransactionStillOpenException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.diffmerge.DiffMergeEngine;
import com.garvato.subversion.impl.gui.Resources;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class LogDialog extends ModelioDialog {

    private Text messageText;
    private ISymbolService symbolService;
    private Tree tree;
    private IModelingSession modelingSession;
    private Image okImage;
    private Image warningImage;
    /**
     * Virtual table whose item count follows loadedEntries.size(), so row i always shows
     * loadedEntries.get(i).
     */
    Table revisionTable;
    private LogLoader logLoader;
    private DiffMergeEngine diffMergeEngine;
    private Collection<IElement> selection;
    private ICmsLog log;
    /**
     * The loader thread appends to this list and the UI thread reads it by row index in SetData;
     * entries are only ever added, never removed or reordered.
     */
    List<ICmsLogEntry> loadedEntries = new ArrayList<>(1000);

    public LogDialog(Shell parentShell, IModelingSession mdaSession, ICmsLog log, Collection<IElement> selection,
            ISymbolService symbolService, Resources resources, DiffMergeEngine diffMergeEngine) {
        super(parentShell);
        this.symbolService = symbolService;
        this.modelingSession = mdaSession;
        this.log = log;
        this.diffMergeEngine = diffMergeEngine;
        this.selection = selection;
        // The returned images belong to this dialog, which disposes them with its shell.
        okImage = buildGoodImage(parentShell.getDisplay(), resources.getImage("icons/dot16.png"));
        warningImage = buildGoodImage(parentShell.getDisplay(), resources.getImage("icons/warning.png"));
        setBlockOnOpen(false); // The dialog must not block

    }

    /**
     * @param src
     *            the source image icon from an eclipse plug-in.
     * @return a copy of the source image, scaled to the size of the images given by
     *         IImageService.getStereotypedImage()
     */
    private Image buildGoodImage(Display display, Image src) {

        // The stereotyped image of the model root serves only as a size reference, so every icon
        // built here matches the model icon size.
        IImageService bitmapService = Modelio.getInstance().getImageService();
        Image dummyImage = bitmapService.getStereotypedImage(modelingSession.getModel().getRoot(), null, true);
        Rectangle goodRect = dummyImage.getBounds();
        Rectangle srcRect = src.getBounds();

        Image ret = new Image(display, goodRect.width, goodRect.height);

        // With equal heights the source is drawn unscaled at the origin, and any width beyond the
        // target is cut off.
        if (srcRect.height == goodRect.height) {
            GC gc = new GC(ret);
            gc.drawImage(src, 0, 0);
            gc.dispose();
        } else {
            GC gc = new GC(ret);
            // Scales to the target height and keeps the aspect ratio, multiplying before dividing
            // so integer division loses less; a 32x24 source into a 16-high target gives dw =
            // 32*16/24 = 21.
            int dw = srcRect.width * goodRect.height / srcRect.height;
            gc.drawImage(src, 0, 0, srcRect.width, srcRect.height, 0, 0, dw, goodRect.height);
            gc.dispose();
        }
        return ret;
    }

    @Override
    protected void finalize() throws Throwable {
        okImage.dispose();
        super.finalize();
    }

    @Override
    public void addButtonsInButtonBar(Composite parent) {
        // The single Close button carries OK_ID and is the default button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    public Control createContentArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);

        // createRevisionTable also builds the LogLoader, so this must run before init starts it.
        revisionTable = createRevisionTable(area);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        revisionTable.setLayoutData(gd);

        messageText = new Text(area, SWT.MULTI | SWT.BORDER);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        messageText.setLayoutData(gd);

        // The two icons allocated in the constructor are freed when the shell goes away.
        getShell().addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                okImage.dispose();
                warningImage.dispose();
            }
        });

        getShell().setText(Messages.getString("Log.Dialog.Title"));
        setTitle(Messages.getString("Log.Dialog.Title"));
        setMessage(Messages.getString("Log.Dialog.Description"));

        return area;
    }

    private void refreshTree() {

        tree.clearAll(true);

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

    private void setupItem(TreeItem treeItem, ObRef ref) {
        IImageService bitmapService = Modelio.getInstance().getImageService();
        IElement el = modelingSession.findElementById(ref.mc, ref.uuid);
        Image image = bitmapService.getStereotypedImage(el, null, true);
        treeItem.setText(symbolService.getFullName(ref));
        treeItem.setImage(image);
        treeItem.setData(ref);
    }

    @Override
    public void init() {

        // Loading runs off the UI thread so the dialog stays responsive; the loader touches
        // widgets only through syncExec.
        new Thread(logLoader).start();
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }

    /**
     * Orders refs by full name; refs that share a full name collapse to the last one met.
     */
    private Collection<ObRef> getSortedRefsByName(Collection<ObRef> refs) {

        SortedMap<String, ObRef> sortedMap = new TreeMap<String, ObRef>();

        for (ObRef entry : refs) {
            sortedMap.put(symbolService.getFullName(entry), entry);
        }

        return sortedMap.values();

    }

    /**
     * Same ordering for elements; duplicates by full name keep only the last element.
     */
    private Collection<IElement> getSortedByName(Collection<IElement> elements) {

        SortedMap<String, IElement> sortedMap = new TreeMap<String, IElement>();

        for (IElement entry : elements) {
            sortedMap.put(symbolService.getFullName(entry), entry);
        }

        return sortedMap.values();

    }

    @Override
    protected void buttonPressed(int buttonId) {

        // Presses of button id 10 are swallowed; every other id goes to the inherited handling.
        if (buttonId == 10) {
            // ignored
        } else {
            super.buttonPressed(buttonId);
        }

    }

    private Table createRevisionTable(Composite parent) {

        // VIRTUAL creates rows lazily from a count that starts at zero; SINGLE means the
        // diff/merge menu gets at most one selected item.
        revisionTable = new Table(parent, SWT.VIRTUAL | SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        revisionTable.setItemCount(0);
        revisionTable.addListener(SWT.SetData, new RevisionTableDataSetter(revisionTable));

        revisionTable.setLinesVisible(true);
        revisionTable.setHeaderVisible(true);

        // Column order here must match the setText indices 0 to 3 used in RevisionTableDataSetter.
        TableColumn column = new TableColumn(revisionTable, SWT.RIGHT);
        column.setText(Messages.getString("Log.Dialog.RevisionTable.Header.Revision"));
        column.setWidth(60);
        column = new TableColumn(revisionTable, SWT.LEFT);
        column.setText(Messages.getString("Log.Dialog.RevisionTable.Header.Author"));
        column.setWidth(100);
        column = new TableColumn(revisionTable, SWT.LEFT);
        column.setText(Messages.getString("Log.Dialog.RevisionTable.Header.Date"));
        column.setWidth(250);
        column = new TableColumn(revisionTable, SWT.LEFT);
        column.setText(Messages.getString("Log.Dialog.RevisionTable.Header.Message"));
        column.setWidth(400);
        revisionTable.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                TableItem item = (TableItem) e.item;
                // The data was attached by RevisionTableDataSetter when the row was materialized.
                ICmsLogEntry logEntry = (ICmsLogEntry) item.getData();
                refreshMessageText(logEntry);
                refreshChanges(logEntry);
            }
        });
        revisionTable.addMenuDetectListener(new LogTableMenuListener());
        // Caps the log at 100 entries.
        logLoader = new LogLoader(log, loadedEntries, 100);
        return revisionTable;
    }

    void refreshChanges(ICmsLogEntry logEntry) {

    }

    void refreshMessageText(ICmsLogEntry logEntry) {
        // A null message shows as an empty text area.
        messageText.setText(logEntry.getMessage() == null ? "" : logEntry.getMessage());
    }

    DiffMergeEngine getEngine() {
        return diffMergeEngine;
    }

    /**
     * Builds a fresh popup menu on each right-click and disposes it once it closes.
     */
    class LogTableMenuListener implements MenuDetectListener {

        @Override
        public void menuDetected(MenuDetectEvent event) {

            // The selection is captured when the menu opens and used later, when the menu item is
            // clicked.
            TableItem selectedItems[] = revisionTable.getSelection();
            Menu menu = new Menu(getShell(), (SWT.POP_UP));
            final Display display = getShell().getDisplay();

            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(Messages.getString("Log.Dialog.RevisionTable.DiffMergeMenu"));
            item.addListener(SWT.Selection, new Listener() {

                @Override
                public void handleEvent(Event e) {

                    runDiffMerge(selectedItems);
                }
            });

            menu.setLocation(event.x, event.y);
            menu.setVisible(true);
            // This nested event loop keeps the menu up until it hides; clicking the item runs
            // runDiffMerge from inside this loop.
            while (!menu.isDisposed() && menu.isVisible()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
            menu.dispose();
        }

        /**
         * With an empty selection aRevision stays null, and the engine is called with a null
         * revision.
         */
        void runDiffMerge(TableItem[] tableItems) {
            String aRevision = null;

            // The last selected entry gives the revision
            for (TableItem t : tableItems) {
                final ICmsLogEntry logEntry = (ICmsLogEntry) t.getData();
                aRevision = logEntry.getRevision();
            }

            try {
                // A final copy is needed so the anonymous runnable can capture it.
                final String revision = aRevision;
                IRunnableWithProgress op = new IRunnableWithProgress() {

                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        try {
                            getEngine().execute(selection, null, revision, monitor);
                        } catch (SubversionException e) {
                            // Never null, so the warning below always says why.
                            throw new InvocationTargetException(e, SubversionUtils.getLocalizedMessage(e));
                        } catch (TransactionStillOpenException e) {
                            // Wrapping with a localized detail message means the warning shown
                            // below carries that text.
                            throw new InvocationTargetException(e,
                                    Messages.getString("Error.TransactionStillOpenException.detail"));
                        }
                    }
                };
                // fork=true runs the operation on a worker thread and cancelable=true offers a
                // Cancel button; any failure surfaces here as InvocationTargetException.
                new ProgressMonitorDialog(getShell()).run(true, true, op);
            } catch (InvocationTargetException e) {
                // The error is logged and its detail message is shown in the dialog's message area
                // instead of a separate popup.
                getEngine().getLogService().error(e);
                setWarningMessage(e.getLocalizedMessage());
            } catch (InterruptedException e) {
                // cancelled by the user
            }
        }

    }

    /**
     * Fills one virtual row on demand from loadedEntries.
     */
    private final class RevisionTableDataSetter implements Listener {

        private final Table table;
        private final DateFormat dateFormat;

        public RevisionTableDataSetter(Table table) {
            this.table = table;
            // FULL date style with LONG time style, in the default locale.
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG);
        }

        @Override
        public void handleEvent(Event event) {
            TableItem item = (TableItem) event.item;
            // The row index is also the list index, because the item count is never set above
            // loadedEntries.size().
            int index = table.indexOf(item);
            ICmsLogEntry logEntry = loadedEntries.get(index);
            item.setText(0, logEntry.getRevision() == null ? "<unkownn>" : logEntry.getRevision());
            item.setText(1, logEntry.getAuthor() == null ? "<unknown>" : logEntry.getAuthor());
            item.setText(2, logEntry.getDate() == null ? "<unknown>" : dateFormat.format(logEntry.getDate()));
            item.setText(3, getSummary(logEntry.getMessage()));
            // The entry is stored on the row for the selection listener and the context menu.
            item.setData(logEntry);

        }

        /**
         * Cuts at the first newline; if that line is over 100 characters, cuts at the last space
         * at or before index 100, and otherwise at 100. A 150-character line with spaces at 40 and
         * 95 gives its first 95 characters, the same line without spaces gives 100, and "abc\ndef"
         * gives "abc".
         */
        private String getSummary(String message) {
            if (message == null)
                return "";

            int index = message.indexOf("\n");
            if (index == -1)
                index = message.length();
            if (index > 100)
                index = message.lastIndexOf(" ", 100);
            if (index == -1)
                index = message.length();
            if (index > 100)
                index = 100;

            if (index == -1 || index == message.length())
                return message;
            else
                return message.substring(0, index);
        }
    }

    /**
     * Runs through syncExec from the loader thread.
     */
    private class RevisionTableUpdater implements Runnable {

        public RevisionTableUpdater() {
        }

        @Override
        public void run() {
            // Must run on the UI thread. Growing the count makes SWT request the new rows via
            // SetData. Once the dialog is closed there is no table left to grow.
            if (!revisionTable.isDisposed()) {
                revisionTable.setItemCount(loadedEntries.size());
            }
        }
    }

    private class LogLoader implements Runnable {

        /**
         * Counts down from linesToLoad, so at most that many entries are read.
         */
        private int remaining;
        private Runnable tableUpdater = new RevisionTableUpdater();
        /**
         * Fetched at construction, which therefore needs the dialog's shell to exist already.
         */
        Display display = getShell().getDisplay();
        private List<ICmsLogEntry> toLoad;
        private ICmsLog source;

        public LogLoader(ICmsLog source, List<ICmsLogEntry> toLoad, int linesToLoad) {
            remaining = linesToLoad;
            this.toLoad = toLoad;
            this.source = source;
        }

        @Override
        public void run() {
            // Shows the busy cursor for the whole read.
            setCursor(SWT.CURSOR_APPSTARTING);
            try {
                // Stops reading once the user has closed the dialog.
                while(remaining > 0 && !revisionTable.isDisposed() && source.hasNext()){
                    toLoad.add(source.next());
                    remaining--;
                    // With 100 to load, the table grows after entries 10, 20 and so on up to 100.
                    if(remaining % 10 == 0)
                        display.syncExec(tableUpdater);
                }
                // Final refresh for a log that ends between multiples of ten; with 37 entries it
                // adds rows 31 to 37.
                display.syncExec(tableUpdater);
            } catch (final CmsDriverException e) {
                // Errors from hasNext or next end loading; the entries read so far stay in the
                // table.
                getEngine().getLogService().error(e);
                display.syncExec(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The dialog may already be closed, in which case there is no shell to
                        // show the warning on.
                        if (getShell() != null) {
                            setWarningMessage(e.getLocalizedMessage());
                        }
                    }
                });
            } finally {
                // Runs even after a driver error, so the cursor is always restored.
                setCursor(SWT.CURSOR_ARROW);
            }
        }

        private void setCursor(final int cursorId) {
            // Widgets may only be touched on the UI thread, so the change is marshalled there and
            // the loader waits for it.
            display.syncExec(new Runnable() {

                @Override
                public void run() {
                    Cursor cursor = display.getSystemCursor(cursorId);
                    // The shell is gone once the dialog is closed.
                    if (getShell() != null) {
                        getShell().setCursor(cursor);
                    }
                }
            });

        }

    }

}
