/*
 * Drives the module's maintenance commands on a project whose working copy lives under
 * A/.projectdata in the temporary folder. It checks what they do to the model, the working copy
 * and the repository, and what they report in dialogs. An SVNKit client manager owned by the test
 * reads the working copy's URL and makes foreign commits from a separate checkout, setting up the
 * damage the commands must find. Every command is run with a DialogAnswerer queued beforehand, and
 * pump then processes the dialogs, so indexes into shown follow the order in which dialogs
 * appeared. editConnection and connectionFields script the connection dialog for the credential,
 * switch and relocate tests.
 */
package com.garvato.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.jni.IAccessManager;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.utils.ModelUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc17.db.ISVNWCDb.SVNWCDbOpenMode;
import org.tmatesoft.svn.core.internal.wc17.db.SVNWCDb;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * The maintaining jobs: SynchronizeState, CleanupWorkingCopy, RepairRepository and
 * EditConnectionParameters.
 */
public class MaintenanceTest extends TwoUsersTestCase {

	/**
	 * One client manager serves every direct Subversion operation of the tests; it is built with
	 * default options, so no explicit credentials are passed to it.
	 */
	private final SVNClientManager svn = SVNClientManager.newInstance();

	private File workingCopy() {
		// A fixed path under the JUnit temporary root, which the tests read and change directly,
		// bypassing the module.
		return new File(this.tmp.getRoot(), "A/.projectdata");
	}

	private SVNURL workingCopyUrl() throws Exception {
		// Asks the working copy itself, not the connection note, for its URL, so a switch or
		// relocation can be checked on disk independently of what the module records.
		return this.svn.getWCClient().doInfo(workingCopy(), SVNRevision.UNDEFINED).getURL();
	}

	/** A property of the connection note of A. */
	private String connection(String key) throws IOException {
		Properties p = new Properties();
		// The note content is parsed as Java properties text, so a key that is absent comes back
		// as null; the credential test relies on this for the password.
		p.load(new StringReader(ModelUtils.getFirstLocalNote(project(this.a), RepositoryConnection.NOTE_TYPE).getContent()));
		return p.getProperty(key);
	}

	private boolean workingCopyLocked() throws Exception {
		// A fresh SVNWCDb is opened for each check, so the answer reflects the lock state stored
		// on disk at the moment of the call.
		SVNWCDb db = new SVNWCDb();
		db.open(SVNWCDbOpenMode.ReadWrite, null, false, false);
		try {
			return db.isWCLocked(workingCopy());
		} finally {
			// Closing in finally releases the database even when the lock query throws.
			db.close();
		}
	}

	@Test
	public void synchronizeStateCorrectsFlagsFromTheRepository() throws Exception {
		twoProjects("Customer", "Order", "Item");
		checkOut(this.b, "", child(model(this.b), "Order"));
		IElement customer = child(model(this.a), "Customer");
		IElement order = child(model(this.a), "Order");
		IElement item = child(model(this.a), "Item");
		checkOut(this.a, "", item);
		IAccessManager access = current(this.a).getAccessManager();
		// All three flags are set to the opposite of the repository's state: Customer is unlocked
		// there, Order is locked by bob, and Item is locked by the checkOut just above.
		// SynchronizeState must therefore correct each one.
		change(this.a, m -> {
			access.setCmsLocked(customer, false);
			access.setCmsLocked(order, false);
			access.setCmsLocked(item, true);
		});

		DialogAnswerer answers = answer().press("OK");
		run(this.a, "SynchronizeState", model(this.a));
		pump(answers);

		assertTrue(customer.getElementStatus().isCmsLocked());
		assertTrue(order.getElementStatus().isCmsLocked());
		assertFalse(item.getElementStatus().isCmsLocked());
		// The first dialog is the report. Splitting on either line ending makes the membership
		// test independent of the platform, and containsAll ignores any extra lines.
		List<String> report = List.of(answers.shown.get(0).split("\r?\n"));
		assertTrue(report.toString(), report.containsAll(List.of(
				Messages.getString("Synchronize.corrected.CmsLocked", "A.A.Customer", "Class"),
				Messages.getString("Synchronize.corrected.CmsLockedByOther", "A.A.Order", "Class", "bob"),
				Messages.getString("Synchronize.corrected.CmsUnlocked", "A.A.Item", "Class"))));
	}

	@Test
	public void cleanupReleasesTheWorkingCopyLockOfAnInterruptedOperation() throws Exception {
		twoProjects();
		SVNWCDb db = new SVNWCDb();
		db.open(SVNWCDbOpenMode.ReadWrite, null, false, false);
		// The lock is taken and the database is closed without releasing it, which leaves the same
		// state as an operation cut short; the assertion proves the lock survives the close.
		db.obtainWCLock(workingCopy(), -1, false);
		db.close();
		assertTrue(workingCopyLocked());

		DialogAnswerer answers = answer().press("OK");
		run(this.a, "CleanupWorkingCopy", model(this.a));
		pump(answers);

		assertFalse(workingCopyLocked());
		assertTrue(answers.shown.get(0),
				answers.shown.get(0).contains(Messages.getString("Ui.Command.CleanupWorkingCopy.DoneMsg")));
	}

	@Test
	public void cleanupAndConnectionEditionAreNotOfferedBeforeConnect() throws Exception {
		twoProjects();
		// With the engine stopped, both commands must be reported as not offered.
		this.a.getEngine().stopEngine();

		assertFalse(offered(this.a, "CleanupWorkingCopy", model(this.a)));
		assertFalse(offered(this.a, "EditConnectionParameters", model(this.a)));
	}

	@Test
	public void repairRepositoryReportsAndRepairsWhatTheModelLacks() throws Exception {
		twoProjects("Customer");
		IElement billing = child(model(this.a), "Billing");
		checkOut(this.a, "", billing);
		IElement inner = create(this.a, "Class", billing, "Inner");
		commit(this.a, "add Inner", billing);
		checkOut(this.b, "", model(this.b));
		IElement late = create(this.b, "Class", model(this.b), "Late");
		commit(this.b, "add Late", model(this.b));
		// Another client drops Billing from the model package and deletes Inner, which Billing
		// still lists: Billing is an orphan
		File other = new File(this.tmp.getRoot(), "other");
		// A third checkout, made with the test's own client, edits the repository behind the
		// module's back.
		this.svn.getUpdateClient().doCheckout(this.url, other, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		Path modelFile = other.toPath().resolve("model/Package/" + model(this.a).getIdentifier() + ".exml");
		// Every line of the model package file that mentions Billing's identifier is dropped, so
		// the package no longer lists Billing while Billing's own file stays.
		Files.write(modelFile, Files.readAllLines(modelFile).stream().filter(l -> !l.contains(billing.getIdentifier()))
				.collect(Collectors.toList()));
		// Inner's file is deleted while Billing still refers to it, so Billing is inconsistent in
		// a second way; the report must still name it only once.
		this.svn.getWCClient().doDelete(new File(other, "model/Class/" + inner.getIdentifier() + ".exml"), false, false);
		this.svn.getCommitClient().doCommit(new File[] { other }, false, "drop Billing", null, null, false, false,
				SVNDepth.INFINITY);
		// A's working copy gets Late, its model does not; and holds a file never added
		this.svn.getUpdateClient().doUpdate(workingCopy(), SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
		// A random identifier gives a file name that no element has, and copying Late's file gives
		// it valid content while it stays unversioned.
		Path stray = workingCopy().toPath().resolve("model/Class/" + UUID.randomUUID() + ".exml");
		Files.copy(workingCopy().toPath().resolve("model/Class/" + late.getIdentifier() + ".exml"), stray);

		// orphans to delete, commit result, non-versioned files to delete, files to import, report
		DialogAnswerer answers = answer().press("OK").press("Close").press("OK").press("OK").press("OK");
		run(this.a, "RepairRepository", model(this.a));
		pump(answers);

		// Index 4 is the fifth dialog, the final report, matching the last OK queued.
		String report = answers.shown.get(4);
		assertTrue(report, report.startsWith(Messages.getString("Ui.Command.RepairRepository.Report")));
		assertTrue(report, report.contains(" - " + stray + " is not versioned."));
		assertTrue(report, report.contains(" - A.Late is not imported in the project."));
		// Billing must appear once in the report, not once for each problem found with it.
		assertEquals(report, 1, count(report, " - Billing Package has to be deleted: its parent does not contain it."));
		SVNRepository repository = open(this.url);
		// Revision -1 asks for HEAD; NONE shows that Billing's file was deleted from the
		// repository.
		assertEquals(SVNNodeKind.NONE, repository.checkPath("model/Package/" + billing.getIdentifier() + ".exml", -1));
		assertFalse(Files.exists(stray));
		// scheduled for import at the next update
		assertFalse(new File(workingCopy(), "model/Class/" + late.getIdentifier() + ".exml").exists());
	}

	private static int count(String text, String part) {
		// With limit -1, split keeps trailing empty pieces, so the number of occurrences is the
		// number of pieces minus one. For example, "x-a-x" split on "x" gives "", "-a-" and "",
		// which is three pieces and two occurrences. Pattern.quote makes the dots and spaces in
		// the text match literally.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** Runs EditConnectionParameters, answering its dialog with answer, then the next ones. */
	private DialogAnswerer editConnection(Consumer<Shell> answer, String... then) {
		// The first queued answer fills the connection dialog; each label in then answers the next
		// dialog that follows, in order.
		DialogAnswerer answers = answer().then(answer);
		for (String label : then) {
			answers.press(label);
		}
		run(this.a, "EditConnectionParameters", model(this.a));
		pump(answers);
		return answers;
	}

	private static void connectionFields(Shell shell, String toggle, String url, String user, String password) {
		// A non-null toggle selects the switch or relocate mode before the fields are filled. A
		// null url leaves the first field as the dialog filled it, while user and password are
		// always overwritten.
		if (toggle != null) {
			DialogAnswerer.press(shell, toggle);
		}
		// The fields are taken by position: repository URL, then login, then password.
		List<Text> fields = DialogAnswerer.fields(shell);
		if (url != null) {
			fields.get(0).setText(url);
		}
		fields.get(1).setText(user);
		fields.get(2).setText(password);
		DialogAnswerer.press(shell, Messages.getString("ConnectionConfigurationDialog.CreateButton"));
	}

	@Test
	public void newLoginAndPasswordAreSavedAndStateIsSynchronizedForTheNewUser() throws Exception {
		twoProjects("Customer");
		IElement customer = child(model(this.a), "Customer");
		checkOut(this.a, "", customer);

		// Only the login and password change; the trailing OK answers the report shown after the
		// edit.
		DialogAnswerer answers = editConnection(s -> connectionFields(s, null, null, "carol", "other"), "OK");

		assertEquals("carol", connection("login"));
		// The engine keeps the new password, but the note does not store it, so the key is absent.
		assertNull(connection("password"));
		assertEquals("carol", this.a.getEngine().getConnection().getLogin());
		assertEquals("other", this.a.getEngine().getConnection().getPassword());
		assertTrue(this.a.getEngine().isConnected());
		// alice's lock in this working copy is not carol's: Customer is read-only again
		assertTrue(customer.getElementStatus().isCmsLocked());
		// Index 1 is the synchronize report that follows the edit, naming alice as the owner of
		// the lock still held in this working copy.
		assertTrue(answers.shown.get(1),
				answers.shown.get(1).contains(Messages.getString("Synchronize.corrected.CmsLockedByOther", "A.A.Customer", "Class", "alice")));
	}

	@Test
	public void switchMovesTheWorkingCopyToABranch() throws Exception {
		twoProjects("Customer");
		// removePathTail drops the last segment of the project's URL, so the branch is created
		// beside it under branches/b1.
		SVNURL branch = this.url.removePathTail().appendPath("branches/b1", false);
		// The copy is made on the server from HEAD. The first false means it is a copy, not a
		// move. The following true creates missing parents such as branches, and the next true
		// makes the copy fail if the destination exists.
		this.svn.getCopyClient().doCopy(new SVNCopySource[] { new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, this.url) },
				branch, false, true, true, "branch", null);

		editConnection(s -> connectionFields(s, Messages.getString("ConnectionConfigurationDialog.SwitchButton"),
				branch.toString(), "alice", "secret"));

		assertEquals(branch, workingCopyUrl());
		assertEquals(branch.toString(), connection("repository"));
		assertEquals(branch.toString(), this.a.getEngine().getConnection().getRepository());
		assertTrue(this.a.getEngine().isConnected());
	}

	@Test
	public void relocatePointsTheWorkingCopyAtTheMovedRepository() throws Exception {
		twoProjects("Customer");
		Path moved = this.tmp.getRoot().toPath().resolve("moved");
		// The whole repository directory is copied, so the new location is the same repository
		// under another URL, which is what relocation, unlike switch, expects.
		copy(this.tmp.getRoot().toPath().resolve("repo"), moved);
		SVNURL newUrl = SVNURL.fromFile(moved.toFile()).appendPath("trunk", false);

		editConnection(s -> connectionFields(s, Messages.getString("ConnectionConfigurationDialog.RelocateButton"),
				newUrl.toString(), "alice", "secret"));

		assertEquals(newUrl, workingCopyUrl());
		assertEquals(newUrl.toString(), connection("repository"));
		assertTrue(this.a.getEngine().isConnected());
	}

	private static void copy(Path from, Path to) throws IOException {
		// Files.walk visits a directory before its contents, so each directory is created before
		// files are copied into it. The try-with-resources block closes the walk's stream.
		try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
	}

	@Test
	public void aUrlHoldingAnotherProjectIsRefusedAndTheDialogComesBack() throws Exception {
		twoProjects("Customer");
		// A third project, C, is connected to a sibling folder, so that URL holds a project other
		// than A.
		svnMkdir(this.url.removePathTail(), "other");
		SVNURL other = this.url.removePathTail().appendPath("other", false);
		SubversionMdac c = load("C");
		current(c);
		c.getPeerMdac().createRepositoryConnection(other.toString(), "carol", "secret", new NullProgressMonitor());

		// The switch to C's folder must be refused. The failure dialog comes second, then the
		// connection dialog is offered again and cancelled.
		DialogAnswerer answers = editConnection(s -> connectionFields(s, Messages.getString("ConnectionConfigurationDialog.SwitchButton"),
				other.toString(), "alice", "secret"), "OK", Messages.getString("ConnectionConfigurationDialog.CancelButton"));

		assertTrue(answers.shown.get(1), answers.shown.get(1).startsWith(Messages.getString("ConnectionEditor.FailedTitle")));
		assertTrue(answers.shown.get(1), answers.shown.get(1)
				.contains(Messages.getString("ConnectionEditor.RepositoriesDifferent", "C", "Project", "A", "Project")));
		assertTrue(answers.shown.get(2), answers.shown.get(2).startsWith(Messages.getString("ConnectionConfigurationDialog.Title")));
		assertEquals(this.url.toString(), connection("repository"));
	}

	@Test
	public void cancelAfterAFailedStartRestartsTheEngineOnTheOldConnection() throws Exception {
		twoProjects("Customer");
		// the relocation to a malformed URL is refused; OK on the dialog offered again, which
		// keeps that URL, cannot start the engine on it; then the user cancels
		String ok = Messages.getString("ConnectionConfigurationDialog.CreateButton");
		editConnection(s -> connectionFields(s, Messages.getString("ConnectionConfigurationDialog.RelocateButton"),
				"nowhere", "alice", "secret"), "OK", ok, "OK", "OK", Messages.getString("ConnectionConfigurationDialog.CancelButton"));

		// After the cancel, the old URL must be back in the note and in the restarted engine
		// alike.
		assertEquals(this.url.toString(), connection("repository"));
		assertTrue(this.a.getEngine().isConnected());
		assertEquals(this.url.toString(), this.a.getEngine().getConnection().getRepository());
	}
}
