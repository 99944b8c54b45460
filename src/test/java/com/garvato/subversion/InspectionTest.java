/*
 * Tests the inspecting actions on two projects that TwoUsersTestCase connects to one repository at
 * url. Each test first builds a state with checkOut, change, create and commit on one or both
 * projects. It then queues dialog answers, runs the action on a selection and calls pump, which
 * dispatches events until every answer has been given. The rows or texts read from the dialogs are
 * compared with message keys and literal texts, or with what SVNKit reads from the repository.
 */
package com.garvato.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.log.LogDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * The inspecting jobs: Informations (with breaking a lock), ShowLog, DiffMerge and CreateTag.
 */
public class InspectionTest extends TwoUsersTestCase {

	@Test
	public void informationsListsTheStateAndBreaksTheOtherUsersLock() throws Exception {
		twoProjects("Customer", "Order", "Item");
		IElement billing = child(model(this.a), "Billing");
		IElement item = child(model(this.a), "Item");
		IElement customer = child(model(this.a), "Customer");
		// A locks the model, Billing, Item and Customer, with an empty comment, so that they can
		// be changed.
		checkOut(this.a, "", model(this.a), billing, item, customer);
		// Each change below fills one group of the dialog: a move, a deletion, an addition, and an
		// element whose addition is cancelled, which leaves it unversioned.
		change(this.a, m -> m.move(item, billing, "OwnedElement"));
		change(this.a, m -> customer.delete());
		create(this.a, "Class", model(this.a), "Invoice");
		IElement draft = create(this.a, "Class", model(this.a), "Draft");
		this.a.getPeerMdac().cancelAdd(List.of(draft), new NullProgressMonitor());
		// bob commits Order, which A then lacks, and keeps it locked with a comment
		IElement order = child(model(this.b), "Order");
		checkOut(this.b, "", order);
		change(this.b, m -> ((Element) order).setName("Purchase"));
		commit(this.b, "rename Order", order);
		checkOut(this.b, "pricing", order);

		List<String> state = new ArrayList<>();
		List<String> report = new ArrayList<>();
		DialogAnswerer answers = answer().then(s -> {
			state.addAll(rows(s));
			Tree tree = (Tree) find(s);
			// The second top-level item is the locked-by-another-user group; selecting its
			// children and opening the context menu breaks their locks.
			TreeItem lockedByOther = tree.getItem(1);
			tree.setSelection(lockedByOther.getItems());
			contextMenu(tree);
		}).then(s -> {
			report.addAll(rows(s));
			DialogAnswerer.press(s, "Close");
		});
		run(this.a, "Informations", model(this.a));
		pump(answers);

		// Lock dates are shown with the default date format, so the expected rows build the same
		// text for today.
		String today = DateFormat.getDateInstance().format(new Date());
		assertEquals(List.of(Messages.getString("Information.Dialog.LockedBySelf"),
				"  A locked by alice on " + today + ": ",
				"  Billing locked by alice on " + today + ": ",
				"  Billing.Item locked by alice on " + today + ": ",
				Messages.getString("Information.Dialog.LockedByother"),
				"  Order locked by bob on " + today + ": pricing",
				Messages.getString("Information.Dialog.NotVersioned"), "  Draft",
				Messages.getString("Information.Dialog.ToBeAdded"), "  Invoice",
				Messages.getString("Information.Dialog.ToBeUpdated"), "  Order",
				Messages.getString("Information.Dialog.DeletedInModel"), "  A.Customer",
				Messages.getString("Information.Dialog.Moves"), "  Billing.Item", "    from A", "    to Billing"),
				state);
		// The report lists the elements whose lock was broken and then an empty failure group.
		assertEquals(List.of(Messages.getString("BreakLock.Result.SuccessTitle"), "  Order",
				Messages.getString("BreakLock.Result.FailuresTitle")), report);
		assertNull(open(this.url).getLock("model/Class/" + order.getIdentifier() + ".exml"));
	}

	@Test
	public void showLogListsTheRevisionsAndComparesWithOne() throws Exception {
		twoProjects("Customer");
		IElement model = model(this.b);
		checkOut(this.b, "", model);
		create(this.b, "Class", model, "Invoice");
		commit(this.b, "add Invoice", model);
		IElement customer = child(model(this.a), "Customer");
		checkOut(this.a, "", customer);
		change(this.a, m -> ((Element) customer).setName("Client"));
		commit(this.a, "rename Customer", customer);
		long head = open(this.url).getLatestRevision();

		// on two elements, the revisions of both files, as svn log lists them
		IElement invoice = child(model(this.a), "Invoice");
		List<String> svnLog = new ArrayList<>();
		// Builds the expected rows as "revision|author|message", newest first, from head down to
		// 0, for both files together.
		open(this.url).log(new String[] {path(invoice), path(customer)}, head, 0, false, false,
				e -> svnLog.add(e.getRevision() + "|" + e.getAuthor() + "|" + e.getMessage()));
		List<String> both = new ArrayList<>();
		DialogAnswerer answers = answer().then(s -> {
			// the loader resets the cursor once it has read the whole log
			waitFor(() -> s.getCursor() == s.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			both.addAll(rows(s));
			DialogAnswerer.press(s, "Close");
		});
		run(this.a, "ShowLog", invoice, customer);
		pump(answers);
		assertEquals(svnLog, both);

		List<String> log = new ArrayList<>();
		answers = answer().then(s -> {
			Table table = (Table) find(s);
			waitFor(() -> table.getItemCount() > 2);
			log.addAll(rows(s));
			// Row 1 is bob's revision head-1, and the context menu compares the model with that
			// revision.
			table.setSelection(1);
			contextMenu(table);
		}).then(s -> DialogAnswerer.press(s, "Close"));
		run(this.a, "ShowLog", model(this.a));
		pump(answers);

		assertEquals(head + "|alice|rename Customer", log.get(0));
		assertEquals((head - 1) + "|bob|add Invoice", log.get(1));
		// Older revisions follow; only their order is checked.
		assertTrue(log.toString(), Long.parseLong(log.get(2).split("\\|")[0]) < head - 1);
		// A's check out brought Invoice: only the rename differs from bob's revision
		assertEquals("Diff/merge\nChanged: Class 'Client' Name 'Customer' in the revision, 'Client' in the model",
				answers.shown.get(1));
	}

	@Test
	public void logDialogShowsWhyACompareFailed() throws Exception {
		twoProjects();
		String[] warning = new String[1];
		DialogAnswerer answers = answer().then(s -> {
			Table table = (Table) find(s);
			waitFor(() -> table.getItemCount() > 1);
			// the oldest revision is the empty trunk: nothing to compare with
			table.setSelection(table.getItemCount() - 1);
			// The warning appears inside the log dialog itself and not in a new shell, so the test
			// waits for the dialog's texts to change.
			List<String> before = DialogAnswerer.texts(s);
			contextMenu(table);
			waitFor(() -> !DialogAnswerer.texts(s).equals(before));
			warning[0] = String.join("\n", DialogAnswerer.texts(s));
		});
		run(this.a, "ShowLog", model(this.a));
		pump(answers);

		assertTrue(warning[0], warning[0].contains("No model folder"));
	}

	@Test
	public void closingTheLogWhileItLoadsStopsItsLoader() throws Exception {
		twoProjects();
		Display display = Display.getDefault();
		// the user closes the log as soon as it shows, while its loader reads the revisions; the
		// loader reaches the widgets through the display, where a failure stops the dispatch below
		Listener close = e -> {
			if (e.widget instanceof Shell && ((Shell) e.widget).getData() instanceof LogDialog) {
				// The close is deferred with asyncExec so that the dialog finishes opening first.
				display.asyncExec(((Shell) e.widget)::close);
			}
		};
		display.addFilter(SWT.Show, close);
		try {
			run(this.a, "ShowLog", model(this.a));
			// Events are dispatched for two seconds; an exception the loader raises through the
			// display would come out of readAndDispatch and fail the test.
			long end = System.currentTimeMillis() + 2000;
			waitFor(() -> System.currentTimeMillis() > end);
		} finally {
			// The filter is removed in finally so that it cannot close dialogs after this test.
			display.removeFilter(SWT.Show, close);
		}
	}

	@Test
	public void diffMergeShowsTheDifferencesWithTheTypedRevision() throws Exception {
		twoProjects("Customer");
		IElement customer = child(model(this.a), "Customer");
		checkOut(this.a, "", model(this.a), customer);
		change(this.a, m -> ((Element) customer).setName("Client"));
		commit(this.a, "rename Customer", customer);
		create(this.a, "Class", model(this.a), "Invoice");
		// The latest revision is the rename, so one less is the revision where the class is still
		// named Customer.
		long before = open(this.url).getLatestRevision() - 1;

		DialogAnswerer answers = answer().then(s -> {
			// The second field of the dialog takes the revision to compare with.
			DialogAnswerer.fields(s).get(1).setText(String.valueOf(before));
			DialogAnswerer.press(s, "OK");
		}).then(s -> DialogAnswerer.press(s, "Close"));
		run(this.a, "DiffMerge", model(this.a));
		pump(answers);

		assertTrue(answers.shown.get(0), answers.shown.get(0).contains(this.url.toString()));
		assertEquals("Diff/merge\nChanged: Class 'Client' Name 'Customer' in the revision, 'Client' in the model\n"
				+ "Only in the model: Class 'Invoice' in Package 'A'", answers.shown.get(1));
		// The temporary folder used for the diff is gone after the dialog closes.
		assertFalse(new File(this.tmp.getRoot(), "A/tmp/subversion/diff").exists());
	}

	@Test
	public void createTagCopiesTheRepositoryAfterAFailedName() throws Exception {
		twoProjects("Customer");
		// A sibling of the trunk: tags/v1 under the parent of url.
		String tag = this.url.removePathTail().appendPath("tags/v1", false).toString();
		// Answers the first dialog with the name it offers, then OK on the error, then the
		// filled-in dialog, then OK on the result.
		DialogAnswerer answers = answer()
				// the name offered is the trunk itself, which exists
				.press(Messages.getString("Tag.Dialog.CreateTagButton")).press("OK")
				.then(s -> {
					DialogAnswerer.fields(s).get(0).setText(tag);
					DialogAnswerer.fields(s).get(1).setText("first release");
					DialogAnswerer.press(s, Messages.getString("Tag.Dialog.CreateTagButton"));
				}).press("OK");
		run(this.a, "CreateTag", model(this.a));
		pump(answers);

		assertTrue(answers.shown.get(1), answers.shown.get(1).startsWith(Messages.getString("Error")));
		assertTrue(answers.shown.get(2), answers.shown.get(2).startsWith(Messages.getString("Tag.Dialog.Title")));
		assertTrue(answers.shown.get(3), answers.shown.get(3).contains(Messages.getString("Tag.TagCreated", tag)));
		SVNRepository root = open(this.url.removePathTail());
		long head = root.getLatestRevision();
		SVNLogEntry entry = (SVNLogEntry) root
				.log(new String[] { "" }, null, head, head, true, false).iterator().next();
		assertEquals("first release", entry.getMessage());
		// The tag is a copy of /trunk made in the head revision, with the typed message.
		assertEquals("/trunk", entry.getChangedPaths().get("/tags/v1").getCopyPath());
		assertNotNull(root.info("tags/v1/model/Project", head));
	}
}
