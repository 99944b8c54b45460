package com.garvato.subversion;

import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.modelio.core.model.impl.Metamodel;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.impl.SubversionMdac;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Two projects on one local repository: project A (user alice) holds the packages P, with the
 * classes Customer and Order, and Q; it populated the repository, and project B (user bob) imported
 * it. Elements are created, renamed, moved and deleted through the host's model in transactions.
 */
public abstract class TwoProjectsTestCase extends HostTestCase {
	protected static final NullProgressMonitor MONITOR = new NullProgressMonitor();

	protected SubversionMdac a;
	protected SubversionMdac b;
	protected SVNURL url;
	/** Elements of project A. */
	protected IElement root;
	protected Element p;
	protected Element q;
	protected Element customer;
	protected Element order;

	@Before
	public void twoProjects() throws Exception {
		this.a = load("A");
		this.root = this.a.getModelingSession().getModel().getUmlProject().getModel();
		this.p = create(this.a, "Package", this.root, "P");
		this.customer = create(this.a, "Class", this.p, "Customer");
		this.order = create(this.a, "Class", this.p, "Order");
		this.q = create(this.a, "Package", this.root, "Q");
		this.url = repository("repo");
		this.a.getPeerMdac().createRepositoryConnection(this.url.toString(), "alice", "secret", MONITOR);
		this.b = load("B");
		this.b.getPeerMdac().createRepositoryConnection(this.url.toString(), "bob", "secret", MONITOR);
		current(this.a);
	}

	protected void move(SubversionMdac mdac, IElement element, IElement newOwner) {
		change(mdac, m -> m.move(element, newOwner, Metamodel.OWNED_ELEMENT));
	}

	/** Locks the elements through the peer, without dialogs. */
	protected void checkOutThroughPeer(SubversionMdac mdac, IElement... elements) throws Exception {
		current(mdac);
		mdac.getPeerMdac().checkOut(new GetLockParameters(List.of(elements)), MONITOR);
	}

	/** The element of the module's project that has the identifier of this one, or null. */
	protected IElement in(SubversionMdac mdac, IElement element) {
		return current(mdac).getModel().findByRef(new ObRef(element));
	}

	/** Runs the action as the host does, then waits until every queued dialog was answered. */
	protected void runAnswered(SubversionMdac mdac, String action, DialogAnswerer answers, IElement... selection) {
		run(mdac, action, selection);
		// The result dialogs do not block the operation: they may still be open here.
		pump(answers);
	}

	/** Answers a result dialog: records its title and the lines of its tree, then closes it. */
	protected static Consumer<Shell> report(List<String> into) {
		return shell -> {
			into.add(shell.getText());
			into.addAll(treeLines(shell));
			DialogAnswerer.press(shell, IDialogConstants.CLOSE_LABEL);
		};
	}

	private static List<String> treeLines(Composite parent) {
		List<String> ret = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Tree) {
				addItems(((Tree) c).getItems(), ret);
			} else if (c instanceof Composite) {
				ret.addAll(treeLines((Composite) c));
			}
		}
		return ret;
	}

	private static void addItems(TreeItem[] items, List<String> into) {
		for (TreeItem item : items) {
			into.add(item.getText());
			addItems(item.getItems(), into);
		}
	}

	// The repository, read with SVNKit

	protected SVNLock lock(IElement element) throws Exception {
		return open(this.url).getLock(path(element));
	}

	protected boolean inRepository(IElement element) throws Exception {
		return open(this.url).checkPath(path(element), -1) == SVNNodeKind.FILE;
	}

	/** The latest content of the element's file in the repository. */
	protected String content(IElement element) throws Exception {
		return content(this.url, element);
	}

	protected long head() throws Exception {
		return open(this.url).getLatestRevision();
	}

	/** Flags of an element: M managed, L read-only (CmsLocked), A added. */
	protected static String flags(IElement element) {
		var s = element.getElementStatus();
		return (s.isCmsManaged() ? "M" : "") + (s.isCmsLocked() ? "L" : "") + (s.isCmsAdded() ? "A" : "");
	}
}
