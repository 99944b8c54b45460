// Stand-in for the host modeler: the host's diff/merge of a model against an exported revision.
package com.garvato.modelio.internal.cms.diffmerge;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.IModelingSession;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Compares elements of the current session with a second session opened on an exported revision.
 * For now the stand-in prepares nothing and shows nothing.
 */
public class DiffMergeService {

	private static final DiffMergeService INSTANCE = new DiffMergeService();

	private DiffMergeService() {
	}

	/** Prepares the session opened on the exported revision for a comparison with the current one. */
	public static void prepareExmlSession(IModelingSession exmlSession, IModelingSession currentSession,
			IProgressMonitor monitor) {
		if (monitor != null) {
			monitor.done();
		}
	}

	public static DiffMergeService getDiffMerge() {
		return INSTANCE;
	}

	/** Shows what differs, for the selected elements, between the two sessions; returns when closed. */
	public void getMergeFor(IModelingSession currentSession, Collection<? extends IElement> selectedElements,
			IModelingSession exmlSession, Shell parentShell) {
	}
}
