/*
 * Drives the module's versioning actions on project A or B as users run them, answering each
 * dialog with queued answers and collecting result dialogs through report(). After each action the
 * tests check the model (names, owners, flags), the repository read with SVNKit (locks, file
 * contents, revisions, log entries) and the text the dialogs showed. Project B holds or commits
 * locks and changes, so the tests cover conflicts and updates as seen from A. The change-tracking
 * note is read directly, and in one test reloaded, to check the records the commit relies on.
 */
package com.garvato.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.modelio.core.model.impl.Metamodel;
import com.garvato.modelio.core.model.impl.Model;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.utils.ModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

/**
 * The versioning jobs as users run them: Add, CancelAdd, CheckOut, CheckIn, Update and Revert from
 * the module's actions with their dialogs, and the change tracking that feeds them.
 */
public class VersioningTest extends TwoProjectsTestCase {
	private static final String OK = IDialogConstants.OK_LABEL;

	/**
	 * Searches depth first through nested composites and returns the first button whose text
	 * equals the label exactly, or null. A nested composite without a match does not end the
	 * search, so its sibling controls are still checked.
	 */
	private static Button button(Composite parent, String label) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && ((Button) c).getText().equals(label)) {
				return (Button) c;
			} else if (c instanceof Composite) {
				Button found = button((Composite) c, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The content of the first local change-keeper note on project A's UML project, where the
	 * change tracking writes its records.
	 */
	private String note() {
		return ModelUtils.getFirstLocalNote(this.a.getModelingSession().getModel().getUmlProject(),
				SubversionEngine.CHANGEKEEPER_NOTE_TYPE).getContent();
	}

	@Test
	public void checkOutUpdatesLocksAndMakesEditable() throws Exception {
		IElement customerB = in(this.b, this.customer);
		// B locks P, renames Customer to Client and commits, so A's copy is out of date before A
		// checks out.
		checkOutThroughPeer(this.b, in(this.b, this.p));
		change(this.b, m -> ((Element) customerB).setName("Client"));
		this.b.getPeerMdac().commit(List.of(in(this.b, this.p)), true, "rename", MONITOR);

		List<String> result = new ArrayList<>();
		// The first dialog asks for the lock comment (its first text field gets "my lock"). The
		// second is the result dialog, which report() records.
		DialogAnswerer answers = answer().then(s -> {
			DialogAnswerer.fields(s).get(0).setText("my lock");
			DialogAnswerer.press(s, OK);
		}).then(report(result));
		runAnswered(this.a, "CheckOut", answers, this.p);

		// CheckOut updates before it locks: A already sees B's rename. P and its classes become
		// editable, and Q, which was not selected, stays read-only.
		assertEquals("Client", this.customer.getName());
		assertEquals("M", flags(this.p));
		assertEquals("M", flags(this.customer));
		assertEquals("ML", flags(this.q));
		assertEquals("alice", lock(this.p).getOwner());
		assertEquals("my lock", lock(this.p).getComment());
		// The lock is recursive: Order, a child of P, is locked for alice too.
		assertEquals("alice", lock(this.order).getOwner());
		assertNull(lock(this.q));
		assertEquals(List.of(Messages.getString("PostUpdateDialog.Title"),
				Messages.getString("PostUpdateDialog.ImportedElements"), "P", "P.Client",
				Messages.getString("PostGetLockDialog.LockedElements"), "P", "P.Client", "P.Order"), result);
	}

	@Test
	public void checkOutReportsTheLockOfTheOtherUser() throws Exception {
		// B holds the lock on P, so A's CheckOut can only report the failure: P stays read-only,
		// the report names P after the not-locked header with bob as the holder, and it has no
		// locked section.
		checkOutThroughPeer(this.b, in(this.b, this.p));

		List<String> result = new ArrayList<>();
		runAnswered(this.a, "CheckOut", answer().press(OK).then(report(result)), this.p);

		assertEquals("ML", flags(this.p));
		assertEquals("bob", lock(this.p).getOwner());
		String lines = String.join("\n", result);
		assertTrue(lines, lines.contains(Messages.getString("PostGetLockDialog.NotLockedElements") + "\nP: "));
		assertTrue(lines, lines.contains("locked by bob"));
		assertFalse(lines, lines.contains(Messages.getString("PostGetLockDialog.LockedElements")));
	}

	@Test
	public void addLocksTheReadOnlyPackageFirst() throws Exception {
		// X is created under a read-only P, so the change tracking leaves it without flags.
		Element x = create(this.a, "Class", this.p, "X");
		assertEquals("", flags(x));

		List<String> result = new ArrayList<>();
		runAnswered(this.a, "Add", answer().then(report(result)), x);

		// Add first takes the lock on P (now editable and owned by alice), then marks X as added.
		// The report starts with the Add title, lists P as locked and ends with P.X as added.
		assertEquals("A", flags(x));
		assertEquals("M", flags(this.p));
		assertEquals("alice", lock(this.p).getOwner());
		assertEquals(Messages.getString("PostAddDialog.Title"), result.get(0));
		String lines = String.join("\n", result);
		assertTrue(lines, lines.contains(Messages.getString("PostGetLockDialog.LockedElements") + "\nP\n"));
		assertTrue(lines, lines.endsWith(Messages.getString("PostAddDialog.AddedElements") + "\nP.X"));
	}

	@Test
	public void addUnderAnEditablePackageNeedsNoLockAndItsReportCopies() throws Exception {
		Element x = create(this.a, "Class", this.p, "X");
		// X was created before P became editable, so it still has no flags and must be added
		// explicitly.
		checkOutThroughPeer(this.a, this.p);
		assertEquals("", flags(x));

		List<String> result = new ArrayList<>();
		// The copy button is pressed first, and the report is then read from the same shell. The
		// expected report has no lock section, because P is already editable.
		runAnswered(this.a, "Add", answer().then(s -> {
			DialogAnswerer.press(s, Messages.getString("PostUpdateDialog.CopyToClipboard"));
			report(result).accept(s);
		}), x);

		assertEquals("A", flags(x));
		assertEquals(List.of(Messages.getString("PostAddDialog.Title"), Messages.getString("PostAddDialog.AddedElements"),
				"P.X"), result);
	}

	@Test
	public void addIsRefusedWhileTheOtherUserHoldsTheLock() throws Exception {
		// P is locked by bob, so A cannot lock it. X stays unflagged, P stays read-only, and the
		// report lists X as not added and P as not locked.
		checkOutThroughPeer(this.b, in(this.b, this.p));
		Element x = create(this.a, "Class", this.p, "X");

		List<String> result = new ArrayList<>();
		runAnswered(this.a, "Add", answer().then(report(result)), x);

		assertEquals("", flags(x));
		assertEquals("ML", flags(this.p));
		String lines = String.join("\n", result);
		assertTrue(lines, lines.contains(Messages.getString("PostAddDialog.NotAddedElements") + "\nP.X"));
		assertTrue(lines, lines.contains(Messages.getString("PostGetLockDialog.NotLockedElements") + "\nP: "));
		assertTrue(lines, lines.contains("locked by bob"));
		assertFalse(lines, lines.contains(Messages.getString("PostAddDialog.AddedElements")));
	}

	@Test
	public void cancelAddClearsTheAddedChildrenToo() throws Exception {
		// With P editable, R and Y created under it are flagged as added as soon as they are
		// created.
		checkOutThroughPeer(this.a, this.p);
		Element r = create(this.a, "Package", this.p, "R");
		Element y = create(this.a, "Class", r, "Y");
		assertEquals("A", flags(r));
		assertEquals("A", flags(y));

		// CancelAdd is run on R alone; Y, its child, loses its flag too, and a later commit of P
		// leaves R out of the repository.
		runAnswered(this.a, "CancelAdd", answer(), r);

		assertEquals("", flags(r));
		assertEquals("", flags(y));
		this.a.getPeerMdac().commit(List.of(this.p), true, "without R", MONITOR);
		assertTrue(inRepository(this.p));
		assertFalse(inRepository(r));
	}

	@Test
	public void checkInCommitsRenamesMovesDeletionsAndAdditionsInOneRevision() throws Exception {
		checkOutThroughPeer(this.a, this.p, this.q);
		change(this.a, m -> this.customer.setName("Client"));
		move(this.a, this.customer, this.q);
		change(this.a, m -> this.order.delete());
		Element invoice = create(this.a, "Class", this.p, "Invoice");
		// Rename, move, deletion and addition are all made before this revision number is read;
		// the check-in must raise it by exactly one.
		long before = head();

		List<String> result = new ArrayList<>();
		// The second text field of the pre-commit dialog holds the commit message.
		DialogAnswerer answers = answer().then(s -> {
			DialogAnswerer.fields(s).get(1).setText("first changes");
			DialogAnswerer.press(s, OK);
		}).then(report(result));
		runAnswered(this.a, "CheckIn", answers, this.root);

		assertEquals(before + 1, head());
		// Reads the log entry of the head revision alone, with its changed paths. The file of
		// Customer, whose path is still computed after its rename and move, is shown as modified
		// and not as deleted and added again.
		SVNLogEntry entry = (SVNLogEntry) open(this.url).log(new String[] { "" }, null, head(), head(), true, false)
				.iterator().next();
		assertEquals("first changes", entry.getMessage());
		assertEquals("alice", entry.getAuthor());
		Map<String, SVNLogEntryPath> paths = entry.getChangedPaths();
		assertEquals('A', paths.get("/" + path(invoice)).getType());
		assertEquals('D', paths.get("/" + path(this.order)).getType());
		assertEquals('M', paths.get("/" + path(this.customer)).getType());
		assertTrue(content(this.customer).contains("Client"));
		// Ownership is stored in the owner's file: after the move, Q's content holds Customer's
		// identifier and P's no longer does.
		assertTrue(content(this.q).contains(this.customer.getIdentifier()));
		assertFalse(content(this.p).contains(this.customer.getIdentifier()));
		// By default the check-in releases every lock, so each element is read-only again and has
		// no lock in the repository.
		for (IElement e : List.of(this.p, this.q, this.customer, invoice)) {
			assertEquals(e.getName(), "ML", flags(e));
			assertNull(e.getName(), lock(e));
		}
		// The change-tracking note is left in its empty form once the commit has used its records.
		assertEquals("0\n0\n", note());
		String shown = answers.shown.get(0);
		assertTrue(shown, shown.contains(Messages.getString("PreCommitDialog.Details.Added.header") + "\n - P.Invoice"));
		assertTrue(shown, shown.contains(Messages.getString("PreCommitDialog.Details.Deleted.header")));
		assertTrue(shown, shown.contains(Messages.getString("PreCommitDialog.Details.Moved.header") + "\n - Client :"));
		assertEquals(Messages.getString("PostCommitDialog.Title"), result.get(0));
		assertTrue(result.toString(), result.containsAll(List.of("P.Invoice", "Q.Client", "Q")));
	}

	@Test
	public void checkInKeepsTheLocksWhenAsked() throws Exception {
		checkOutThroughPeer(this.a, this.p);
		change(this.a, m -> this.customer.setName("Client"));

		DialogAnswerer answers = answer().then(s -> {
			// Pressing the release-locks control turns the release off, so after the rename is
			// committed Customer stays editable and locked by alice.
			DialogAnswerer.press(s, Messages.getString("PreCommitDialog.ReleaseLocks"));
			DialogAnswerer.press(s, OK);
		}).then(report(new ArrayList<>()));
		runAnswered(this.a, "CheckIn", answers, this.p);

		assertTrue(content(this.customer).contains("Client"));
		assertEquals("M", flags(this.customer));
		assertEquals("alice", lock(this.customer).getOwner());
	}

	@Test
	public void checkInNeedingANonVersionedElementIsBlocked() throws Exception {
		// X is created under a read-only Q, so it is never versioned. The reference from Customer
		// to X makes the commit depend on an element that the repository lacks.
		Element x = create(this.a, "Class", this.q, "X");
		checkOutThroughPeer(this.a, this.p);
		change(this.a, m -> this.customer.setReference("Parent", x));
		long before = head();

		// A one-element array lets the dialog callback store the button state for the assertions
		// after the run.
		boolean[] okEnabled = new boolean[1];
		DialogAnswerer answers = answer().then(s -> {
			okEnabled[0] = button(s, OK).isEnabled();
			DialogAnswerer.press(s, IDialogConstants.CANCEL_LABEL);
		});
		runAnswered(this.a, "CheckIn", answers, this.p);

		assertFalse(okEnabled[0]);
		String shown = answers.shown.get(0);
		// The pre-commit dialog names the missing element and the element that needs it, keeps OK
		// disabled and is cancelled; no revision is made and Customer stays editable.
		assertTrue(shown, shown.contains(Messages.getString("PreCommitDialog.Details.NonVersioned") + "\n"
				+ Messages.getString("PreCommitDialog.Details.NonVersioned.line", "Q.X", "Class", "P.Customer", "Class")));
		assertEquals(before, head());
		assertEquals("M", flags(this.customer));
	}

	@Test
	public void updateBringsTheRevisionOfTheOtherProject() throws Exception {
		checkOutThroughPeer(this.a, this.p, this.q);
		change(this.a, m -> this.customer.setName("Client"));
		move(this.a, this.customer, this.q);
		change(this.a, m -> this.order.delete());
		Element invoice = create(this.a, "Class", this.p, "Invoice");
		// A commits the rename, move, deletion and addition. B, which imported the repository
		// earlier, then updates its root.
		this.a.getPeerMdac().commit(List.of(this.root), true, "changes", MONITOR);

		List<String> result = new ArrayList<>();
		runAnswered(this.b, "Update", answer().press(OK).then(report(result)), in(this.b, this.root));

		// B's elements are found by A's identifiers: Customer is renamed and under Q, Order is
		// gone, and Invoice exists under P but is read-only for B.
		IElement customerB = in(this.b, this.customer);
		assertEquals("Client", customerB.getName());
		assertEquals(in(this.b, this.q), customerB.getCompositionOwner());
		assertNull(in(this.b, this.order));
		assertEquals(in(this.b, this.p), in(this.b, invoice).getCompositionOwner());
		assertEquals("ML", flags(in(this.b, invoice)));
		String lines = String.join("\n", result);
		assertTrue(lines, lines.contains(Messages.getString("PostUpdateDialog.CreatedElements") + "\nP.Invoice"));
		assertTrue(lines, lines.contains(Messages.getString("PostUpdateDialog.DeletedElements") + "\nP.Order"));
		assertTrue(lines, lines.contains("Q.Client"));
	}

	@Test
	public void revertRestoresTheWorkingCopyVersionAndReleasesTheLocks() throws Exception {
		// P is locked and changed in three ways (a rename, a deletion and an addition) before the
		// revert.
		checkOutThroughPeer(this.a, this.p);
		change(this.a, m -> this.customer.setName("Client"));
		change(this.a, m -> this.order.delete());
		Element added = create(this.a, "Class", this.p, "New");

		DialogAnswerer answers = answer().press(OK);
		runAnswered(this.a, "Revert", answers, this.p);

		assertEquals("Customer", this.customer.getName());
		// The deleted Order comes back as a new object, so it is looked up again by identifier.
		// The added class New is no longer valid.
		IElement orderBack = in(this.a, this.order);
		assertEquals("Order", orderBack.getName());
		assertEquals(this.p, orderBack.getCompositionOwner());
		assertFalse(added.isValid());
		// The revert releases the locks, leaving each element read-only and unlocked.
		for (IElement e : List.of(this.p, this.customer, orderBack)) {
			assertEquals(e.getName(), "ML", flags(e));
			assertNull(e.getName(), lock(e));
		}
		// The pre-revert dialog lists Order as to be recreated and New as to be deleted.
		String shown = answers.shown.get(0);
		assertTrue(shown, shown.contains(Messages.getString("PreRevertDialog.Details.ToRecreate") + "\n - P.Order"));
		assertTrue(shown, shown.contains(Messages.getString("PreRevertDialog.Details.ToDelete") + "\n - P.New"));
	}

	@Test
	public void changeTrackingAddsNewNodesAndRecordsMovesAndDeletions() throws Exception {
		checkOutThroughPeer(this.a, this.p, this.q);
		// Only new elements under an editable owner are flagged as added: Z under P gets "A", and
		// R under the read-only root does not.
		Element underEditable = create(this.a, "Class", this.p, "Z");
		Element underReadOnly = create(this.a, "Package", this.root, "R");
		move(this.a, this.customer, this.q);
		change(this.a, m -> this.order.delete());

		assertEquals("A", flags(underEditable));
		assertEquals("", flags(underReadOnly));
		String note = note();
		// The note starts with one move of Customer from P to Q, then one record naming P, then
		// one deletion of Order, each with type names and identifiers.
		assertTrue(note, note.startsWith("1\nClass\n" + this.customer.getIdentifier() + "\nPackage\n"
				+ this.p.getIdentifier() + "\nPackage\n" + this.q.getIdentifier() + "\n1\nPackage\n"
				+ this.p.getIdentifier() + "\n1\nClass\n" + this.order.getIdentifier()));

		// the records are read back from the note
		this.a.getEngine().unloadChangeKeeper();
		// Although only P is committed, Q's file in the repository afterwards owns Customer, so
		// the recorded move brings Q into the commit.
		this.a.getPeerMdac().commit(List.of(this.p), true, "tracked", MONITOR);
		assertFalse(inRepository(this.order));
		assertTrue(content(this.q).contains(this.customer.getIdentifier()));
		assertTrue(inRepository(underEditable));
	}

	@Test
	public void operationsStartedInAnOpenTransactionAreRefused() throws Exception {
		// The transaction stays open while the actions run, and X is created inside it.
		ITransaction t = this.a.getModelingSession().createTransaction("still open");
		Element x = ((Model) this.a.getModelingSession().getModel()).createElement("Class", null, this.p,
				Metamodel.OWNED_ELEMENT);
		String detail = Messages.getString("Error.TransactionStillOpenException.detail");
		try {
			// CheckOut shows its comment dialog first; the second dialog is the error, made of its
			// title, a blank line and the detail.
			DialogAnswerer answers = answer().press(OK).press(OK);
			runAnswered(this.a, "CheckOut", answers, this.p);
			assertEquals(Messages.getString("Error.TransactionStillOpenException.title") + "\n\n" + detail + "\n",
					answers.shown.get(1));

			answers = answer().press(OK);
			runAnswered(this.a, "Add", answers, x);
			// Add shows the same detail under the generic error title as its first dialog.
			assertEquals(Messages.getString("Error") + "\n\n" + detail + "\n", answers.shown.get(0));
		} finally {
			// Rolling back in finally keeps the session from staying inside the open transaction
			// if an assertion fails.
			this.a.getModelingSession().rollback(t);
		}
		// The refused CheckOut changed nothing: P is still read-only and unlocked.
		assertEquals("ML", flags(this.p));
		assertNull(lock(this.p));
	}
}
