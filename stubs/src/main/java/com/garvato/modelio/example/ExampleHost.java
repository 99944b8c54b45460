// Stand-in for the host modeler: a short example that plays the host's part in loading the module.
package com.garvato.modelio.example;

import com.garvato.modelio.api.model.extension.IModule;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.module.MdacConfiguration;
import com.garvato.modelio.core.ModelingSession;
import com.garvato.modelio.core.app.O;
import com.garvato.subversion.impl.SubversionMdac;

import java.io.File;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.Workbench;

/**
 * Opens a new project in the host's main window, loads the Subversion module on it and starts the
 * module, as the host does when a user selects it. Usage: ExampleHost [project space folder].
 */
public final class ExampleHost {

	private ExampleHost() {
	}

	/**
	 * Builds the host for a new project in that project space: the display and the main window, a
	 * core session holding the project made current, the module's configuration, then the module,
	 * created and initialised.
	 */
	public static SubversionMdac load(String projectName, File projectSpace) throws Exception {
		Display display = Display.getDefault();
		Shell main = display.getShells().length > 0 ? display.getShells()[0] : new Shell(display);
		main.setText("Host");
		main.setSize(800, 600);
		main.open();
		Workbench.getInstance().setMainShell(main);

		ModelingSession core = new ModelingSession();
		IProject project = core.createProject(projectName, projectSpace.getPath());
		O.getDefault().setModelingSession(core);

		File icon = new File(ExampleHost.class.getResource("/icons/subversion16.png").toURI());
		File resources = icon.getParentFile().getParentFile();
		MdacConfiguration configuration = new MdacConfiguration(projectSpace.getPath(), resources.getPath());
		IModule module = project.getInstalled().get(0);
		SubversionMdac mdac = new SubversionMdac(core.getApiSession(), module, configuration);
		mdac.init();
		return mdac;
	}

	public static void main(String[] args) throws Exception {
		SubversionMdac mdac = load("Example", new File(args.length > 0 ? args[0] : "projectspace"));
		mdac.getSession().select();
		boolean started = mdac.getSession().start();
		System.out.println("Module started: " + started);
		Display.getDefault().dispose();
	}
}
