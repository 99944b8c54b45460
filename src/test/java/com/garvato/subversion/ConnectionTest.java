/*
 * Tests the ways a project gets connected to a Subversion repository. Each test builds projects
 * through HostTestCase and connects them in one of two ways. One is running an action as the
 * host's menu does, with DialogAnswerer filling in the dialogs. The other is calling the peer
 * directly, which shows no dialogs. Results are checked in three places: in the repository through
 * SVNKit, in the status flags of every CMS node, and in the project's local notes. When two
 * projects share a repository, current switches the host's session before each project acts,
 * because run, change and the peer calls work on whichever session is current.
 */
package com.garvato.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.model.CompositionServices;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.modelio.core.model.impl.Metamodel;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.api.UpdateParameters;
import com.garvato.subversion.api.UpdateParameters.ImportDepth;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.utils.ModelUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Connecting projects to a repository: CreateRepositoryConnection, Connect and the peer's
 * createRepositoryConnection.
 */
public class ConnectionTest extends HostTestCase {

	/** The CMS nodes under an element, itself included. */
	static List<IElement> cmsNodes(IElement element) {
		// Walks the composition tree depth-first, listing an element before its descendants. An
		// element that is not a CMS node is left out, but its children are still searched.
		List<IElement> ret = new ArrayList<>();
		if (element.getElementStatus().isCmsNode()) {
			ret.add(element);
		}
		for (IElement child : CompositionServices.getCompositionChildren(element)) {
			ret.addAll(cmsNodes(child));
		}
		return ret;
	}

	/** A new project with one class in its model package. */
	SubversionMdac projectWithClass(String name, String className) throws Exception {
		SubversionMdac mdac = load(name);
		// The class is created in a host transaction before any connection exists, so the tests
		// can check that it reaches the repository.
		create(mdac, "Class", mdac.getModelingSession().getModel().getUmlProject().getModel(), className);
		return mdac;
	}

	/** Runs CreateRepositoryConnection with its dialog, then presses the confirmation. */
	void connect(SubversionMdac mdac, SVNURL url, String user, String confirmation) {
		// Two answers are queued. The first fills the connection dialog with url, user and the
		// fixed password "secret" and presses its OK button. The second presses the given
		// confirmation button; callers pass either the creation or the import button. The answers
		// are queued before run because run does not return until the module's dialogs have been
		// answered.
		DialogAnswerer answers = answer().then(s -> connectionDialog(s, url, user, "secret")).press(confirmation);
		run(mdac, "CreateRepositoryConnection", mdac.getModelingSession().getModel().getUmlProject().getModel());
		// done is false if a queued answer was never used or if a dialog rejected its answer; the
		// recorded dialog texts then become the failure message.
		assertTrue(answers.shown.toString(), answers.done());
	}

	/**
	 * Revision -1 asks SVNKit for the latest revision. Each CMS node must exist as a file at its
	 * model path and must be flagged as both managed and locked.
	 */
	static void assertVersioned(SVNRepository repository, IElement root) throws Exception {
		for (IElement node : cmsNodes(root)) {
			String path = path(node);
			assertEquals(path, SVNNodeKind.FILE, repository.checkPath(path, -1));
			assertTrue(node.getElementStatus().isCmsManaged());
			assertTrue(node.getElementStatus().isCmsLocked());
		}
	}

	@Test
	public void emptyRepositoryIsPopulatedFromTheProject() throws Exception {
		SubversionMdac mdac = projectWithClass("A", "Customer");
		SVNURL url = repository("repo");
		connect(mdac, url, "alice", Messages.getString("Connection.ConfirmCreationButton"));

		IProject project = mdac.getModelingSession().getModel().getUmlProject();
		SVNRepository repository = open(url);
		assertEquals(SVNNodeKind.FILE, repository.checkPath("admin/version.conf", -1));
		// Only a lower bound on the number of CMS nodes is checked, not an exact count.
		assertTrue(cmsNodes(project).size() > 8);
		assertVersioned(repository, project);
		// The connection note is local to the project and records the user who connected.
		assertTrue(ModelUtils.getFirstLocalNote(project, RepositoryConnection.NOTE_TYPE).getContent().contains("alice"));
		assertNotNull(ModelUtils.getFirstLocalNote(project, SubversionEngine.CHANGEKEEPER_NOTE_TYPE));
		assertTrue(mdac.getEngine().isConnected());
	}

	@Test
	public void secondProjectImportsTheRepository() throws Exception {
		SubversionMdac a = projectWithClass("A", "Customer");
		SVNURL url = repository("repo");
		connect(a, url, "alice", Messages.getString("Connection.ConfirmCreationButton"));
		IProject projectA = a.getModelingSession().getModel().getUmlProject();
		// The class made by projectWithClass, taken as the first composition child of A's model
		// package.
		IElement customer = CompositionServices.getCompositionChildren(projectA.getModel()).get(0);

		SubversionMdac b = load("B");
		// B connects to the repository that A has just populated, and chooses import instead of
		// creation.
		connect(b, url, "bob", Messages.getString("Connection.ConfirmImportButton"));

		IProject projectB = b.getModelingSession().getModel().getUmlProject();
		// The import adopts A's project and model identifiers in place of the ones B was created
		// with.
		assertEquals(projectA.getIdentifier(), projectB.getIdentifier());
		assertEquals(projectA.getModel().getIdentifier(), projectB.getModel().getIdentifier());
		// Looks up, in B's model, the element that the ObRef built from A's element refers to;
		// current(b) makes B's session the one searched.
		IElement imported = current(b).getModel().findByRef(new com.garvato.modelio.api.utils.ObRef(customer));
		assertEquals("Customer", imported.getName());
		assertEquals(projectB.getModel(), imported.getCompositionOwner());
		assertVersioned(open(url), projectB);
		assertTrue(b.getEngine().isConnected());

		// local notes stay in their project: out of the files, and B keeps bob's connection over an
		// update of the root that A checked in, then over a restart
		for (IElement node : cmsNodes(projectB)) {
			// Neither a password nor a local relation may appear in any versioned file.
			String file = content(url, node);
			assertFalse(file, file.contains("password=") || file.contains("relation=\"Local"));
		}
		current(a);
		// A has to check out the project root before changing it; otherwise the rename could not
		// be committed.
		a.getPeerMdac().checkOut(new GetLockParameters(List.of(projectA)), new NullProgressMonitor());
		change(a, m -> ((Element) projectA).setName("Atelier"));
		a.getPeerMdac().commit(List.of(projectA), false, "rename", new NullProgressMonitor());
		current(b);
		b.getPeerMdac().update(new UpdateParameters(List.of(projectB), ImportDepth.SMART), new NullProgressMonitor());
		assertEquals("Atelier", projectB.getName());
		// Stopping the session and running Connect plays the part of a restart of B.
		b.getSession().stop();
		run(b, "Connect", projectB.getModel());
		// the password is kept out of the model, and Connect still has it
		assertFalse(ModelUtils.getFirstLocalNote(projectB, RepositoryConnection.NOTE_TYPE).getContent().contains("secret"));
		// The password is not stored in the note, yet Connect still recovers it.
		assertEquals("secret", b.getEngine().getConnection().getPassword());
		b.getPeerMdac().checkOut(new GetLockParameters(List.of(projectB)), new NullProgressMonitor());
		// The lock is owned by bob, which shows that B kept its own connection through both the
		// update and the restart.
		assertEquals("bob", open(url).getLock(path(projectB)).getOwner());
	}

	@Test
	public void aDocumentOfTheProjectSpaceSurvivesTheCleaningOfAnOldWorkingCopy() throws Exception {
		SubversionMdac mdac = load("A");
		Path doc = this.tmp.getRoot().toPath().resolve("A/docs/spec.txt");
		Files.createDirectories(doc.getParent());
		Files.writeString(doc, "spec");
		Element document = create(mdac, "ExternDocument", mdac.getModelingSession().getModel().getUmlProject().getModel(), "spec");
		change(mdac, m -> document.setAttribute(Metamodel.PATH, "docs/spec.txt"));
		// A .projectdata folder already present in the project space gives the connection
		// something to clean up. The next checks require that docs/spec.txt comes through
		// unchanged.
		Files.createDirectories(this.tmp.getRoot().toPath().resolve("A/.projectdata"));

		mdac.getPeerMdac().createRepositoryConnection(repository("repo").toString(), "alice", "secret", new NullProgressMonitor());

		assertTrue(mdac.getEngine().isConnected());
		assertEquals("spec", Files.readString(doc));
	}

	@Test
	public void wrongUrlShowsTheErrorAndTheDialogAgain() throws Exception {
		SubversionMdac mdac = load("A");
		// A file URL to a folder that was never created as a repository.
		SVNURL wrong = SVNURL.fromFile(new java.io.File(this.tmp.getRoot(), "nowhere"));
		// Three answers are queued: the connection dialog, OK on the error it causes, and Cancel
		// on the connection dialog shown again.
		DialogAnswerer answers = answer().then(s -> connectionDialog(s, wrong, "alice", "secret")).press("OK")
				.press(Messages.getString("ProjectCreationDialog.CancelButton"));
		IProject project = mdac.getModelingSession().getModel().getUmlProject();
		run(mdac, "CreateRepositoryConnection", project.getModel());

		assertTrue(answers.done());
		// The first recorded dialog is the connection dialog, so the error is the second.
		assertTrue(answers.shown.get(1), answers.shown.get(1).startsWith(Messages.getString("Error")));
		assertFalse(mdac.getEngine().isConnected());
		// A failed connection leaves no connection note behind.
		assertNull(ModelUtils.getFirstLocalNote(project, RepositoryConnection.NOTE_TYPE));
	}

	@Test
	public void connectStartsTheEngineOnTheProjectConnection() throws Exception {
		SubversionMdac mdac = load("A");
		connect(mdac, repository("repo"), "alice", Messages.getString("Connection.ConfirmCreationButton"));
		mdac.getEngine().stopEngine();
		IProject project = mdac.getModelingSession().getModel().getUmlProject();
		// Once the engine is stopped, CheckIn is not offered even though the project is still
		// connected in its notes.
		assertFalse(offered(mdac, "CheckIn", project.getModel()));

		run(mdac, "Connect", project.getModel());

		assertTrue(mdac.getEngine().isConnected());
		assertTrue(offered(mdac, "Informations", project.getModel()));
	}

	@Test
	public void peerConnectsWithoutDialogs() throws Exception {
		SubversionMdac a = projectWithClass("A", "Customer");
		SVNURL url = repository("repo");
		a.getPeerMdac().createRepositoryConnection(url.toString(), "alice", "secret", new NullProgressMonitor());
		assertVersioned(open(url), a.getModelingSession().getModel().getUmlProject());

		SubversionMdac b = load("B");
		current(b);
		b.getPeerMdac().createRepositoryConnection(url.toString(), "bob", "secret", new NullProgressMonitor());
		IProject projectB = b.getModelingSession().getModel().getUmlProject();
		assertEquals(a.getModelingSession().getModel().getUmlProject().getIdentifier(), projectB.getIdentifier());
		// B was loaded empty, so its single model child is the class imported from A.
		assertEquals(1, CompositionServices.getCompositionChildren(projectB.getModel()).size());
		assertTrue(b.getEngine().isConnected());
	}
}
