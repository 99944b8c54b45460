// Stand-in for the host modeler: the host's diff/merge of a model against an exported revision.
package com.garvato.modelio.internal.cms.diffmerge;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.core.model.impl.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Compares elements of the current session with a second session opened on an exported revision,
 * and lists the differences in a plain dialog.
 */
public class DiffMergeService {

	private static final DiffMergeService INSTANCE = new DiffMergeService();

	private DiffMergeService() {
	}

	/** Prepares the session opened on the exported revision: openProject has loaded it already. */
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
		List<String> lines = new ArrayList<>();
		for (IElement e : selectedElements) {
			Element old = (Element) exmlSession.getModel().findByRef(new ObRef(e));
			if (old == null) {
				lines.add("Only in the model: " + label(e));
			} else {
				compare((Element) e, old, currentSession, exmlSession, lines);
			}
		}
		new DifferencesDialog(parentShell, lines).open();
	}

	/** Adds the differences between cur and its counterpart old of the revision, parts included. */
	private static void compare(Element cur, Element old, IModelingSession currentSession,
			IModelingSession exmlSession, List<String> lines) {
		Element curOwner = cur.getCompositionOwner();
		Element oldOwner = old.getCompositionOwner();
		if (curOwner != null && oldOwner != null && !curOwner.getIdentifier().equals(oldOwner.getIdentifier())) {
			lines.add("Moved: " + label(cur) + " from " + label(oldOwner) + " to " + label(curOwner));
		}
		Set<String> keys = new LinkedHashSet<>(old.getAttributes().keySet());
		keys.addAll(cur.getAttributes().keySet());
		for (String key : keys) {
			String was = old.getAttribute(key);
			String is = cur.getAttribute(key);
			if (!Objects.equals(was, is)) {
				lines.add("Changed: " + label(cur) + " " + key + " '" + was + "' in the revision, '" + is
						+ "' in the model");
			}
		}
		Set<String> relations = new LinkedHashSet<>(old.getReferences().keySet());
		relations.addAll(cur.getReferences().keySet());
		for (String relation : relations) {
			Element was = old.getReference(relation);
			Element is = cur.getReference(relation);
			if (!Objects.equals(was == null ? null : was.getIdentifier(), is == null ? null : is.getIdentifier())) {
				lines.add("Changed: " + label(cur) + " " + relation + " " + label(was) + " in the revision, "
						+ label(is) + " in the model");
			}
		}
		for (Element part : cur.getParts()) {
			Element oldPart = (Element) exmlSession.getModel().findByRef(new ObRef(part));
			if (oldPart == null) {
				lines.add("Only in the model: " + label(part) + " in " + label(cur));
			} else {
				compare(part, oldPart, currentSession, exmlSession, lines);
			}
		}
		for (Element oldPart : old.getParts()) {
			if (cur.getParts().stream().noneMatch(p -> p.getIdentifier().equals(oldPart.getIdentifier()))
					&& currentSession.getModel().findByRef(new ObRef(oldPart)) == null) {
				lines.add("Only in the revision: " + label(oldPart) + " in " + label(cur));
			}
		}
	}

	private static String label(IElement e) {
		return e == null ? "none" : e.getMetaclassName() + " '" + e.getName() + "'";
	}

	/** The list of differences, with a Close button. */
	private static class DifferencesDialog extends Dialog {
		private final List<String> lines;

		DifferencesDialog(Shell parentShell, List<String> lines) {
			super(parentShell);
			this.lines = lines;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("Diff/merge");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			Text text = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
			text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			text.setText(this.lines.isEmpty() ? "No difference." : String.join("\n", this.lines));
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
		}

		@Override
		protected void buttonPressed(int buttonId) {
			close();
		}
	}
}
