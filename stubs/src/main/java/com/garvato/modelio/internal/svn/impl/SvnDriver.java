// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.svn.impl;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.app.exml.ExmlFileHelper;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.CmsUnlockException;
import com.garvato.modelio.internal.cms.ElementNotVersionedException;
import com.garvato.modelio.internal.cms.ICmsCommitResult;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.ICmsLock;
import com.garvato.modelio.internal.cms.ICmsLockResult;
import com.garvato.modelio.internal.cms.ICmsLog;
import com.garvato.modelio.internal.cms.ICmsLogEntry;
import com.garvato.modelio.internal.cms.ICmsResultEntry;
import com.garvato.modelio.internal.cms.ICmsStatus;
import com.garvato.modelio.internal.cms.ICmsUnlockResult;
import com.garvato.modelio.internal.cms.ICmsUpdateResult;
import com.garvato.modelio.internal.cms.IStatusSnapshot;
import com.garvato.modelio.internal.cms.MuNodeType;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNConflictChoice;
import org.tmatesoft.svn.core.wc.SVNConflictResult;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * The Subversion driver, on SVNKit. Each call is one or a few SVNKit client operations on the
 * working copy; the answers are built from what SVNKit reports.
 */
public class SvnDriver implements ICmsDriver {
	static {
		FSRepositoryFactory.setup();
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
	}

	private SVNURL url;
	private final String login;
	private final File wc;
	private final File modelDir;
	private final SVNClientManager svn;

	/** Events of the running operation, null between operations. */
	private List<SVNEvent> events;
	private IProgressMonitor monitor;

	/** An SVNKit operation. */
	private interface Op {
		void run() throws SVNException;
	}

	/**
	 * @param url the repository URL
	 * @param login the user name, owner of the commits and locks
	 * @param password the password
	 * @param workingCopy the working copy folder
	 * @throws CmsDriverException when the URL is not valid
	 */
	public SvnDriver(String url, String login, String password, File workingCopy) throws CmsDriverException {
		try {
			this.url = SVNURL.parseURIEncoded(url);
		} catch (SVNException e) {
			throw error(e);
		}
		this.login = login;
		this.wc = workingCopy.getAbsoluteFile();
		this.modelDir = new File(this.wc, "model");
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
		// An update takes the repository's version of a file the working copy changed too.
		options.setConflictHandler(c -> new SVNConflictResult(SVNConflictChoice.THEIRS_FULL, null));
		this.svn = SVNClientManager.newInstance(options,
				BasicAuthenticationManager.newInstance(login, password.toCharArray()));
		this.svn.setEventHandler(new ISVNEventHandler() {
			@Override
			public void handleEvent(SVNEvent event, double progress) {
				if (SvnDriver.this.events != null) {
					SvnDriver.this.events.add(event);
				}
			}

			@Override
			public void checkCancelled() throws SVNCancelException {
				if (SvnDriver.this.monitor != null && SvnDriver.this.monitor.isCanceled()) {
					throw new SVNCancelException();
				}
			}
		});
	}

	// ---------------------------------------------------------------- files

	@Override
	public File getExmlFile(ObRef ref) {
		return new File(new File(this.modelDir, ref.mc), ref.uuid + ".exml");
	}

	@Override
	public File getExmlFile(IElement element) {
		return getExmlFile(new ObRef(element));
	}

	@Override
	public Collection<File> getElementFiles(ObRef ref) {
		return Collections.singletonList(getExmlFile(ref));
	}

	@Override
	public ObRef getRoot() throws CmsDriverException {
		File[] files = new File(this.modelDir, "Project").listFiles((d, n) -> n.endsWith(".exml"));
		if (files == null || files.length == 0) {
			return null;
		}
		return ExmlFileHelper.getObRef(files[0]);
	}

	@Override
	public File getModulesConfiguration() {
		return new File(new File(this.wc, "admin"), "modules.conf");
	}

	@Override
	public File getRamcConfiguration() {
		return new File(new File(this.wc, "admin"), "ramcs.conf");
	}

	// ---------------------------------------------------------------- working copy

	@Override
	public Collection<ObRef> checkout(IProgressMonitor aMonitor) throws CmsDriverException {
		run(aMonitor, () -> this.svn.getUpdateClient().doCheckout(this.url, this.wc, SVNRevision.HEAD,
				SVNRevision.HEAD, SVNDepth.INFINITY, true));
		List<ObRef> ret = new ArrayList<>();
		File[] dirs = this.modelDir.listFiles(File::isDirectory);
		if (dirs != null) {
			for (File dir : dirs) {
				for (File f : dir.listFiles((d, n) -> n.endsWith(".exml"))) {
					ret.add(ExmlFileHelper.getObRef(f));
				}
			}
		}
		return ret;
	}

	@Override
	public ICmsUpdateResult updateModel(IProgressMonitor aMonitor) throws CmsDriverException {
		return updateResult(update(aMonitor, this.modelDir));
	}

	@Override
	public void updateAdmin(IProgressMonitor aMonitor) throws CmsDriverException {
		update(aMonitor, new File(this.wc, "admin"));
	}

	/** Updates dir; a folder the working copy does not have yet is brought from the repository. */
	private List<SVNEvent> update(IProgressMonitor aMonitor, File dir) throws CmsDriverException {
		return run(aMonitor, () -> this.svn.getUpdateClient().doUpdate(new File[] { dir }, SVNRevision.HEAD,
				SVNDepth.INFINITY, true, false, true));
	}

	@Override
	public ICmsUpdateResult switchWorkingCopy(IProgressMonitor aMonitor, String newUrl) throws CmsDriverException {
		SVNURL to = parse(newUrl);
		List<SVNEvent> ev = run(aMonitor, () -> this.svn.getUpdateClient().doSwitch(this.wc, to, SVNRevision.HEAD,
				SVNRevision.HEAD, SVNDepth.INFINITY, true, false, true));
		this.url = to;
		return updateResult(ev);
	}

	@Override
	public void relocateRepository(IProgressMonitor aMonitor, String newUrl) throws CmsDriverException {
		SVNURL to = parse(newUrl);
		run(aMonitor, () -> this.svn.getUpdateClient().doRelocate(this.wc,
				this.svn.getWCClient().doInfo(this.wc, SVNRevision.UNDEFINED).getURL(), to, true));
		this.url = to;
	}

	@Override
	public void cleanUpWorkingCopy() throws CmsDriverException {
		// As svn cleanup: the lock left by an interrupted operation is broken.
		run(null, () -> this.svn.getWCClient().doCleanup(this.wc, false, true, false, false, false, false));
	}

	@Override
	public void createRepositoryStructure(IProgressMonitor aMonitor) throws CmsDriverException {
		updateRepositoryStructure(aMonitor);
	}

	@Override
	public void updateRepositoryStructure(IProgressMonitor aMonitor) throws CmsDriverException {
		List<File> dirs = new ArrayList<>();
		dirs.add(new File(this.wc, "admin"));
		dirs.add(this.modelDir);
		for (MuNodeType t : MuNodeType.values()) {
			dirs.add(new File(this.modelDir, t.name()));
		}
		List<File> toCommit = new ArrayList<>();
		for (File dir : dirs) {
			SVNStatus st = localStatus(dir);
			SVNStatusType s = st == null ? SVNStatusType.STATUS_NONE : st.getNodeStatus();
			if (s == SVNStatusType.STATUS_NONE || s == SVNStatusType.STATUS_UNVERSIONED) {
				if (existsInRepository(dir)) {
					// The next update brings it.
					continue;
				}
				dir.mkdirs();
				run(null, () -> this.svn.getWCClient().doAdd(dir, true, false, true, SVNDepth.EMPTY, false, true));
				toCommit.add(dir);
			} else if (s == SVNStatusType.STATUS_ADDED) {
				toCommit.add(dir);
			}
		}
		if (!toCommit.isEmpty()) {
			run(aMonitor, () -> this.svn.getCommitClient().doCommit(toCommit.toArray(new File[0]), true,
					"Repository structure", null, null, false, false, SVNDepth.EMPTY));
		}
	}

	// ---------------------------------------------------------------- changes

	@Override
	public void add(IElement element) throws CmsDriverException {
		addFile(getExmlFile(element));
	}

	@Override
	public void addFile(File file) throws CmsDriverException {
		run(null, () -> this.svn.getWCClient().doAdd(file, true, false, true, SVNDepth.EMPTY, true, true));
	}

	@Override
	public void delete(ObRef ref) throws CmsDriverException {
		File f = getExmlFile(ref);
		if (!inRepository(localStatus(f))) {
			throw new ElementNotVersionedException("'" + f.getPath() + "' is not under version control");
		}
		run(null, () -> this.svn.getWCClient().doDelete(f, true, true, false));
	}

	@Override
	public void revert(Collection<ObRef> refs) throws CmsDriverException {
		if (refs.isEmpty()) {
			return;
		}
		File[] files = files(refs);
		run(null, () -> this.svn.getWCClient().doRevert(files, SVNDepth.EMPTY, null));
	}

	@Override
	public ICmsCommitResult commit(IProgressMonitor aMonitor, Collection<ObRef> refs, boolean keepLocks,
			String message) throws CmsDriverException, CmsUnlockException {
		// Folders only scheduled for addition go with the files they hold.
		Set<File> targets = new LinkedHashSet<>();
		for (ObRef ref : refs) {
			File f = getExmlFile(ref);
			targets.add(f);
			for (File d = f.getParentFile(); d != null && !d.equals(this.wc); d = d.getParentFile()) {
				SVNStatus st = localStatus(d);
				if (st == null || st.getNodeStatus() != SVNStatusType.STATUS_ADDED) {
					break;
				}
				targets.add(d);
			}
		}
		SVNCommitInfo[] info = new SVNCommitInfo[1];
		List<SVNEvent> ev = targets.isEmpty() ? Collections.emptyList()
				: run(aMonitor, () -> info[0] = this.svn.getCommitClient().doCommit(targets.toArray(new File[0]),
						keepLocks, message, null, null, false, false, SVNDepth.EMPTY));
		CommitResult ret = new CommitResult(info[0], ev);
		if (!keepLocks) {
			releaseLocks(targets);
		}
		return ret;
	}

	@Override
	public ICmsCommitResult commitAll(IProgressMonitor aMonitor, String message)
			throws CmsDriverException, CmsUnlockException {
		SVNCommitInfo[] info = new SVNCommitInfo[1];
		List<SVNEvent> ev = run(aMonitor, () -> info[0] = this.svn.getCommitClient().doCommit(new File[] { this.wc },
				false, message, null, null, false, false, SVNDepth.INFINITY));
		CommitResult ret = new CommitResult(info[0], ev);
		List<File> locked = new ArrayList<>();
		status(null, this.wc, false, SVNDepth.INFINITY, st -> {
			if (st.getLocalLock() != null) {
				locked.add(st.getFile());
			}
		});
		releaseLocks(locked);
		return ret;
	}

	/** Releases the locks this working copy still holds on files; throws when some are not released. */
	private void releaseLocks(Collection<File> files) throws CmsDriverException, CmsUnlockException {
		List<File> locked = new ArrayList<>();
		for (File f : files) {
			SVNStatus st = localStatus(f);
			if (st != null && st.getLocalLock() != null) {
				locked.add(f);
			}
		}
		if (locked.isEmpty()) {
			return;
		}
		UnlockResult res = new UnlockResult();
		for (SVNEvent e : run(null, () -> this.svn.getWCClient().doUnlock(locked.toArray(new File[0]), false))) {
			ObRef ref = refOf(e.getFile());
			if (e.getAction() != SVNEventAction.UNLOCK_FAILED || ref == null) {
				continue;
			}
			SVNErrorCode code = e.getErrorMessage() == null ? null : e.getErrorMessage().getErrorCode();
			if (code == SVNErrorCode.FS_NO_SUCH_LOCK) {
				// The lock was already broken: nothing is held any more.
				continue;
			} else if (code == SVNErrorCode.FS_LOCK_OWNER_MISMATCH || code == SVNErrorCode.FS_BAD_LOCK_TOKEN) {
				res.lockedElsewhere.add(ref);
			} else {
				res.failures.add(new ResultEntry(ref, message(e)));
			}
		}
		if (!res.lockedElsewhere.isEmpty() || !res.failures.isEmpty()) {
			throw new CmsUnlockException(res);
		}
	}

	// ---------------------------------------------------------------- locks

	@Override
	public ICmsLockResult lock(IProgressMonitor aMonitor, Collection<ObRef> refs, boolean stealLocks, String comment)
			throws CmsDriverException {
		LockResult res = new LockResult();
		List<File> toLock = new ArrayList<>();
		for (ObRef ref : refs) {
			File f = getExmlFile(ref);
			if (inRepository(localStatus(f))) {
				toLock.add(f);
			} else {
				res.failures.add(new ResultEntry(ref, "'" + f.getPath() + "' is not under version control"));
			}
		}
		if (toLock.isEmpty()) {
			return res;
		}
		for (SVNEvent e : run(aMonitor,
				() -> this.svn.getWCClient().doLock(toLock.toArray(new File[0]), stealLocks, comment))) {
			ObRef ref = refOf(e.getFile());
			if (ref == null) {
				continue;
			}
			if (e.getAction() == SVNEventAction.LOCKED) {
				res.locked.add(ref);
			} else if (e.getAction() == SVNEventAction.LOCK_FAILED) {
				SVNErrorCode code = e.getErrorMessage() == null ? null : e.getErrorMessage().getErrorCode();
				if (code == SVNErrorCode.FS_PATH_ALREADY_LOCKED) {
					res.alreadyLocked.add(ref);
				} else {
					res.failures.add(new ResultEntry(ref, message(e)));
				}
			}
		}
		return res;
	}

	@Override
	public boolean unlock(ObRef ref, boolean breakLock) throws CmsDriverException {
		File f = getExmlFile(ref);
		List<SVNEvent> ev;
		try {
			ev = run(null, () -> this.svn.getWCClient().doUnlock(new File[] { f }, breakLock));
		} catch (CmsDriverException e) {
			if (e.getCause() instanceof SVNException && ((SVNException) e.getCause()).getErrorMessage()
					.getErrorCode() == SVNErrorCode.CLIENT_MISSING_LOCK_TOKEN) {
				// This working copy does not hold the lock.
				return false;
			}
			throw e;
		}
		for (SVNEvent e : ev) {
			if (e.getAction() == SVNEventAction.UNLOCKED) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- status and log

	@Override
	public IStatusSnapshot getStatusSnapShot(IProgressMonitor aMonitor, boolean remote) throws CmsDriverException {
		Map<ObRef, ICmsStatus> map = new HashMap<>();
		if (this.modelDir.isDirectory()) {
			status(aMonitor, this.modelDir, remote, SVNDepth.INFINITY, st -> {
				ObRef ref = refOf(st.getFile());
				Status s = ref == null ? null : Status.of(st, remote);
				if (s != null) {
					map.put(ref, s);
				}
			});
		}
		return map::get;
	}

	@Override
	public ICmsStatus getStatus(IElement element) throws CmsDriverException {
		File f = getExmlFile(element);
		if (!f.getParentFile().isDirectory()) {
			return null;
		}
		Status[] ret = new Status[1];
		status(null, f, true, SVNDepth.EMPTY, st -> ret[0] = Status.of(st, true));
		return ret[0];
	}

	@Override
	public ICmsLog getLog(IProgressMonitor aMonitor, Collection<ObRef> refs) throws CmsDriverException {
		File[] paths = refs == null ? new File[] { this.wc } : files(refs);
		return new Log(paths);
	}

	@Override
	public void createTag(String tagName, String message) throws CmsDriverException {
		SVNURL to;
		try {
			to = tagName.contains("://") ? SVNURL.parseURIEncoded(tagName)
					: this.url.removePathTail().appendPath(tagName, false);
		} catch (SVNException e) {
			throw error(e);
		}
		SVNCopySource src = new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, this.url);
		run(null, () -> this.svn.getCopyClient().doCopy(new SVNCopySource[] { src }, to, false, true, true,
				message, null));
	}

	@Override
	public void exportRepository(IProgressMonitor aMonitor, String fromUrl, String revision, File destination)
			throws CmsDriverException {
		SVNURL from = fromUrl == null || fromUrl.isBlank() ? this.url : parse(fromUrl);
		SVNRevision rev = revision == null || revision.isBlank() ? SVNRevision.HEAD : SVNRevision.parse(revision.trim());
		if (!rev.isValid()) {
			throw new CmsDriverException("Invalid revision '" + revision + "'");
		}
		run(aMonitor, () -> this.svn.getUpdateClient().doExport(from, destination, rev, rev, null, true,
				SVNDepth.INFINITY));
	}

	// ---------------------------------------------------------------- helpers

	/** Runs op, collecting its events; SVNKit errors become CmsDriverException. */
	private synchronized List<SVNEvent> run(IProgressMonitor aMonitor, Op op) throws CmsDriverException {
		List<SVNEvent> ev = new ArrayList<>();
		this.events = ev;
		this.monitor = aMonitor;
		try {
			op.run();
			return ev;
		} catch (SVNException e) {
			throw error(e);
		} finally {
			this.events = null;
			this.monitor = null;
			if (aMonitor != null) {
				aMonitor.done();
			}
		}
	}

	/** Local status of a path, null when SVNKit has none. */
	private SVNStatus localStatus(File f) {
		try {
			return this.svn.getStatusClient().doStatus(f, false);
		} catch (SVNException e) {
			return null;
		}
	}

	private void status(IProgressMonitor aMonitor, File path, boolean remote, SVNDepth depth,
			ISVNStatusHandler handler) throws CmsDriverException {
		run(aMonitor, () -> this.svn.getStatusClient().doStatus(path, SVNRevision.HEAD, depth, remote, true, true, false,
				handler, null));
	}

	/** True when the latest revision of the repository has the working copy path f. */
	private boolean existsInRepository(File f) throws CmsDriverException {
		String rel = this.wc.toPath().relativize(f.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
		SVNNodeKind[] kind = new SVNNodeKind[1];
		run(null, () -> kind[0] = this.svn.createRepository(this.url, true).checkPath(rel, -1));
		return kind[0] != SVNNodeKind.NONE;
	}

	/** True when the file exists in the repository at the working copy's revision. */
	private static boolean inRepository(SVNStatus st) {
		if (st == null) {
			return false;
		}
		SVNStatusType s = st.getNodeStatus();
		return s != SVNStatusType.STATUS_NONE && s != SVNStatusType.STATUS_UNVERSIONED
				&& s != SVNStatusType.STATUS_IGNORED && s != SVNStatusType.STATUS_ADDED;
	}

	/** The element stored in f, or null when f is not an element file of the working copy. */
	private ObRef refOf(File f) {
		if (f == null || !f.getName().endsWith(".exml")) {
			return null;
		}
		Path p = f.getAbsoluteFile().toPath().normalize();
		if (p.getParent() == null || !this.modelDir.toPath().normalize().equals(p.getParent().getParent())) {
			return null;
		}
		return ExmlFileHelper.getObRef(p.toFile());
	}

	private File[] files(Collection<ObRef> refs) {
		File[] ret = new File[refs.size()];
		int i = 0;
		for (ObRef ref : refs) {
			ret[i++] = getExmlFile(ref);
		}
		return ret;
	}

	private UpdateResult updateResult(List<SVNEvent> ev) {
		UpdateResult ret = new UpdateResult();
		for (SVNEvent e : ev) {
			ObRef ref = refOf(e.getFile());
			if (ref == null) {
				continue;
			}
			SVNEventAction a = e.getAction();
			if (a == SVNEventAction.UPDATE_ADD || a == SVNEventAction.UPDATE_EXISTS) {
				ret.created.add(ref);
			} else if (a == SVNEventAction.UPDATE_DELETE) {
				ret.deleted.add(ref);
			} else if (a == SVNEventAction.UPDATE_REPLACE || a == SVNEventAction.RESTORE
					|| (a == SVNEventAction.UPDATE_UPDATE && (e.getContentsStatus() == SVNStatusType.CHANGED
							|| e.getContentsStatus() == SVNStatusType.MERGED
							|| e.getContentsStatus() == SVNStatusType.CONFLICTED))) {
				ret.updated.add(ref);
			}
		}
		return ret;
	}

	private SVNURL parse(String u) throws CmsDriverException {
		try {
			return SVNURL.parseURIEncoded(u);
		} catch (SVNException e) {
			throw error(e);
		}
	}

	private static String message(SVNEvent e) {
		SVNErrorMessage m = e.getErrorMessage();
		return m == null ? String.valueOf(e.getAction()) : m.getFullMessage();
	}

	private static CmsDriverException error(SVNException e) {
		return new CmsDriverException(e.getErrorMessage().getFullMessage(), e);
	}

	// ---------------------------------------------------------------- results

	private static class ResultEntry implements ICmsResultEntry {
		private final ObRef ref;
		private final String message;

		ResultEntry(ObRef ref, String message) {
			this.ref = ref;
			this.message = message;
		}

		@Override
		public ObRef getRef() {
			return this.ref;
		}

		@Override
		public String getMessage() {
			return this.message;
		}
	}

	private static class LockResult implements ICmsLockResult {
		final List<ObRef> locked = new ArrayList<>();
		final List<ObRef> alreadyLocked = new ArrayList<>();
		final List<ICmsResultEntry> failures = new ArrayList<>();

		@Override
		public Collection<ObRef> getLockedElements() {
			return this.locked;
		}

		@Override
		public Collection<ObRef> getAlreadyLockedElements() {
			return this.alreadyLocked;
		}

		@Override
		public Collection<ICmsResultEntry> getLockFailures() {
			return this.failures;
		}
	}

	private static class UnlockResult implements ICmsUnlockResult {
		final List<ObRef> lockedElsewhere = new ArrayList<>();
		final List<ICmsResultEntry> failures = new ArrayList<>();

		@Override
		public Collection<ObRef> getLockedElseWhereElements() {
			return this.lockedElsewhere;
		}

		@Override
		public Collection<ICmsResultEntry> getLockFailures() {
			return this.failures;
		}
	}

	private static class UpdateResult implements ICmsUpdateResult {
		final Set<ObRef> created = new LinkedHashSet<>();
		final Set<ObRef> updated = new LinkedHashSet<>();
		final Set<ObRef> deleted = new LinkedHashSet<>();

		@Override
		public List<ObRef> getCreatedElements() {
			return new ArrayList<>(this.created);
		}

		@Override
		public List<ObRef> getUpdatedElements() {
			List<ObRef> ret = new ArrayList<>(this.updated);
			ret.removeAll(this.created);
			return ret;
		}

		@Override
		public List<ObRef> getDeletedElements() {
			return new ArrayList<>(this.deleted);
		}
	}

	private class CommitResult implements ICmsCommitResult {
		final List<ObRef> added = new ArrayList<>();
		final List<ObRef> modified = new ArrayList<>();
		final List<ObRef> deleted = new ArrayList<>();
		final SVNCommitInfo info;

		CommitResult(SVNCommitInfo info, List<SVNEvent> ev) {
			this.info = info == null || info.getNewRevision() < 0 ? null : info;
			for (SVNEvent e : ev) {
				ObRef ref = refOf(e.getFile());
				if (ref == null) {
					continue;
				}
				if (e.getAction() == SVNEventAction.COMMIT_ADDED) {
					this.added.add(ref);
				} else if (e.getAction() == SVNEventAction.COMMIT_MODIFIED
						|| e.getAction() == SVNEventAction.COMMIT_REPLACED) {
					this.modified.add(ref);
				} else if (e.getAction() == SVNEventAction.COMMIT_DELETED) {
					this.deleted.add(ref);
				}
			}
		}

		@Override
		public Collection<ObRef> getAddedElements() {
			return this.added;
		}

		@Override
		public Collection<ObRef> getModifiedElements() {
			return this.modified;
		}

		@Override
		public Collection<ObRef> getDeletedElements() {
			return this.deleted;
		}

		@Override
		public String getRevision() {
			return this.info == null ? null : Long.toString(this.info.getNewRevision());
		}

		@Override
		public String getAuthor() {
			return this.info == null ? null : this.info.getAuthor();
		}

		@Override
		public Date getCommitDate() {
			return this.info == null ? null : this.info.getDate();
		}

		@Override
		public boolean isEmpty() {
			return this.info == null;
		}
	}

	private static class Lock implements ICmsLock {
		final SVNLock lock;
		final boolean local;

		Lock(SVNLock lock, boolean local) {
			this.lock = lock;
			this.local = local;
		}

		@Override
		public String getOwner() {
			return this.lock.getOwner();
		}

		@Override
		public Date getDate() {
			return this.lock.getCreationDate();
		}

		@Override
		public String getReason() {
			return this.lock.getComment();
		}

		@Override
		public boolean isLocal() {
			return this.local;
		}
	}

	private static class Status implements ICmsStatus {
		final boolean versioned;
		final Lock lock;
		final boolean needsUpdate;

		private Status(boolean versioned, Lock lock, boolean needsUpdate) {
			this.versioned = versioned;
			this.lock = lock;
			this.needsUpdate = needsUpdate;
		}

		/** The status of a file, or null when the repository does not know it. */
		static Status of(SVNStatus st, boolean remote) {
			SVNStatusType r = remote ? st.getRemoteNodeStatus() : null;
			boolean versioned = inRepository(st);
			if (!versioned && r != SVNStatusType.STATUS_ADDED) {
				return null;
			}
			SVNLock local = st.getLocalLock();
			SVNLock repo = st.getRemoteLock();
			Lock lock = null;
			if (repo != null) {
				lock = new Lock(repo, local != null && local.getID().equals(repo.getID()));
			} else if (!remote && local != null) {
				lock = new Lock(local, true);
			}
			boolean needsUpdate = r != null && r != SVNStatusType.STATUS_NONE && r != SVNStatusType.STATUS_NORMAL;
			return new Status(versioned, lock, needsUpdate);
		}

		@Override
		public boolean isVersioned() {
			return this.versioned;
		}

		@Override
		public boolean isLocked() {
			return this.lock != null;
		}

		@Override
		public ICmsLock getLock() {
			return this.lock;
		}

		@Override
		public boolean needsUpdate() {
			return this.needsUpdate;
		}
	}

	private static class LogEntry implements ICmsLogEntry {
		final SVNLogEntry entry;

		LogEntry(SVNLogEntry entry) {
			this.entry = entry;
		}

		@Override
		public String getRevision() {
			return Long.toString(this.entry.getRevision());
		}

		@Override
		public String getAuthor() {
			return this.entry.getAuthor();
		}

		@Override
		public Date getDate() {
			return this.entry.getDate();
		}

		@Override
		public String getMessage() {
			return this.entry.getMessage();
		}
	}

	/** The log read page by page, newest revision first. */
	private class Log implements ICmsLog {
		private static final int PAGE = 50;
		private final File[] paths;
		private final List<ICmsLogEntry> page = new ArrayList<>();
		/** Revision the next page starts at; HEAD first, -1 once all is read. */
		private long next = -2;

		Log(File[] paths) {
			this.paths = paths;
			if (paths.length == 0) {
				this.next = -1;
			}
		}

		@Override
		public boolean hasNext() throws CmsDriverException {
			if (this.page.isEmpty() && this.next != -1) {
				SVNRevision start = this.next == -2 ? SVNRevision.HEAD : SVNRevision.create(this.next);
				List<SVNLogEntry> read = new ArrayList<>();
				run(null, () -> SvnDriver.this.svn.getLogClient().doLog(this.paths, SVNRevision.UNDEFINED, start,
						SVNRevision.create(0), false, false, PAGE, read::add));
				for (SVNLogEntry e : read) {
					this.page.add(new LogEntry(e));
				}
				long last = read.isEmpty() ? 0 : read.get(read.size() - 1).getRevision();
				this.next = read.size() < PAGE || last <= 1 ? -1 : last - 1;
			}
			return !this.page.isEmpty();
		}

		@Override
		public ICmsLogEntry next() throws CmsDriverException {
			if (!hasNext()) {
				throw new CmsDriverException("No more log entries");
			}
			return this.page.remove(0);
		}
	}
}
