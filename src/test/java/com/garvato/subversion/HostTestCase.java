package com.garvato.subversion;

import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.mdac.commands.IMdacAction;
import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.core.app.O;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.modelio.core.model.impl.Metamodel;
import com.garvato.modelio.core.model.impl.Model;
import com.garvato.modelio.example.ExampleHost;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.SubversionMdac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Builds the host as the example does, behind the licence check: projects with the module
 * created and initialised, local repositories, and the module's actions run on a selection as the
 * host runs them, with their dialogs answered through SWT.
 */
public abstract class HostTestCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Map<SubversionMdac, IModelingSession> sessions = new HashMap<>();

	/** A new project named so, in its own project space, with the module loaded on it. */
	protected SubversionMdac load(String name) throws Exception {
		SubversionMdac mdac = ExampleHost.load(name, new File(this.tmp.getRoot(), name));
		this.sessions.put(mdac, O.getDefault().getModelingSession());
		return mdac;
	}

	/** Makes the module's project the host's current one and answers its core session. */
	protected IModelingSession current(SubversionMdac mdac) {
		O.getDefault().setModelingSession(this.sessions.get(mdac));
		return this.sessions.get(mdac);
	}

	/** A new empty local repository. */
	protected SVNURL repository(String name) throws Exception {
		return SVNRepositoryFactory.createLocalRepository(new File(this.tmp.getRoot(), name), true, false);
	}

	protected SVNRepository open(SVNURL url) throws Exception {
		return SVNRepositoryFactory.create(url);
	}

	/** The path of the element's model file, in the repository or the working copy. */
	protected static String path(IElement element) {
		return "model/" + element.getMetaclassName() + "/" + element.getIdentifier() + ".exml";
	}

	/** The latest content of the element's file in the repository at url. */
	protected String content(SVNURL url, IElement element) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		open(url).getFile(path(element), -1, null, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Answers the dialogs opened from now on, in order. */
	protected DialogAnswerer answer() {
		return new DialogAnswerer(Display.getDefault(), PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
	}

	/** Runs the registered action on the selection, as the host's contextual menu does. */
	protected void run(SubversionMdac mdac, String action, IElement... selection) {
		current(mdac);
		IMdacAction a = mdac.getAction(action);
		ObList<IElement> sel = new ObList<>(List.of(selection));
		assertTrue(action + " shown", a.isShownFor(sel));
		assertTrue(action + " enabled", a.isEnabledFor(sel));
		a.run(sel);
	}

	/** Whether the registered action is offered on the selection. */
	protected boolean offered(SubversionMdac mdac, String action, IElement... selection) {
		current(mdac);
		IMdacAction a = mdac.getAction(action);
		ObList<IElement> sel = new ObList<>(List.of(selection));
		return a.isShownFor(sel) && a.isEnabledFor(sel);
	}

	/** Changes the model of the module's project in one transaction, as a user of the host does. */
	protected void change(SubversionMdac mdac, Consumer<Model> edit) {
		IModelingSession core = current(mdac);
		ITransaction t = mdac.getModelingSession().createTransaction("edit");
		edit.accept((Model) core.getModel());
		mdac.getModelingSession().commit(t);
	}

	/** Creates an element in a transaction of the module's project. */
	protected Element create(SubversionMdac mdac, String metaclass, IElement owner, String name) {
		Element[] ret = new Element[1];
		change(mdac, m -> {
			ret[0] = m.createElement(metaclass, null, owner, Metamodel.OWNED_ELEMENT);
			ret[0].setName(name);
		});
		return ret[0];
	}

	/** Dispatches events until every queued answer was given. */
	protected static void pump(DialogAnswerer answers) {
		waitFor(answers::done);
		assertTrue(answers.shown.toString(), answers.done());
	}

	/** Dispatches events until the condition holds, for 30 seconds at most. */
	protected static void waitFor(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(100, () -> {
				});
				display.sleep();
			}
		}
	}

	/** Fills the connection dialog and presses Connect. */
	protected static void connectionDialog(Shell shell, SVNURL url, String user, String password) {
		List<Text> fields = DialogAnswerer.fields(shell);
		fields.get(0).setText(url.toString());
		fields.get(1).setText(user);
		fields.get(2).setText(password);
		DialogAnswerer.press(shell, Messages.getString("RepositoryConnectionDialog.OKButton"));
	}

	@After
	public void closeDialogs() {
		for (Shell s : Display.getDefault().getShells()) {
			if (s != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()) {
				s.dispose();
			}
		}
	}
}
