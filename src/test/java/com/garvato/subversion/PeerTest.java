/*
 * Exercises the API that other modules call to drive this module directly: check out, add, commit,
 * revert, update, synchronize, hooks and code reversers, each called with a progress monitor
 * instead of through dialogs. peer makes its session current before returning that session's peer,
 * because the tests switch between sessions with current. assertNoDialog expects exactly one open
 * shell, so a dialog left open by any call fails the test. Results are read from the returned
 * details objects, from element flags and locks, and from the repository head and file contents.
 */
package com.garvato.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.api.IAddResult;
import com.garvato.subversion.api.ICodeReverser;
import com.garvato.subversion.api.ICommitConfiguration;
import com.garvato.subversion.api.ICommitResult;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.IProcessExtension;
import com.garvato.subversion.api.IRevertConfiguration;
import com.garvato.subversion.api.IRevertDetails;
import com.garvato.subversion.api.ISubversionPeerMdac;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.UpdateParameters;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.pem.BuiltinPEM;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * The peer API other modules call: the same jobs without dialogs, hooks and code reversers.
 */
public class PeerTest extends TwoProjectsTestCase {

	private ISubversionPeerMdac peer() {
		current(this.a);
		return this.a.getPeerMdac();
	}

	private static void assertNoDialog() {
		// Exactly one shell may remain; any dialog left open would add another.
		assertEquals(1, Display.getDefault().getShells().length);
	}

	@Test
	public void checkOutAddCancelAddCommitAndUpdateWithoutDialogs() throws Exception {
		// Checking out the container locks it together with Customer and Order, which containsAll
		// confirms, and the owner of the lock is alice.
		IGetLockDetails locked = peer().checkOut(new GetLockParameters(List.of(this.p)), MONITOR);
		assertTrue(locked.getLockedElements().containsAll(List.of(this.p, this.customer, this.order)));
		assertEquals("alice", lock(this.customer).getOwner());
		// A class created inside the checked-out container already has the flags that addToVersion
		// gives to one created outside it.
		Element x = create(this.a, "Class", this.p, "X");
		Element y = create(this.a, "Class", this.q, "Y");
		assertEquals("A", flags(x));
		assertEquals("", flags(y));

		IAddResult added = peer().addToVersion(List.of(y), MONITOR);
		assertEquals(List.of(y), added.getAddedElements());
		assertEquals("A", flags(y));
		assertEquals("M", flags(this.q));
		// cancelAdd clears X's flags, so the commit below leaves X out of the repository.
		peer().cancelAdd(List.of(x), MONITOR);
		assertEquals("", flags(x));

		ICommitResult committed = peer().commit(List.of(this.q), true, "peer commit", MONITOR);
		// The committed revision comes back as a string and must equal the new head.
		assertEquals(Long.toString(head()), committed.getCommittedRevision());
		assertEquals("alice", committed.getCommitAuthor());
		assertTrue(inRepository(y));
		assertFalse(inRepository(x));
		assertEquals("ML", flags(y));

		current(this.b);
		// The other session updates from the root with SMART depth. It must report Y as its only
		// created element, placed under the same owner.
		IUpdateDetails updated = this.b.getPeerMdac().update(
				new UpdateParameters(List.of(in(this.b, this.root)), UpdateParameters.ImportDepth.SMART), MONITOR);
		assertEquals(List.of(in(this.b, y)), updated.getCreatedElements());
		assertEquals(in(this.b, this.q), in(this.b, y).getCompositionOwner());
		assertNoDialog();
	}

	@Test
	public void revertAndSynchronizeStateWithoutDialogs() throws Exception {
		peer().checkOut(new GetLockParameters(List.of(this.p)), MONITOR);
		change(this.a, m -> this.customer.setName("Client"));
		// Reverting with both flags true undoes the rename and releases the lock, which the flags
		// and the null lock then show.
		IRevertDetails reverted = peer().revert(List.of(this.p), true, true, MONITOR);
		assertTrue(reverted.getModifiedElements().contains(this.customer));
		assertEquals("Customer", this.customer.getName());
		assertEquals("ML", flags(this.customer));
		assertNull(lock(this.customer));

		// bob steals alice's lock: her flags still say editable until synchronized
		peer().checkOut(new GetLockParameters(List.of(this.p)), MONITOR);
		current(this.b);
		GetLockParameters steal = new GetLockParameters(List.of(in(this.b, this.p)));
		// stealLocks lets the second checkout take alice's lock; her local flags are not changed
		// by that.
		steal.stealLocks = true;
		this.b.getPeerMdac().checkOut(steal, MONITOR);
		assertEquals("M", flags(this.p));

		// synchronizeState compares the flags with the repository, corrects both elements, and
		// names the new owner in its report.
		String report = peer().synchronizeState(List.of(this.p), true, MONITOR);
		assertEquals("ML", flags(this.p));
		assertEquals("ML", flags(this.customer));
		assertTrue(report, report.contains("bob"));
		assertNoDialog();
	}

	@Test
	public void aRevertCancelledDuringTheWorkingCopyUpdateLeavesNoTransactionOpen() throws Exception {
		peer().checkOut(new GetLockParameters(List.of(this.p)), MONITOR);
		change(this.a, m -> this.customer.setName("Client"));
		// the user cancels while the working copy is updated
		NullProgressMonitor cancelAtUpdate = new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				setCanceled(name.equals(Messages.getString("Monitor.other.UpdatingWorkingCopy")));
			}
		};
		try {
			peer().revert(List.of(this.p), true, true, cancelAtUpdate);
			fail();
		} catch (SubversionException e) {
			// The assertion requires that the native session holds no lock after the failure, so
			// the cancelled revert must close its transaction.
			assertFalse(current(this.a).getNativeSession().hasLock());
		}
	}

	@Test
	public void aProjectThatAnElementReferencesIsLeftOutOfItsRevertAndCommit() throws Exception {
		// The project element itself is checked out, so that it can be renamed.
		Element project = (Element) this.a.getModelingSession().getModel().getUmlProject();
		peer().checkOut(new GetLockParameters(List.of(project)), MONITOR);
		change(this.a, m -> {
			project.setName("Atelier");
			this.customer.setName("Client");
			this.customer.setReference("Parent", project);
		});
		// Reverting only Customer restores its name, but it must not pull in the project it
		// references, which keeps its new name.
		peer().revert(List.of(this.customer), true, false, MONITOR);
		assertEquals("Customer", this.customer.getName());
		assertEquals("Atelier", project.getName());

		change(this.a, m -> this.customer.setReference("Parent", project));
		// The commit stores the reference as the project's identifier, but it leaves the project's
		// own rename uncommitted.
		peer().commit(List.of(this.customer), true, "refers to the project", MONITOR);
		assertTrue(content(this.customer).contains(project.getIdentifier()));
		assertFalse(content(project).contains("Atelier"));
	}

	@Test
	public void commandsCallTheHookSetByTheCaller() throws Exception {
		List<String> calls = new ArrayList<>();
		IProcessExtension hook = new IProcessExtension() {
			@Override
			public GetLockParameters preGetLock(Collection<IElement> selection) {
				calls.add("preGetLock");
				// preGetLock passes the selection on unchanged, so the checkout goes ahead.
				return new GetLockParameters(selection);
			}

			@Override
			public void postGetLock(IGetLockDetails details) {
				calls.add("postGetLock " + details.getLockedElements().size());
			}

			@Override
			public boolean preCommit(ICommitConfiguration configuration) {
				calls.add("preCommit " + configuration.getCommitDetails().getModifiedElements().size());
				// preCommit replaces the message and returns true, so the commit goes ahead.
				configuration.setMessage("from the hook");
				return true;
			}

			@Override
			public void postCommit(ICommitResult result) {
				calls.add("postCommit " + result.getCommittedRevision());
			}

			@Override
			public UpdateParameters preUpdate(Collection<IElement> selection) {
				calls.add("preUpdate");
				// preUpdate returns null, and the expected calls contain no postUpdate, so null
				// stops the update.
				return null;
			}

			@Override
			public void postUpdate(IUpdateDetails details) {
				calls.add("postUpdate");
			}

			@Override
			public boolean preRevert(IRevertConfiguration configuration) {
				calls.add("preRevert");
				// preRevert returns false, and no postRevert follows, so the revert is stopped;
				// the later commit still contains Client.
				return false;
			}

			@Override
			public void postRevert(IRevertDetails details) {
				calls.add("postRevert");
			}
		};
		// The default hook is a BuiltinPEM. Restoring it at the end is checked by CheckOut being
		// offered again.
		assertTrue(peer().getDefaultHook() instanceof BuiltinPEM);
		peer().setHook(hook);

		run(this.a, "CheckOut", this.p);
		run(this.a, "Revert", this.p);
		change(this.a, m -> this.customer.setName("Client"));
		run(this.a, "CheckIn", this.p);
		run(this.a, "Update", this.q);

		// postGetLock sees three locked elements and preCommit sees three modified ones, and
		// postCommit receives the new head.
		assertEquals(List.of("preGetLock", "postGetLock 3", "preRevert", "preCommit 3", "postCommit " + head(),
				"preUpdate"), calls);
		assertTrue(content(this.customer).contains("Client"));
		assertNoDialog();
		peer().setHook(peer().getDefaultHook());
		assertTrue(offered(this.a, "CheckOut", this.p));
	}

	@Test
	public void anAddedCodeReverserIsCalledDuringTheCommitAnalysis() throws Exception {
		List<String> calls = new ArrayList<>();
		ICodeReverser reverser = new ICodeReverser() {
			@Override
			public void beginReverseSession() {
				calls.add("begin");
			}

			@Override
			public void reverseCode(IElement toReverse) {
				calls.add(toReverse.getName());
			}

			@Override
			public void endReverseSession() {
				calls.add("end");
			}
		};
		peer().checkOut(new GetLockParameters(List.of(this.p)), MONITOR);
		peer().addCodeReverser(reverser);
		change(this.a, m -> this.order.setName("Ordre"));
		// With a reverser added, the commit opens one reverse session around the renamed Order.
		peer().commit(List.of(this.order), false, "one", MONITOR);
		assertEquals(List.of("begin", "Ordre", "end"), calls);

		peer().removeCodeReverser(reverser);
		// After removeCodeReverser, the second commit adds no call, so the count stays at three.
		peer().commit(List.of(this.customer), false, "two", MONITOR);
		assertEquals(3, calls.size());
	}

	@Test
	public void adminPropertiesAreReadFromTheRepository() throws Exception {
		// an administrator commits admin/properties.xml from bob's working copy
		File admin = new File(this.tmp.getRoot(), "B/.projectdata/admin/properties.xml");
		// The file is written inside the second working copy and committed with the test's own
		// client, so the peer sees it only after its update.
		Files.writeString(admin.toPath(), "<properties><owner>team</owner></properties>");
		SVNClientManager svn = SVNClientManager.newInstance();
		svn.getWCClient().doAdd(admin, false, false, false, SVNDepth.EMPTY, false, false);
		svn.getCommitClient().doCommit(new File[] { admin }, false, "properties", null, null, false, false,
				SVNDepth.EMPTY);

		peer().update(new UpdateParameters(List.of(this.root), UpdateParameters.ImportDepth.SMART), MONITOR);

		assertEquals("team", peer().getAdminProperties().getStringProperty("/properties/owner"));
	}

	@Test
	public void checkOutDropsTheRootsTheUpdateDeleted() throws Exception {
		current(this.b);
		this.b.getPeerMdac().checkOut(new GetLockParameters(List.of(in(this.b, this.p))), MONITOR);
		IElement customerB = in(this.b, this.customer);
		change(this.b, m -> customerB.delete());
		this.b.getPeerMdac().commit(List.of(in(this.b, this.p)), true, "delete Customer", MONITOR);

		// The update that checkOut performs deletes Customer locally, so only the other requested
		// element ends up locked.
		IGetLockDetails details = peer().checkOut(new GetLockParameters(List.of(this.customer, this.q)), MONITOR);

		assertFalse(this.customer.isValid());
		assertEquals(List.of(this.q), new ArrayList<>(details.getLockedElements()));
		assertEquals("M", flags(this.q));
	}

	@Test
	public void commitIsRefusedWhenItNeedsANonVersionedElementOrATransactionIsOpen() throws Exception {
		Element x = create(this.a, "Class", this.q, "X");
		peer().checkOut(new GetLockParameters(List.of(this.p)), MONITOR);
		// Customer now references X, which was never added to version, so a commit of Customer
		// needs X as well.
		change(this.a, m -> this.customer.setReference("Parent", x));
		long before = head();
		try {
			peer().commit(List.of(this.p), true, "needs X", MONITOR);
			fail();
		} catch (SubversionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(Messages
					.getString("PreCommitDialog.Details.NonVersioned.line", "Q.X", "Class", "P.Customer", "Class")));
		}

		change(this.a, m -> this.customer.setReference("Parent", null));
		// An open transaction makes commit fail with a fixed message, and the finally block rolls
		// it back.
		ITransaction t = this.a.getModelingSession().createTransaction("still open");
		try {
			peer().commit(List.of(this.p), true, "in a transaction", MONITOR);
			fail();
		} catch (SubversionException e) {
			assertEquals(Messages.getString("Error.TransactionStillOpenException.detail"), e.getMessage());
		} finally {
			this.a.getModelingSession().rollback(t);
		}
		// Neither refused commit added a revision, and Customer still has its original owner.
		assertEquals(before, head());
		assertSame(this.p, this.customer.getCompositionOwner());
	}
}
