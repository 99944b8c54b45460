/*
 * Checks a working copy of versioned model files against the repository and the open project,
 * reports what is wrong and offers to repair it. run updates the working copy, takes a status
 * snapshot, then sorts every .exml file under the subfolders of the model folder into unversioned
 * files, versioned elements missing from the project, and versioned elements. From the structure
 * snapshot it maps each element to the element that lists it as a component, and repeatedly finds
 * orphans that no scanned element lists. After each confirmation it deletes and commits orphans
 * (locking the unlocked ones through lockElementsToDelete), deletes unversioned files, and deletes
 * the files of missing elements so they are scheduled for import on the next update.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.app.exml.ExmlFileHelper;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.CmsUnlockException;
import com.garvato.modelio.internal.cms.ICmsCommitResult;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.ICmsLock;
import com.garvato.modelio.internal.cms.ICmsLockResult;
import com.garvato.modelio.internal.cms.ICmsResultEntry;
import com.garvato.modelio.internal.cms.ICmsStatus;
import com.garvato.modelio.internal.cms.ICmsUpdateResult;
import com.garvato.modelio.internal.cms.IStatusSnapshot;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.engine.driver.CmsNodeStruct;
import com.garvato.subversion.impl.engine.driver.ObNamedRef;
import com.garvato.subversion.impl.engine.driver.StructureSnapshot;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.SorterByName;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Keeps only the engine and the driver and log taken from it; every result of a check lives in
 * locals of run, so the same checker can run again.
 */
class RepositoryChecker {
	private ICmsDriver cmsDriver;
	private LogService log;
	private ISubversionEngine engine;
	
	public RepositoryChecker(ISubversionEngine engine) {
		this.cmsDriver = engine.getCmsDriver();
		this.log = engine.getLog();
		this.engine = engine;
	}
	
	public void run(IProgressMonitor aMonitor) {
		StringBuilder report = new StringBuilder();
		SubMonitor monitor = SubMonitor.convert(aMonitor, Messages.getString("Monitor.CheckingRepository"), 1200);
		ICmsUpdateResult updateResult;
		ICmsStatus cmsStatus;
		// Stays null when the update throws, which tells the finally block that there are no
		// imported files to clean up.
		Collection<ObRef> alreadyInMda = null;
		monitor.subTask("Updating working copy");
		try {
			try {
				// Elements this update created or updated are already imported, so the scan below
				// does not report them as missing, and their files are deleted in the finally
				// block.
				updateResult = engine.updateWorkingCopy(monitor.newChild(100));
				alreadyInMda = new HashSet<>(); // Elements imported in the
												// MDA.
				alreadyInMda.addAll(updateResult.getCreatedElements());
				alreadyInMda.addAll(updateResult.getUpdatedElements());
			} catch (CmsDriverException e) {
				log.error(e);
				MessageDialogManager.openError("Error",e.getLocalizedMessage());
				return;
			}
			
			IStatusSnapshot snapshot;
			try {
				monitor.subTask(Messages.getString("Monitor.Information.GetSnapShot"));
				snapshot = this.cmsDriver. getStatusSnapShot(monitor.newChild(50), true);
			} catch (CmsDriverException e) {
				log.error(e);
				MessageDialogManager.openError("Error",e.getLocalizedMessage());
				return;
			}
			
			SymbolService symb = this.engine.createSymbolService();
			
			// Only one level is scanned: the direct subfolders of the model folder, and the .exml
			// files directly inside each of them.
			File modelDir = new File(this.engine.getConnection()
					.getWorkingCopy(), "model");
			
			List<File> versionedFiles = new ArrayList<>();
			List<File> nonVersionedFiles = new ArrayList<>();
			Map<ObRef, String> notImportedRefs = new HashMap<>();
			
			StructureSnapshot structureSnapshot = this.engine.getStructureSnapshot();
		
			monitor.subTask(Messages.getString("Monitor.CheckingRepository.Scanning"));
			report.append(Messages.getString("Monitor.CheckingRepository.Scanning"));
			report.append("\n");
			for (File dir : modelDir.listFiles()) {
				if (!dir.isDirectory())
					continue;
				for (File f : dir.listFiles()) {
					if (!f.getName().endsWith(".exml")) {
						continue;
					}
					
					ObRef ref = ExmlFileHelper.getObRef(f);
					// A file with no status in the snapshot is treated the same as one whose
					// status says it is not versioned.
					cmsStatus = snapshot.get(ref);
					
					if (cmsStatus == null || !cmsStatus.isVersioned()) {
						nonVersionedFiles.add(f);
						report.append(" - ");
						report.append(f.getPath());
						report.append(" is not versioned.\n");
					} else {
						versionedFiles.add(f);
						// A versioned element counts as missing from the project only when the
						// session cannot find it and this update did not just bring it in.
						if(this.engine.getMdaSession().findByRef(ref) == null  && !alreadyInMda.contains(ref)) {
								StringBuilder r = new StringBuilder();
								r.append(" - ");
								r.append(symb.getFullName(ref));
								r.append(" is not imported in the project.\n");
								r.append("     (");
								r.append(f.getPath());
								r.append(")\n");
								// Entries are keyed by reference, so a later entry for the same
								// element replaces the text of an earlier one; for example, a
								// parent first recorded as needing forced import becomes "not
								// imported" if its own file is scanned later and it is also
								// missing.
								notImportedRefs.put(ref,r.toString());
								
								try {
									// The parent of a missing element is recorded as needing a
									// forced import, unless it is already in the map; the report
									// text still shows the child's file path.
									ObNamedRef parentRef = structureSnapshot	.getNode(ref).getParent();
									if(parentRef != null && !notImportedRefs.containsKey(parentRef.toObRef())) {
										r = new StringBuilder();
										r.append(" - ");
										r.append(symb.getFullName(parentRef.toObRef()));
										r.append(" needs forced import.\n");
										r.append("     (");
										r.append(f.getPath());
										r.append(")\n");
										notImportedRefs.put(parentRef.toObRef(),r.toString());
									}
								} catch (IOException e) {
									report.append(" - ");
									report.append(SubversionUtils.getLocalizedMessage(e));
								}
							
								
							}
					}
				}
			}
			monitor.worked(100);
			SubMonitor analysisMonitor = monitor.newChild(500);
			analysisMonitor.beginTask("", versionedFiles.size());
			
			monitor.subTask(Messages.getString("Monitor.CheckingRepository.Analysing"));
			Map<ObNamedRef, ObNamedRef> parentFromComponent = new HashMap<>();
			Map<ObNamedRef, ObNamedRef> parentFromChild = new HashMap<>();

			Map<ObNamedRef, CmsNodeStruct> repositoryNodes = new HashMap<>();
			// Both maps are keyed and sorted by full name, so the confirmation lists them
			// alphabetically and elements sharing a full name collapse into one entry.
			SortedMap<String, ObRef> refsToDelete = new TreeMap<>();
			SortedMap<String, ObRef> refsToLockAndDelete = new TreeMap<>();
			// A file whose structure cannot be read is left out of repositoryNodes, so it is never
			// checked as an orphan and never counts as the holder of its components.
			for (File f : versionedFiles) {
				try {
					CmsNodeStruct deps = structureSnapshot.getNode(f);
					ObNamedRef me = deps.getSelfRef();
					repositoryNodes.put(me, deps);
					for (ObNamedRef child : deps.getComponents()) {
						parentFromComponent.put(child, me);
					}
					ObNamedRef parent = deps.getParent();
					if (parent != null) {
						parentFromChild.put(me, parent);
					}

				} catch (IOException e) {
					log.warn(e);
					report.append("\n");
					report.append(SubversionUtils.getLocalizedMessage(e));
					report.append("\n");
				}
				analysisMonitor.worked(1);
			}
			SubMonitor dependencyMonitor = monitor.newChild(300);
			monitor.subTask(Messages.getString("Monitor.CheckingRepository.AnalysingDependencies"));
			report.append("\n");
			report.append(Messages.getString("Monitor.CheckingRepository.AnalysingDependencies"));
			report.append("\n");
			report.append(repositoryNodes.size() + " elements found in the repository.\n\n");
			ArrayList<String> reports = new ArrayList<>(
					(int) (repositoryNodes.size() * 1.25));
			// add returns false for an element already handled, so each orphan is reported, queued
			// and stripped of its components once across all passes.
			Set<ObNamedRef> orphans = new HashSet<>();
			// Repeat while orphans are found whose components become orphans in turn; each orphan
			// is reported once.
			while (true) {
				boolean somethingDone = false;
				log.info("* New iteration, " + parentFromComponent.size()
						+ " parent relationship found from components\n");

				dependencyMonitor.setWorkRemaining((int) (repositoryNodes.size() * 1.25));
				for (Map.Entry<ObNamedRef, CmsNodeStruct> e : repositoryNodes.entrySet()) {
					ObNamedRef r = e.getKey();
					// An element is an orphan when it is not a Project and no scanned element
					// lists it as a component. For example, if X is listed by nobody and lists Y,
					// the first pass takes X and removes Y's entry, and the next pass takes Y.
					if (!r.mc.equals("Project") && !parentFromComponent.containsKey(r) && orphans.add(r)) {
						ObRef ref = r.toObRef();
						File f = this.cmsDriver.getExmlFile(ref);

						CmsNodeStruct deps = e.getValue();
						ObNamedRef parent = deps.getParent();

						CmsNodeStruct parentDeps = null;
						if (parent != null)
							parentDeps = repositoryNodes.get(parent);

						// The wording depends on the parent: none declared, or declared but not
						// among the scanned nodes, gives "has no parent"; a scanned parent that
						// does not list the element gives "has to be deleted".
						if (parent == null || parentDeps == null) {
							reports.add(" - "
									+ symb.getFullName(ref)
									+ " "
									+ r.mc
									+ " : has no parent.\n     ("
									+ f.getPath() + ")\n");
						} else {
							reports.add(" - "
									+ symb.getFullName(ref)
									+ " "
									+ r.mc
									+ " has to be deleted: its parent does not contain it.\n     ("
									+ f.getPath() + ")\n");
						}
						// An orphan is to be deleted, not imported, so it leaves the import list.
						notImportedRefs.remove(ref);
						// The status exists because only versioned files reach repositoryNodes. A
						// local lock allows deletion right away, a lock held elsewhere is only
						// reported, and an unlocked element must be locked first.
						ICmsLock lock = snapshot.get(ref).getLock();
						if (lock != null) {
							if (lock.isLocal()){
								refsToDelete.put(symb.getFullName(ref), r.toObRef());
							}
							else {
								reports.add(" - "
										+ symb.getFullName(ref)
										+ " cannot be deleted: it is locked by "
										+ lock.getOwner() + " ("
										+ lock.getReason() + ") .\n");
							}
						} else {
							refsToLockAndDelete.put(symb.getFullName(ref), r.toObRef());
						}

						// Keys are collected first and removed afterwards, since removing them
						// while iterating the entry set would make the iterator fail.
						List<ObNamedRef> toRemove = new ArrayList<>();
						for (Map.Entry<ObNamedRef, ObNamedRef> x : parentFromComponent
								.entrySet()) {
							if (x.getValue().equals(r)) {
								toRemove.add(x.getKey());
							}
						}
						for (ObNamedRef rem : toRemove) {
							parentFromComponent.remove(rem);
						}
						// Another pass is needed only when this orphan freed some components; a
						// pass that frees none ends the loop.
						somethingDone |= !toRemove.isEmpty();
					}
					dependencyMonitor.worked(1);
				}
				// On the final pass both lists are added to the report, each in sorted order.
				if (!somethingDone) {
					dependencyMonitor.done();
					if (!notImportedRefs.isEmpty()) {
						report.append("The following elements should be imported again:\n");
						for(ObRef r : new SorterByName(symb).getSortedRefsByName(notImportedRefs.keySet())) {
							report.append(notImportedRefs.get(r));
						}
						report.append("\n");
					}
					if (!reports.isEmpty()) {
						report.append("The following elements are orphan and should be deleted:\n");
						Collections.sort(reports);
						for (String r : reports) {
							report.append(r);
						}
						report.append("\n");
					}
					reports = null;
					break;
				}
			}

			// /// Repair.

			if (refsToDelete.size() + refsToLockAndDelete.size() > 0) {
				StringBuilder msg = new StringBuilder();
				msg.append("The following elements have to be deleted: their parent don't contain them:\n");
				for (String symbol : refsToDelete.keySet()) {
					msg.append(" - ");
					msg.append(symbol);
					msg.append("\n");
				}
				for (String symbol : refsToLockAndDelete.keySet()) {
					msg.append(" - ");
					msg.append(symbol);
					msg.append(" (to be locked)\n");
				}

				// Nothing is deleted or committed unless the user confirms the list.
				if (MessageDialogManager.openConfirm("Delete orphan elements?", msg.toString())) {
					SubMonitor removalMonitor = monitor.newChild(500);
					removalMonitor.setWorkRemaining(50);
					removalMonitor.subTask(Messages.getString("Monitor.CheckingRepository.RemovingOrphans"));
					try {
						
						CommitDetails commitDetail = new CommitDetails(symb);
						// Locally locked orphans are deleted first; lockElementsToDelete then
						// deletes those it manages to lock and records them in the same commit
						// details.
						for (ObRef ref : refsToDelete.values()) {
							this.cmsDriver.delete(ref);
							commitDetail.addDeletedElement(ref);
						}
						removalMonitor.worked(10);
						lockElementsToDelete(report, symb, refsToLockAndDelete,
								removalMonitor, commitDetail);
						// Merged so that the commit below is given every reference from both maps.
						refsToDelete.putAll(refsToLockAndDelete);
						removalMonitor.subTask(Messages.getString("Monitor.CheckingRepository.CommittingRepairs"));

						// The commit message carries the whole report built so far.
						ICmsCommitResult cmsResult = this.cmsDriver.commit(
								monitor.newChild(200),
								refsToDelete.values(), false,
								"Repository repairs:\n\n" + report.toString());
						removalMonitor.worked(10);
						
						CommitResult commitResult = new CommitResult(commitDetail, cmsResult, this.engine.getCoreSession().getModel());
						// A failing post-commit hook is only logged, so the local files of the
						// committed elements are still deleted.
						try{
							this.engine.getHook().postCommit(commitResult);
						}catch(Exception hookException) {
							log.warn(hookException);
						}
						deleteRefFiles(refsToDelete.values());
						
						removalMonitor.worked(10);
					} catch (CmsDriverException e) {
						log.error(e);
						report.append("\n");
						report.append(e.getLocalizedMessage());
						report.append("\n");
						MessageDialogManager.openError("Error",SubversionUtils.getLocalizedMessage(e));
					} catch (InvocationTargetException e) {
						log.error(e);
						report.append("\n");
						report.append(e.getLocalizedMessage());
						report.append("\n");
						MessageDialogManager.openError("Error",SubversionUtils.getLocalizedMessage(e));
					} catch (CmsUnlockException unlockEx) {
						log.error(unlockEx);
						report.append("\n");
						report.append(unlockEx.getLocalizedMessage());
						report.append("\n");
						MessageDialogManager.openError("Error",SubversionUtils.getLocalizedMessage(unlockEx));
					}
					
				}
			}
			
			if (!nonVersionedFiles.isEmpty()) {
				StringBuilder msg = new StringBuilder();
				msg.append("The following files are not versioned and should be deleted:\n");

				for (File f : nonVersionedFiles) {
					msg.append(" - ");
					msg.append(f.getPath());
					msg.append("\n");
				}
				// Each file is deleted on its own; a failure is added to the report and the loop
				// goes on with the next file.
				if (MessageDialogManager.openConfirm("Delete non versioned files?", msg.toString())) {
					report.append("Deleted non versioned files:\n");
					for (File f : nonVersionedFiles) {
						try {
							Files.delete(f.toPath());
							report.append(" - ");
							report.append(f.getPath());
							report.append("\n");
						} catch (IOException e) {
							report.append(" - ");
							report.append(f.getPath());
							report.append(" deletion FAILED: \n    ");
							report.append(SubversionUtils.getLocalizedMessage(e));
						}
					}
				}
			}
			if(!notImportedRefs.isEmpty()) {
				StringBuilder msg = new StringBuilder();
				msg.append("The following files need to imported.\n They can be scheduled for import on the next update:\n");

				for (ObRef ref : notImportedRefs.keySet()) {
					msg.append(" - ");
					msg.append(symb.getFullName(ref));
					msg.append("\n");
				}
				msg.append("\nDo you want to import them ? (recommended)");
				// Scheduling an import here only means deleting the element's local file; a failed
				// deletion is added to the report.
				if (MessageDialogManager.openConfirm("Import missing elements in the project?",msg.toString())) {
					report.append("Files scheduled for import:\n");
					for (ObRef ref : notImportedRefs.keySet()) {
						File f = this.cmsDriver.getExmlFile(ref);

						try {
							Files.delete(f.toPath());
							report.append(" - ");
							report.append(symb.getFullName(ref));
							report.append("\n    (");
							report.append(f.getPath());
							report.append(")\n");
						} catch (IOException e) {
							report.append(" - ");
							report.append(symb.getFullName(ref));
							report.append("\n    (");
							report.append(f.getPath());
							report.append(")\n    schedule FAILED: \n     ");
							report.append(SubversionUtils.getLocalizedMessage(e));
						}
					}
				}
			}

		} finally {
			// Runs even after an early return from a failed update or snapshot.
			if (alreadyInMda != null && !alreadyInMda.isEmpty()) {
				monitor.subTask(Messages.getString("Monitor.CheckingRepository.CleaningWorkingCopy"));
				deleteRefFiles(alreadyInMda);
			}
			monitor.done();
		}
		// Reached only when neither the update nor the snapshot failed, because those paths return
		// inside the try.
		MessageDialogManager.openInformation(Messages.getString("Ui.Command.RepairRepository.Report"), report.toString());

	}

	/**
	 * Locks the unlocked orphans, adds the ones already locked elsewhere and the failed locks to
	 * the report, and deletes only the elements it locked. If the lock method is missing at
	 * runtime, only a note goes into the report and nothing is deleted. A driver failure is added
	 * to the report and rethrown wrapped in an InvocationTargetException, which run catches.
	 */
	private void lockElementsToDelete(StringBuilder report, SymbolService symb,
			SortedMap<String, ObRef> refsToLockAndDelete, SubMonitor monitor, CommitDetails commitDetail)
			throws InvocationTargetException {
		
		if (refsToLockAndDelete.isEmpty())
			return;
		SubMonitor lockMonitor = monitor.newChild(20);
		try {
			ICmsLockResult lockResult = this.cmsDriver.lock(lockMonitor,
					refsToLockAndDelete.values(), true,
					"Removing orphans elements from repository.");

			for (ObRef ref : lockResult.getAlreadyLockedElements()) {
				report.append(" - ");
				report.append(symb.getName(ref));
				report.append(" {");
				report.append(ref.uuid);
				report.append("} is already locked elsewhere, cannot delete it.\n");

			}
			for (ICmsResultEntry failure : lockResult.getLockFailures()) {
				ObRef ref = failure.getRef();
				report.append(" - ");
				report.append(symb.getName(ref));
				report.append(" {");
				report.append(ref.uuid);
				report.append("} :");
				report.append(failure.getMessage());
				report.append("\n");
			}
			for (ObRef ref : lockResult.getLockedElements()) {
				this.cmsDriver.delete(ref);
				commitDetail.addDeletedElement(ref);
			}
		} catch (NoSuchMethodError lockNotImplemented) {
			report.append("\nModelio needs to be updated in order to lock files to be deleted.\n");
		} catch (CmsDriverException e) {
			StringBuilder errorLog = new StringBuilder();
			errorLog.append("ERROR locking elements: \n  ");
			errorLog.append(e.getLocalizedMessage());
			errorLog.append("\n");
			report.append("\n ");
			report.append(errorLog);
			
			throw new InvocationTargetException(e, errorLog.toString());

		} 
	}
	
	/**
	 * An error is shown only when deletion fails and the file still exists, so a file that is
	 * already gone is skipped without a message.
	 */
	private void deleteRefFiles(Collection<ObRef> elementReferences) {
		log.info("trace: deleting " + elementReferences.size() + " files...");
		for(ObRef ref : elementReferences) {
			File f = this.cmsDriver.getExmlFile(ref);
			if(!f.delete() && f.isFile()) {
				String message = Messages.getString("Error.CannotDeleteFileAuto",f.getPath());
				log.error(message);
				MessageDialogManager.openError(Messages.getString("Error"), message);
			}
		}
	}
}
