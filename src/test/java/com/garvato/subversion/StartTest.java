/*
 * Runs the module through the example host and checks what its session and its parameters expose.
 * select() must return true and set both confirmation parameters to "true" before start() is
 * tried. start() must return false after showing a dialog that mentions the licence, and the
 * engine must stay disconnected. The parameter editing model must show exactly one "General" group
 * with two parameters, and it must stay bound to the configuration in both directions.
 */
package com.garvato.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvato.modelio.api.mdac.IParameterGroupModel;
import com.garvato.modelio.api.mdac.IParameterModel;
import com.garvato.modelio.example.ExampleHost;
import com.garvato.subversion.impl.SubversionMdac;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.eclipse.ui.PlatformUI;

/**
 * The module's start as the host runs it, and its parameters.
 */
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void selectSetsConfirmationsAndStartIsRefusedByTheLicence() throws Exception {
		SubversionMdac mdac = ExampleHost.load("P", this.tmp.getRoot());
		// The answerer is set up before start() so that the dialog start() opens gets an OK press;
		// done() and shown are checked afterwards.
		DialogAnswerer answers = new DialogAnswerer(Display.getDefault(),
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).press("OK");

		assertTrue(mdac.getSession().select());
		assertEquals("true", mdac.getConfiguration().getParameterValue("confirmRamcUpdate"));
		assertEquals("true", mdac.getConfiguration().getParameterValue("confirmModuleUpdate"));

		// The licence message is the first dialog text recorded, and no connection has been made.
		assertFalse(mdac.getSession().start());
		assertTrue(answers.done());
		assertTrue(answers.shown.get(0), answers.shown.get(0).contains("licen"));
		assertFalse(mdac.getEngine().isConnected());
	}

	@Test
	public void parametersAreTwoBooleansOfTheGeneralGroupBoundToTheConfiguration() throws Exception {
		// A subfolder of the temporary root is used as the project space here, unlike the first
		// test.
		SubversionMdac mdac = ExampleHost.load("P", new File(this.tmp.getRoot(), "space"));
		List<IParameterGroupModel> groups = mdac.getParametersEditionModel().getGroups();
		assertEquals(1, groups.size());
		assertEquals("General", groups.get(0).getName());
		List<IParameterModel> parameters = groups.get(0).getParameters();
		assertEquals(2, parameters.size());
		assertEquals("confirmRamcUpdate", parameters.get(0).getName());
		assertEquals("confirmModuleUpdate", parameters.get(1).getName());

		// Writing through the editing model changes the configuration, and writing the
		// configuration changes what the model reads.
		parameters.get(0).setValue("true");
		assertEquals("true", mdac.getConfiguration().getParameterValue("confirmRamcUpdate"));
		mdac.getConfiguration().setParameterValue("confirmModuleUpdate", "false");
		assertEquals("false", parameters.get(1).getValue());
	}
}
