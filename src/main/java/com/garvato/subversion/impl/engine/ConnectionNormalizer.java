package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.analyst.IAnalystProject;
import com.garvato.modelio.api.model.extension.IModule;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.model.uml.statik.IPackage;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.core.app.exml.ExmlFileHelper;
import com.garvato.modelio.core.app.exml.ExmlImporter;
import com.garvato.modelio.internal.cms.CmsFileDependencies;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.subversion.impl.engine.driver.AnalystProjectStruct;
import com.garvato.subversion.impl.engine.driver.CmsNodeStruct;
import com.garvato.subversion.impl.engine.driver.ObNamedRef;
import com.garvato.subversion.impl.engine.driver.StructureSnapshot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Gives the root elements of the model {@code session} the identifiers of their counterparts in the repository.
 * 
 *
 */
public class ConnectionNormalizer {

    private File workingDir;

    private IModelingSession coreSession;

    private ExmlImporter importer;

    private ICmsDriver cmsDriver;

    private StructureSnapshot snapshot;

    /**
     * Constructor.
     * 
     * @param coreSession
     *            model {@code session} to use to cleanup the model
     * @param workingDir
     *            working Directory of the repository connection
     * @param cmsDriver
     *            {@code driver} used for interacting with the repository
     */
    public ConnectionNormalizer(final IModelingSession coreSession, final File workingDir,
            final ICmsDriver cmsDriver) {
        this.coreSession = coreSession;
        this.workingDir = workingDir;
        this.importer = new ExmlImporter(this.coreSession.getNativeSession());
        this.cmsDriver = cmsDriver;
        this.snapshot = new StructureSnapshot(cmsDriver);
    }

    /**
     * Ensure the element imported is the real counterpart of the selected element in the repository.
     * <p>
     * ONLY the following elements are supported: {@code IProject, IPackage, IAnalystProject}
     * </p>
     * 
     * @param element
     *            to normalize
     * @return normalized element
     */
    public IModelElement normalize(final IModelElement element) throws ConnectionNormalizationFailedException {
        try {
            if (element instanceof IProject) {
                return this.normalizeProject((IProject) element);
            } else if (element instanceof IPackage) {
                return this.normalizePackage((IPackage) element);
            } else if (element instanceof IAnalystProject) {
                // The repository reference is the first project-file component whose metaclass
                // equals the element's own metaclass name.
                return this.normalizeRequirementProject((IAnalystProject) element, this.getNewRootReference(element));
            }
            // A null element passes none of the instanceof tests, so it fails here with a
            // NullPointerException from getMetaclassName.
            throw new UnsupportedOperationException("normalize(" + element.getMetaclassName() + ") not supported.");
        } catch (IOException e) {
            throw new ConnectionNormalizationFailedException(e);
        }
    }

    /**
     * The project is swapped to the repository identifier first, and the project is then read back
     * from the session. The child roots are normalized on that new object, because the old one may
     * no longer stand for the repository project.
     */
    private IProject normalizeProject(final IProject projectRoot) throws IOException {
        File f = this.getProjectFile();
        // get the project Id from its exml file
        this.normalizeElement(projectRoot, ExmlFileHelper.getObRef(f).uuid);

        // normalize the root items referenced by the project file
        IProject newProjectRoot = this.coreSession.getModel().getProject();
        CmsFileDependencies deps = new CmsFileDependencies(f);
        for (ObRef ref : deps.getComponents()) {
            // Components are matched by exact metaclass name strings. Both requirement metaclass
            // names lead to the same root, and components of any other metaclass are ignored.
            if (ref.mc.equals("Package")) {
                this.normalizeElement(newProjectRoot.getModel(), ref.uuid);
            } else if (ref.mc.equals("DiagramSet")) {
                this.normalizeElement(newProjectRoot.getDiagramRoot(), ref.uuid);
            } else if (ref.mc.equals("RequirementProject") || ref.mc.equals("AnalystProject")) {
                IAnalystProject reqProject = newProjectRoot.getRootRequirement();
                // A project without a local requirement root skips this component rather than
                // failing.
                if (reqProject != null) {
                    this.normalizeRequirementProject(reqProject, ref);
                }
            }
        }

        // This runs last so that new ObRef(projectRoot) is built from the already swapped project
        // identifier.
        this.normalizeLocalModule(newProjectRoot);

        return newProjectRoot;
    }

    /**
     * This only acts when a module named exactly "LocalModule" is installed and the snapshot lists
     * a Module component with that name; otherwise nothing changes.
     */
    private void normalizeLocalModule(final IProject projectRoot) throws IOException {
        IModule localModule = null;
        for (IModule m : projectRoot.getInstalled()) {
            if (m.getName().equals("LocalModule")) {
                localModule = m;
                break;
            }
        }
        if (localModule != null) {
            CmsNodeStruct node = this.snapshot.getNode(new ObRef(projectRoot));
            for (ObNamedRef component : node.getComponents()) {
                if (component.mc.equals("Module") && component.name.equals("LocalModule")) {
                    this.normalizeElement(localModule, component.uuid);
                    break;
                }
            }
        }
    }

    /**
     * The package always takes the identifier of the first Package component in the project file,
     * whatever its name. It fails with IOException when there is none.
     */
    private IPackage normalizePackage(final IPackage aPackage) throws IOException {
        File projectFile = this.getProjectFile();

        // find the model package Id in the project file
        CmsFileDependencies projectDeps = new CmsFileDependencies(projectFile);
        for (ObRef ref : projectDeps.getComponents()) {
            if (ref.mc.equals("Package")) {
                return (IPackage) this.normalizeElement(aPackage, ref.uuid);
            }
        }
        throw new IOException("'" + aPackage.getName() + "' package not found in the repository root.");
    }

    /**
     * The File API gives no order for listFiles, so with several .exml files the one returned is
     * not fixed. The suffix test is case-sensitive, and a missing directory yields null, leading
     * to FileNotFoundException.
     */
    @Deprecated
    private File getProjectFile() throws FileNotFoundException {
        // the project file is the first exml file found in the model/Project directory
        File modelDir = new File(this.workingDir, "model");
        File projectdir = new File(modelDir, "Project");
        File[] projectFiles = projectdir.listFiles();
        if (projectFiles != null) {
            for (File f : projectFiles) {
                if (f.getPath().endsWith(".exml")) {
                    return f;
                }
            }
        }
        throw new FileNotFoundException("No .exml file in the '"
                + projectdir.getPath() + "' directory.\n Verify the repository and recreate it if necessary.");
    }

    /**
     * This is a no-op when the identifiers already match. The local name is saved before the swap
     * and set on the element found under the new identifier, so a rename survives. Non-model
     * elements fail the cast.
     */
    private IElement normalizeElement(final IElement e, final String id) {
        if (id.equals(e.getIdentifier())) {
            return e;
        }

        String name = ((IModelElement) e).getName();
        this.importer.swapTo(e, id);

        // The lookup uses the old element's metaclass name with the new identifier.
        IElement newElement = this.coreSession.getModel().findByRef(new ObRef(e.getMetaclassName(), id));
        if (newElement instanceof IModelElement) {
            ((IModelElement) newElement).setName(name);
        }
        return newElement;
    }

    /**
     * Auxiliary method used to normalize a Requirement project, dictionary, property, rule, goal and requirement containers.
     * 
     * @param reqProject
     *            the requirement project to normalize
     * @param reqProjectRef
     *            reference of the requirement project in the repository
     * @return the normalized requirement project
     * @throws IOException
     */
    private IAnalystProject normalizeRequirementProject(final IAnalystProject reqProject, final ObRef reqProjectRef)
            throws IOException {
        // The containers below are read from the swapped project, not from the argument.
        IAnalystProject newReqProject = (IAnalystProject) this.normalizeElement(reqProject, reqProjectRef.uuid);
        // reload the dependencies of the requirement project
        File f = this.cmsDriver.getExmlFile(reqProjectRef);
        CmsFileDependencies deps = new CmsFileDependencies(f);
        for (ObRef ref : deps.getComponents()) {
            // restore the dictionary
            if (ref.mc.equals("Dictionary")) {
                this.normalizeElement(newReqProject.getDictionaryRoot(), ref.uuid);
            } else if (ref.mc.equals("PropertyContainer")) {
                // restore Property
                this.normalizeElement(newReqProject.getProperties(), ref.uuid);
            }
        }
        // All three containers are located from the same exml file as the dependencies above.
        AnalystProjectStruct as = new AnalystProjectStruct(f);
        // restore business rule container
        this.normalizeElement(newReqProject.getBusinessRuleRoot(), as.getRootRuleContainer().uuid);
        // restore requirement container
        this.normalizeElement(newReqProject.getRequirementRoot(), as.getRootRequirementContainer().uuid);
        // restore goal container
        this.normalizeElement(newReqProject.getGoalRoot(), as.getRootGoalContainer().uuid);
        return newReqProject;
    }

    /**
     * This returns the first matching component. It throws IOException rather than returning null
     * when nothing matches.
     */
    private ObRef getNewRootReference(final IModelElement oldElement) throws IOException {
        String mc = oldElement.getMetaclassName();
        File projectFile = this.getProjectFile();

        // find the element of the same metaclass in the project file
        CmsFileDependencies projectDeps = new CmsFileDependencies(projectFile);
        for (ObRef ref : projectDeps.getComponents()) {
            if (ref.mc.equals(mc)) {
                return ref;
            }
        }
        throw new IOException("'" + oldElement.getName() + "' " + mc + " not found in the repository root.");
    }
}
