/*
 * Checks what the host's session calls do to a project that is already connected to a repository,
 * outside any command. Each test builds its project through connected, which loads it, has the
 * peer create the repository connection with fixed credentials, and asserts that the engine is up
 * before returning. One test calls stop twice and expects the engine to be down after each call,
 * with no dialog shown. The other makes the module current and unselects it, then checks that
 * every versioned node lost its flags and that both notes are gone. It then reconnects through the
 * CreateRepositoryConnection command, answering its dialogs in order.
 */
package com.garvato.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;
import com.garvato.subversion.impl.engine.RepositoryConnection;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.utils.ModelUtils;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNURL;

/**
 * What the host does to a connected module besides its commands: stop() and unselect().
 */
public class LifecycleTest extends HostTestCase {

	/** A project connected through the peer to a new repository. */
	SubversionMdac connected(String name, SVNURL url) throws Exception {
		SubversionMdac mdac = load(name);
		mdac.getPeerMdac().createRepositoryConnection(url.toString(), "alice", "secret", new NullProgressMonitor());
		assertTrue(mdac.getEngine().isConnected());
		return mdac;
	}

	@Test
	public void stopStopsTheEngineOnce() throws Exception {
		SubversionMdac mdac = connected("A", repository("repo"));
		// The answerer is installed before stop, so any dialog that stop raised would be recorded
		// in shown; the last assertion expects none.
		DialogAnswerer answers = answer();

		mdac.getSession().stop();
		assertFalse(mdac.getEngine().isConnected());
		// The second stop runs on an engine that is already stopped, and it must neither fail nor
		// bring the connection back.
		mdac.getSession().stop();
		assertFalse(mdac.getEngine().isConnected());
		assertTrue(answers.shown.isEmpty());
	}

	@Test
	public void unselectUnmanagesTheProjectThatCanBeConnectedAgain() throws Exception {
		SVNURL url = repository("repo");
		SubversionMdac mdac = connected("A", url);
		IProject project = mdac.getModelingSession().getModel().getUmlProject();
		DialogAnswerer answers = answer();

		current(mdac);
		mdac.getSession().unselect();

		assertFalse(mdac.getEngine().isConnected());
		for (IElement node : ConnectionTest.cmsNodes(project)) {
			assertFalse(node.getElementStatus().isCmsManaged());
			assertFalse(node.getElementStatus().isCmsLocked());
			assertFalse(node.getElementStatus().isCmsAdded());
		}
		assertNull(ModelUtils.getFirstLocalNote(project, RepositoryConnection.NOTE_TYPE));
		assertNull(ModelUtils.getFirstLocalNote(project, SubversionEngine.CHANGEKEEPER_NOTE_TYPE));

		// The repository still holds the files of the first connection, so after the connection
		// dialog the two confirmation buttons are queued in the order their dialogs come up.
		answers = answer().then(s -> connectionDialog(s, url, "alice", "secret"))
				.press(Messages.getString("Connection.ConfirmDeleteDir"))
				.press(Messages.getString("Connection.ConfirmImportButton"));
		run(mdac, "CreateRepositoryConnection", project.getModel());
		assertTrue(answers.shown.toString(), answers.done());
		assertTrue(mdac.getEngine().isConnected());
		ConnectionTest.assertVersioned(open(url), project);
		assertNotNull(ModelUtils.getFirstLocalNote(project, RepositoryConnection.NOTE_TYPE));
	}
}
