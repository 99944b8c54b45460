package com.garvato.subversion;

import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.model.CompositionServices;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.impl.SubversionMdac;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNEditor;

/**
 * Two projects on one local repository, as ConnectionTest makes them: A, which populated the
 * repository at repo/trunk as alice, and B, which imported it as bob. The state the inspecting
 * jobs read is made through the peer API.
 */
public abstract class TwoUsersTestCase extends HostTestCase {
	protected SubversionMdac a;
	protected SubversionMdac b;
	protected SVNURL url;

	/**
	 * A with the classes and a package Billing in its model package, connected as alice; B
	 * imported as bob.
	 */
	protected void twoProjects(String... classes) throws Exception {
		this.a = load("A");
		for (String name : classes) {
			create(this.a, "Class", model(this.a), name);
		}
		create(this.a, "Package", model(this.a), "Billing");
		SVNURL root = repository("repo");
		this.url = root.appendPath("trunk", false);
		svnMkdir(root, "trunk");
		this.a.getPeerMdac().createRepositoryConnection(this.url.toString(), "alice", "secret", new NullProgressMonitor());
		this.b = load("B");
		current(this.b);
		this.b.getPeerMdac().createRepositoryConnection(this.url.toString(), "bob", "secret", new NullProgressMonitor());
		current(this.a);
	}

	/** Creates a folder in the repository. */
	protected void svnMkdir(SVNURL root, String path) throws Exception {
		ISVNEditor editor = open(root).getCommitEditor("mkdir " + path, null);
		editor.openRoot(-1);
		editor.addDir(path, null, -1);
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();
	}

	protected static IElement model(SubversionMdac mdac) {
		return project(mdac).getModel();
	}

	protected static IProject project(SubversionMdac mdac) {
		return mdac.getModelingSession().getModel().getUmlProject();
	}

	/** The composition child of that name. */
	protected static IElement child(IElement owner, String name) {
		for (IElement e : CompositionServices.getCompositionChildren(owner)) {
			if (name.equals(e.getName())) {
				return e;
			}
		}
		return null;
	}

	/** Takes the locks of the elements, not of their children. */
	protected void checkOut(SubversionMdac mdac, String comment, IElement... elements) throws Exception {
		current(mdac);
		GetLockParameters parameters = new GetLockParameters(List.of(elements));
		parameters.setRecursive(false);
		parameters.comment = comment;
		mdac.getPeerMdac().checkOut(parameters, new NullProgressMonitor());
	}

	protected void commit(SubversionMdac mdac, String message, IElement... elements) throws Exception {
		current(mdac);
		mdac.getPeerMdac().commit(List.of(elements), false, message, new NullProgressMonitor());
	}

	/** The rows of the first tree or table of the shell, children indented. */
	protected static List<String> rows(Composite parent) {
		List<String> ret = new ArrayList<>();
		Control c = find(parent);
		if (c instanceof Tree) {
			items("", ((Tree) c).getItems(), ret);
		} else if (c instanceof Table) {
			for (TableItem item : ((Table) c).getItems()) {
				ret.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(3));
			}
		}
		return ret;
	}

	private static void items(String indent, TreeItem[] items, List<String> out) {
		for (TreeItem item : items) {
			out.add(indent + item.getText());
			items(indent + "  ", item.getItems(), out);
		}
	}

	/** The first tree or table under parent. */
	protected static Control find(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Tree || c instanceof Table) {
				return c;
			} else if (c instanceof Composite && find((Composite) c) != null) {
				return find((Composite) c);
			}
		}
		return null;
	}

	/**
	 * Opens the context menu of the control, as a right click does, once the current answer has
	 * returned, and chooses its first entry.
	 */
	protected static void contextMenu(Control control) {
		Display display = control.getDisplay();
		Listener shown = new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.widget instanceof Menu) {
					display.removeFilter(SWT.Show, this);
					Menu menu = (Menu) e.widget;
					display.asyncExec(() -> {
						menu.getItem(0).notifyListeners(SWT.Selection, new Event());
						menu.setVisible(false);
					});
				}
			}
		};
		display.addFilter(SWT.Show, shown);
		display.asyncExec(() -> control.notifyListeners(SWT.MenuDetect, new Event()));
	}
}
