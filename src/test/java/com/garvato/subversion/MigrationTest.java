/*
 * Recreates projects, working copies and repositories as an older module version left them, and
 * checks what the module does by itself when it meets them. Each test connects a fresh project
 * holding one class, Customer, through connected, and then downgrades one piece. oldRepository
 * strips the working-copy format line from admin/version.conf, rewrites every versioned model file
 * from EXT version 1 to 0, and commits them as alice. Other tests move the working copy into the
 * old subversion folder or edit the connection note. Commands are then run with queued dialog
 * answers, and the results are read back through cat, note and the repository log.
 */
package com.garvato.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalNote;
import com.garvato.modelio.core.model.CompositionServices;
import com.garvato.modelio.core.model.impl.Model;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.utils.ModelUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * What the module does by itself when it meets a working copy, a repository or a project left by
 * an older version: each is made by the connection jobs, then set back to the old layout or format.
 */
public class MigrationTest extends HostTestCase {
	private static final String CLOSE = "Close";

	/** A project with a class Customer, connected through the peer to a new repository. */
	SubversionMdac connected(String name, SVNURL url) throws Exception {
		SubversionMdac mdac = load(name);
		create(mdac, "Class", project(mdac).getModel(), "Customer");
		mdac.getPeerMdac().createRepositoryConnection(url.toString(), "alice", "secret", new NullProgressMonitor());
		assertTrue(mdac.getEngine().isConnected());
		return mdac;
	}

	static IProject project(SubversionMdac mdac) {
		return mdac.getModelingSession().getModel().getUmlProject();
	}

	static File workingCopy(SubversionMdac mdac) {
		// The working copy sits in .projectdata under the project space; the layout test moves it
		// elsewhere to recreate the older layout.
		return new File(mdac.getConfiguration().getProjectSpacePath(), ".projectdata");
	}

	static String note(SubversionMdac mdac) {
		return ModelUtils.getFirstLocalNote(project(mdac), RepositoryConnection.NOTE_TYPE).getContent();
	}

	/**
	 * The repository as an older version left it: version.conf without the working-copy format and
	 * the model files in the exml format 0, committed from the project's working copy (which keeps
	 * its locks).
	 */
	void oldRepository(SubversionMdac mdac) throws Exception {
		File wc = workingCopy(mdac);
		Path conf = wc.toPath().resolve("admin/version.conf");
		// The regex removes the whole VersionInfo.wc line, including its newline, which is how the
		// later assertions detect the old format.
		Files.writeString(conf, Files.readString(conf).replaceAll("VersionInfo.wc=.*\n", ""));
		for (IElement node : ConnectionTest.cmsNodes(project(mdac))) {
			Path f = wc.toPath().resolve(path(node));
			// Only the exact header carrying version 1 is replaced; a file without that header is
			// written back unchanged.
			Files.writeString(f, Files.readString(f).replace("<EXT version=\"1\">", "<EXT version=\"0\">"));
		}
		// The second argument, true, keeps locks, so locks held in this working copy survive the
		// commit; the regeneration test depends on this.
		SVNClientManager.newInstance(null, "alice", "secret").getCommitClient().doCommit(new File[] { wc }, true,
				"format 0", null, null, false, false, SVNDepth.INFINITY);
	}

	static String cat(SVNRepository repository, String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Revision -1 reads HEAD, and the null properties argument means no properties are
		// fetched.
		repository.getFile(path, -1, null, out);
		return out.toString("UTF-8");
	}

	@Test
	public void oldWorkingCopyLayoutIsMovedAtConnect() throws Exception {
		SubversionMdac mdac = connected("A", repository("repo"));
		// The engine is stopped first, so that the following Connect starts from a disconnected
		// project.
		mdac.getSession().stop();
		File old = new File(mdac.getConfiguration().getProjectSpacePath(), "subversion");
		old.mkdir();
		// renameTo reports failure only by returning false, which is why its result is asserted.
		assertTrue(workingCopy(mdac).renameTo(new File(old, "A")));

		run(mdac, "Connect", project(mdac).getModel());

		assertTrue(mdac.getEngine().isConnected());
		assertFalse(old.exists());
		assertTrue(new File(workingCopy(mdac), "model/Project/" + project(mdac).getIdentifier() + ".exml").isFile());
		// An empty synchronize report means the moved working copy agrees with the model.
		assertEquals("", mdac.getPeerMdac().synchronizeState(List.of(project(mdac)), true, new NullProgressMonitor()));
	}

	@Test
	public void oldRepositoryFormatIsRegeneratedAtTheNextUpdate() throws Exception {
		SVNURL url = repository("repo");
		SubversionMdac mdac = connected("A", url);
		oldRepository(mdac);
		// another user renames the class, so the project is not up to date
		IElement customer = CompositionServices.getCompositionChildren(project(mdac).getModel()).get(0);
		File other = this.tmp.newFolder("other");
		SVNClientManager bob = SVNClientManager.newInstance(null, "bob", "secret");
		bob.getUpdateClient().doCheckout(url, other, null, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		Path file = other.toPath().resolve("model/Class/" + customer.getIdentifier() + ".exml");
		// Replacing every occurrence renames the class in the file bob commits, so the project is
		// behind the repository when Update starts.
		Files.writeString(file, Files.readString(file).replace("Customer", "Client"));
		bob.getCommitClient().doCommit(new File[] { other }, false, "rename", null, null, false, false, SVNDepth.INFINITY);
		SVNRepository repository = open(url);
		// The revision recorded before Update lets the log below start exactly at the commits that
		// Update makes.
		long before = repository.getLatestRevision();

		DialogAnswerer answers = answer().press("OK").press("OK").press("OK").press(CLOSE).press(CLOSE);
		run(mdac, "Update", project(mdac).getModel());

		pump(answers);
		// The second dialog says the project must be up to date and names the class; the third
		// announces the repository update.
		assertTrue(answers.shown.get(1), answers.shown.get(1).startsWith(Messages.getString("SvnMigrator.UpToDateProjectNeeded.title")));
		assertTrue(answers.shown.get(1), answers.shown.get(1).contains("Customer Class"));
		assertTrue(answers.shown.get(2), answers.shown.get(2).startsWith(Messages.getString("SvnMigrator.RepositoryUpdateNeeded.title")));
		assertEquals("Client", customer.getName());
		List<SVNLogEntry> log = new ArrayList<>();
		// The log runs from before + 1 to HEAD with changed paths, so its first entry is the first
		// commit made during Update.
		repository.log(new String[] { "" }, before + 1, -1, true, false, log::add);
		String comment = Messages.getString("SvnMigrator.CommitComment", "null/null/0", mdac.getEngine().getConnection().getLocalFormat());
		assertEquals(comment, log.get(0).getMessage());
		List<IElement> nodes = ConnectionTest.cmsNodes(project(mdac));
		for (IElement node : nodes) {
			String path = path(node);
			assertNotNull(path, log.get(0).getChangedPaths().get("/" + path));
			assertTrue(path, cat(repository, path).contains("<EXT version=\"1\">"));
		}
		// Together with the loop, the equal counts show that the commit changed exactly as many
		// paths as there are nodes, each of which was checked above.
		assertEquals(nodes.size(), log.get(0).getChangedPaths().size());
		assertTrue(cat(repository, "admin/version.conf").contains("VersionInfo.wc=1"));
		ConnectionTest.assertVersioned(repository, project(mdac));
		// No repository lock remains after the migration, even though oldRepository kept the
		// working copy's locks.
		assertEquals(0, repository.getLocks("").length);
	}

	@Test
	public void oldProjectFormatIsNormalizedAtTheNextUpdate() throws Exception {
		SubversionMdac mdac = connected("A", repository("repo"));
		mdac.getSession().stop();
		IProject project = project(mdac);
		String packageId = project.getModel().getIdentifier();
		IModelingSession session = mdac.getModelingSession();
		// the note as an older version wrote it, without the formats
		ITransaction t = session.createTransaction("older version");
		ILocalNote note = ModelUtils.getFirstLocalNote(project, RepositoryConnection.NOTE_TYPE);
		// Every line from VersionInfo onward is removed from the note, so it no longer records any
		// format.
		note.setContent(note.getContent().replaceAll("VersionInfo.*\n", ""));
		// and the model package not yet given the identifier of its repository counterpart
		((Model) current(mdac).getModel()).swapIdentifier(project.getModel(), UUID.randomUUID().toString());
		session.commit(t);
		run(mdac, "Connect", project.getModel());

		DialogAnswerer answers = answer().press("OK").press("OK").press(CLOSE);
		run(mdac, "Update", project.getModel());

		pump(answers);
		assertTrue(answers.shown.get(1), answers.shown.get(1).startsWith(Messages.getString("SvnMigrator.ProjectUpdateNeeded.title")));
		assertTrue(note(mdac), note(mdac).contains("VersionInfo.wc=1"));
		assertEquals(packageId, project.getModel().getIdentifier());
		ConnectionTest.assertVersioned(open(SVNURL.parseURIEncoded(mdac.getEngine().getConnection().getRepository())), project);
	}

	@Test
	public void declinedOrNewerRepositoryFormatIsNotMigrated() throws Exception {
		SVNURL url = repository("repo");
		SubversionMdac mdac = connected("A", url);
		oldRepository(mdac);
		SVNRepository repository = open(url);
		long before = repository.getLatestRevision();

		// Cancel answers the second dialog and declines the migration. The third dialog is then a
		// configuration error, and no revision is added.
		DialogAnswerer answers = answer().press("OK").press("Cancel").press("OK");
		run(mdac, "Update", project(mdac).getModel());
		pump(answers);
		assertTrue(answers.shown.get(2), answers.shown.get(2).startsWith(Messages.getString("UpdateConf.ConfigError")));
		assertEquals(before, repository.getLatestRevision());
		assertFalse(cat(repository, "admin/version.conf").contains("VersionInfo.wc"));

		Path conf = workingCopy(mdac).toPath().resolve("admin/version.conf");
		// An appended format 2 line makes the repository newer than the module. Committing only
		// that file with depth EMPTY adds exactly one revision.
		Files.writeString(conf, Files.readString(conf) + "VersionInfo.wc=2\n");
		SVNClientManager.newInstance(null, "alice", "secret").getCommitClient().doCommit(new File[] { conf.toFile() },
				false, "format 2", null, null, false, false, SVNDepth.EMPTY);
		answers = answer().press("OK").press("OK");
		run(mdac, "Update", project(mdac).getModel());
		pump(answers);
		// The message compares repository format 2 with local format 1, and the assertion after it
		// shows that nothing further was committed.
		assertTrue(answers.shown.get(1), answers.shown.get(1).contains(Messages.getString("SvnMigrator.RepositoryNewer", 2, 1)));
		assertEquals(before + 1, repository.getLatestRevision());
	}

	@Test
	public void connectWithoutAnyWorkingCopyLeavesTheEngineStopped() throws Exception {
		SubversionMdac mdac = connected("A", repository("repo"));
		mdac.getSession().stop();
		// The second argument removes the directory itself as well as its contents.
		SVNFileUtil.deleteAll(workingCopy(mdac), true);

		// the missing working copy is reported in an error dialog
		DialogAnswerer answers = answer().press("OK");
		run(mdac, "Connect", project(mdac).getModel());
		pump(answers);
		assertFalse(mdac.getEngine().isConnected());
	}

	@Test
	public void regenerationLeavesNoElementEditableWithoutItsLock() throws Exception {
		SVNURL url = repository("repo");
		SubversionMdac mdac = connected("A", url);
		IElement customer = CompositionServices.getCompositionChildren(project(mdac).getModel()).get(0);
		current(mdac);
		// Checking out Customer makes it editable and places its lock in this working copy;
		// oldRepository keeps that lock through its own commit.
		mdac.getPeerMdac().checkOut(new GetLockParameters(List.of(customer)), new NullProgressMonitor());
		assertFalse(customer.getElementStatus().isCmsLocked());
		oldRepository(mdac);

		DialogAnswerer answers = answer().press("OK").press("OK").press(CLOSE).press(CLOSE);
		run(mdac, "Update", project(mdac).getModel());

		pump(answers);
		// After regeneration the lock is gone and Customer is read-only again, so no element stays
		// editable without its lock.
		assertEquals(0, open(url).getLocks("").length);
		assertTrue(customer.getElementStatus().isCmsLocked());
	}
}
