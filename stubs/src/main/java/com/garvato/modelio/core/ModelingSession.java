// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.core.app.exml.ExmlImporter;
import com.garvato.modelio.core.jni.IAccessManager;
import com.garvato.modelio.core.jni.INativeModelingSession;
import com.garvato.modelio.core.mda.MdacRegistry;
import com.garvato.modelio.core.model.impl.AccessManager;
import com.garvato.modelio.core.model.impl.ApiModelingSession;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.modelio.core.model.impl.Metamodel;
import com.garvato.modelio.core.model.impl.Model;
import com.garvato.modelio.core.model.impl.NativeModelingSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The core session of the stand-in: an in-memory model, its api session (sharing the same
 * elements), the access manager and the native session.
 */
public class ModelingSession implements IModelingSession {

	private final Model model;

	private final ApiModelingSession apiSession;

	private final NativeModelingSession nativeSession;

	private final AccessManager accessManager;

	private final MdacRegistry mdacRegistry = new MdacRegistry();

	private File projectSpace;

	private String modelDir;

	/**
	 * An empty session: no project until createProject or openProject.
	 */
	public ModelingSession() {
		this.model = new Model(this);
		this.apiSession = new ApiModelingSession(this.model);
		this.nativeSession = new NativeModelingSession(this);
		this.accessManager = new AccessManager(this.model);
	}

	/**
	 * Stand-in own: builds a new project named name in this session: the project, its model
	 * package, diagram root, analyst project with its roots, and the installed module
	 * "Subversion" with the note types the module uses.
	 */
	public IProject createProject(String name, String projectSpacePath) {
		this.projectSpace = new File(projectSpacePath);
		Element project = this.model.createElement("Project", null, null, null);
		project.setName(name);
		this.model.createElement("Package", null, project, Metamodel.MODEL).setName(name);
		this.model.createElement("DiagramSet", null, project, Metamodel.DIAGRAM_ROOT).setName("Diagrams");
		Element analyst = this.model.createElement("AnalystProject", null, project, Metamodel.ROOT_REQUIREMENT);
		analyst.setName(name);
		this.model.createElement("Dictionary", null, analyst, Metamodel.DICTIONARY_ROOT).setName("Dictionary");
		this.model.createElement("RequirementContainer", null, analyst, Metamodel.REQUIREMENT_ROOT).setName("Requirements");
		this.model.createElement("GoalContainer", null, analyst, Metamodel.GOAL_ROOT).setName("Goals");
		this.model.createElement("BusinessRuleContainer", null, analyst, Metamodel.BUSINESS_RULE_ROOT).setName("Business rules");
		this.model.createElement("PropertyContainer", null, analyst, Metamodel.PROPERTY_ROOT).setName("Properties");
		// A module's elements come from the module itself, so they have the same identifiers in
		// every project.
		Element module = this.model.createElement("Module", fixedId("Subversion"), project, Metamodel.INSTALLED);
		module.setName("Subversion");
		for (String noteType : new String[] { "svn.connection", "cms.changes", "cms.connections" }) {
			this.model.createElement("NoteType", fixedId(noteType), module, Metamodel.NOTE_TYPE).setName(noteType);
		}
		return (IProject) project;
	}

	private static String fixedId(String name) {
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Override
	public com.garvato.modelio.api.model.IModelingSession getApiSession() {
		return this.apiSession;
	}

	@Override
	public Model getModel() {
		return this.model;
	}

	@Override
	public INativeModelingSession getNativeSession() {
		return this.nativeSession;
	}

	@Override
	public IAccessManager getAccessManager() {
		return this.accessManager;
	}

	@Override
	public MdacRegistry getMdacRegistry() {
		return this.mdacRegistry;
	}

	@Override
	public File getProjectSpacePath() {
		return this.projectSpace;
	}

	/**
	 * Stand-in own: the folder of the model files given to openProject, or null.
	 */
	public File getModelDirectory() {
		return this.modelDir == null ? null : new File(this.projectSpace, this.modelDir);
	}

	/**
	 * Opens the project space and loads every model file of projectSpace/modelDir
	 * (&lt;metaclass&gt;/&lt;uuid&gt;.exml) into this session's model.
	 */
	@Override
	public void openProject(File projectSpace, String modelDir) throws IOException {
		this.projectSpace = projectSpace;
		this.modelDir = modelDir;
		File dir = getModelDirectory();
		File[] mcDirs = dir.listFiles(File::isDirectory);
		if (mcDirs == null) {
			throw new FileNotFoundException("No model folder '" + dir.getPath() + "'");
		}
		ExmlImporter importer = new ExmlImporter(this.nativeSession);
		for (File mcDir : mcDirs) {
			File[] files = mcDir.listFiles((d, n) -> n.endsWith(".exml"));
			for (File f : files == null ? new File[0] : files) {
				importer.addFile(f);
			}
		}
		importer.execute();
	}

	/**
	 * Drops the model's elements, which are no longer valid, and forgets the project space.
	 */
	@Override
	public void closeProject() {
		this.model.clear();
		this.projectSpace = null;
		this.modelDir = null;
	}

	/**
	 * Nothing to write: the model lives in memory.
	 */
	@Override
	public void save() {
	}

}
