/*
 * Defines the Subversion module for the modeling platform. The constructor creates the peer object
 * and builds the contextual popup actions for the version-control commands. init() then creates
 * the SubversionEngine that carries out the actual work, and getParametersEditionModel lazily
 * builds the module's settings page. Construction and initialization are two separate steps: the
 * peer exists before the engine does, and the engine is only set once init runs after
 * super.init(). The peer, the engine and the loggers all share this module instance, and the peer
 * reaches the engine through getEngine on every call.
 */
package com.garvato.subversion.impl;

import com.garvato.modelio.api.mdac.AbstractJavaMdac;
import com.garvato.modelio.api.mdac.IMdacSession;
import com.garvato.modelio.api.mdac.IParameterEditionModel;
import com.garvato.modelio.api.mdac.IParameterModel;
import com.garvato.modelio.api.mdac.commands.ActionLocation;
import com.garvato.modelio.api.mdac.commands.DefaultMdacAction;
import com.garvato.modelio.api.mdac.commands.IMdacAction;
import com.garvato.modelio.api.mdac.commands.IMdacContextualCommand;
import com.garvato.modelio.api.mdac.paramEdition.BoolParameterModel;
import com.garvato.modelio.api.mdac.paramEdition.ParameterGroupModel;
import com.garvato.modelio.api.mdac.paramEdition.ParametersEditionModel;
import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.analyst.IDictionary;
import com.garvato.modelio.api.model.analyst.IRequirementContainer;
import com.garvato.modelio.api.model.extension.IModule;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.model.uml.statik.IPackage;
import com.garvato.modelio.api.module.IMdacConfiguration;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.commands.Add;
import com.garvato.subversion.impl.commands.CancelAdd;
import com.garvato.subversion.impl.commands.CheckIn;
import com.garvato.subversion.impl.commands.CheckOut;
import com.garvato.subversion.impl.commands.CleanupWorkingCopy;
import com.garvato.subversion.impl.commands.Connect;
import com.garvato.subversion.impl.commands.CreateRepositoryConnection;
import com.garvato.subversion.impl.commands.CreateTag;
import com.garvato.subversion.impl.commands.DiffMerge;
import com.garvato.subversion.impl.commands.EditConnectionParameters;
import com.garvato.subversion.impl.commands.Informations;
import com.garvato.subversion.impl.commands.Remove;
import com.garvato.subversion.impl.commands.RepairRepository;
import com.garvato.subversion.impl.commands.Revert;
import com.garvato.subversion.impl.commands.ShowLog;
import com.garvato.subversion.impl.commands.Status;
import com.garvato.subversion.impl.commands.SynchronizeState;
import com.garvato.subversion.impl.commands.Update;
import com.garvato.subversion.impl.engine.SubversionEngine;

public class SubversionMdac extends AbstractJavaMdac {

	/**
	 * Created in the constructor, returned by getPeerMdac and handed to the engine in init, so the
	 * peer seen from outside and the one the engine holds are the same object.
	 */
	private SubversionPeerMdac peerMdac;
	/**
	 * This field initializer runs after the superclass constructor but before the constructor
	 * body, so the session receives this while construction is still under way.
	 */
	private SubversionSession session = new SubversionSession(this);
	/**
	 * Stays null until init runs, so anything that reaches the engine through getEngine, including
	 * every engine-backed method of the peer, depends on init having been called first.
	 */
	private SubversionEngine engine;

	/**
	 * Used only by the constructor, to report exceptions raised while building the command
	 * actions.
	 */
	private LogService log;

	@Override
	public SubversionPeerMdac getPeerMdac() {
		return this.peerMdac;
	}

	/**
	 * Returns the session created at field initialization, which is the same object on every call.
	 */
	public IMdacSession getSession() {
		return this.session;
	}

	@Override
	public void init() {
		// Runs the base initialization first, so the modeling session passed to the engine below
		// is in whatever state the superclass prepares.
		super.init();
		// A second LogService is built here for the engine, bound to the same module as the
		// constructor's log, so its messages are reported under this module too.
		LogService logger = new LogService(this);
		logger.info("Initialization of the \"Subversion\" module");
		// Needs peerMdac to be set already, which the constructor guarantees because it creates
		// the peer before init can be called.
		this.engine = new SubversionEngine(getModelingSession(), this.peerMdac, logger);
	}

	public SubversionEngine getEngine() {
		return this.engine;
	}

	/**
	 * Define the Java Subversion module.
	 * 
	 * @param modelingSession
	 *            The modeling session.
	 * @param model
	 *            The associated module model.
	 * @param configuration
	 *            The module configuration.
	 */
	public SubversionMdac(IModelingSession modelingSession, IModule model, IMdacConfiguration configuration) {
		super(modelingSession, model, configuration);

		this.peerMdac = new SubversionPeerMdac(this);
		// SubversionPeerMdac.init has an empty body, so this call changes no state.
		this.peerMdac.init();

		this.log = new LogService(this);
		// Both variables are shared by all the blocks below, and each block assigns both before
		// using them, so nothing carries over from a block that failed.
		IMdacAction action = null;
		IMdacContextualCommand command = null;
		// Each command gets its own try block. Any exception from creating the command, reading
		// its strings or registering its action is passed to log.warn, and the constructor goes on
		// to the next block. For example, if new Add() throws, CancelAdd and every later command
		// are still attempted, so one broken command does not stop the module from loading.
		try {
			command = new Add();
			// The localized texts come from the keys Ui.Command.<Name>.Label, .Tooltip and .Slot,
			// and every block below follows the same pattern, so a new command needs all three
			// keys in Messages. Add, CancelAdd, Remove and Revert pass true for both boolean
			// flags; all the other commands pass false.
			action = new DefaultMdacAction(this, "Add", Messages.getString("Ui.Command.Add.Label"),
					Messages.getString("Ui.Command.Add.Tooltip"), "", Messages.getString("Ui.Command.Add.Slot"), "",
					true, true, command);
			// IElement is the broadest metaclass used here, so Add is offered for any element
			// selection.
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}

		try {
			command = new CancelAdd();
			action = new DefaultMdacAction(this, "CancelAdd", Messages.getString("Ui.Command.CancelAdd.Label"),
					Messages.getString("Ui.Command.CancelAdd.Tooltip"), "",
					Messages.getString("Ui.Command.CancelAdd.Slot"), "", true, true, command);
			// CancelAdd is limited to IModelElement, the same restriction that CreateTag uses
			// further down.
			action.addAllowedMetaclass(IModelElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}

		try {
			command = new Update();
			action = new DefaultMdacAction(this, "Update", Messages.getString("Ui.Command.Update.Label"),
					Messages.getString("Ui.Command.Update.Tooltip"), "", Messages.getString("Ui.Command.Update.Slot"),
					"", false, false, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new CheckOut();
			action = new DefaultMdacAction(this, "CheckOut", Messages.getString("Ui.Command.CheckOut.Label"),
					Messages.getString("Ui.Command.CheckOut.Tooltip"), "",
					Messages.getString("Ui.Command.CheckOut.Slot"), "", false, false, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new CheckIn();
			action = new DefaultMdacAction(this, "CheckIn", Messages.getString("Ui.Command.CheckIn.Label"),
					Messages.getString("Ui.Command.CheckIn.Tooltip"), "",
					Messages.getString("Ui.Command.CheckIn.Slot"), "", false, false, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new Remove();
			action = new DefaultMdacAction(this, "Remove", Messages.getString("Ui.Command.Remove.Label"),
					Messages.getString("Ui.Command.Remove.Tooltip"), "", Messages.getString("Ui.Command.Remove.Slot"),
					"", true, true, command);
			action.addAllowedMetaclass(IElement.class);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new Revert();
			action = new DefaultMdacAction(this, "Revert", Messages.getString("Ui.Command.Revert.Label"),
					Messages.getString("Ui.Command.Revert.Tooltip"), "", Messages.getString("Ui.Command.Revert.Slot"),
					"", true, true, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new DiffMerge();
			action = new DefaultMdacAction(this, "DiffMerge", Messages.getString("Ui.Command.DiffMerge.Label"),
					Messages.getString("Ui.Command.DiffMerge.Tooltip"), "",
					Messages.getString("Ui.Command.DiffMerge.Slot"), "", false, false, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new Informations();
			action = new DefaultMdacAction(this, "Informations",
					Messages.getString("Ui.Command.Informations.Label"),
					Messages.getString("Ui.Command.Informations.Tooltip"), "",
					Messages.getString("Ui.Command.Informations.Slot"), "", false, false, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new Status();
			action = new DefaultMdacAction(this, "Status", Messages.getString("Ui.Command.Status.Label"),
					Messages.getString("Ui.Command.Status.Tooltip"), "", Messages.getString("Ui.Command.Status.Slot"),
					"", false, false, command);
			action.addAllowedMetaclass(IElement.class);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new ShowLog();
			action = new DefaultMdacAction(this, "ShowLog", Messages.getString("Ui.Command.ShowLog.Label"),
					Messages.getString("Ui.Command.ShowLog.Tooltip"), "", Messages.getString("Ui.Command.ShowLog.Slot"),
					"", false, false, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new Connect();
			action = new DefaultMdacAction(this, "Connect", Messages.getString("Ui.Command.Connect.Label"),
					Messages.getString("Ui.Command.Connect.Tooltip"), "", Messages.getString("Ui.Command.Connect.Slot"),
					"", false, false, command);
			// Connect is offered only when a package is selected.
			action.addAllowedMetaclass(IPackage.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new CreateRepositoryConnection();
			action = new DefaultMdacAction(this, "CreateRepositoryConnection",
					Messages.getString("Ui.Command.CreateRepositoryConnection.Label"),
					Messages.getString("Ui.Command.CreateRepositoryConnection.Tooltip"), "",
					Messages.getString("Ui.Command.CreateRepositoryConnection.Slot"), "", false, false, command);
			// Three metaclasses are allowed, so the action appears on dictionaries, packages and
			// requirement containers. EditConnectionParameters uses the same three.
			action.addAllowedMetaclass(IDictionary.class);
			action.addAllowedMetaclass(IPackage.class);
			action.addAllowedMetaclass(IRequirementContainer.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new CreateTag();
			action = new DefaultMdacAction(this, "CreateTag", Messages.getString("Ui.Command.CreateTag.Label"),
					Messages.getString("Ui.Command.CreateTag.Tooltip"), "",
					Messages.getString("Ui.Command.CreateTag.Slot"), "", false, false, command);
			// Like CancelAdd, CreateTag is limited to IModelElement rather than IElement.
			action.addAllowedMetaclass(IModelElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new SynchronizeState();
			action = new DefaultMdacAction(this, "SynchronizeState",
					Messages.getString("Ui.Command.SynchronizeState.Label"),
					Messages.getString("Ui.Command.SynchronizeState.Tooltip"), "",
					Messages.getString("Ui.Command.SynchronizeState.Slot"), "", false, false, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new CleanupWorkingCopy();
			action = new DefaultMdacAction(this, "CleanupWorkingCopy",
					Messages.getString("Ui.Command.CleanupWorkingCopy.Label"),
					Messages.getString("Ui.Command.CleanupWorkingCopy.Tooltip"), "",
					Messages.getString("Ui.Command.CleanupWorkingCopy.Slot"), "", false, false, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new RepairRepository();
			action = new DefaultMdacAction(this, "RepairRepository",
					Messages.getString("Ui.Command.RepairRepository.Label"),
					Messages.getString("Ui.Command.RepairRepository.Tooltip"), "",
					Messages.getString("Ui.Command.RepairRepository.Slot"), "", false, false, command);
			action.addAllowedMetaclass(IElement.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
		try {
			command = new EditConnectionParameters();
			action = new DefaultMdacAction(this, "EditConnectionParameters",
					Messages.getString("Ui.Command.EditConnectionParameters.Label"),
					Messages.getString("Ui.Command.EditConnectionParameters.Tooltip"), "",
					Messages.getString("Ui.Command.EditConnectionParameters.Slot"), "", false, false, command);
			action.addAllowedMetaclass(IDictionary.class);
			action.addAllowedMetaclass(IPackage.class);
			action.addAllowedMetaclass(IRequirementContainer.class);
			this.registerAction(ActionLocation.contextualpopup, action);
		} catch (Exception e) {
			this.log.warn(e);
		}
	}

	/**
	 * Return the icon Path specified for this module
	 * 
	 * @return The icon path.
	 */
	public String getMdacImage() {
		return "/icons/subversion16.png";
	}

	/**
	 *@return The Parameters Model
	 */
	@Override
	public IParameterEditionModel getParametersEditionModel() {
		// The model is built on the first call and cached in the inherited parameterEditionModel
		// field. Every later call skips this block and returns the same object.
		if (this.parameterEditionModel == null) {
			IMdacConfiguration configuration = this.getConfiguration();
			ParametersEditionModel parameters = new ParametersEditionModel(this);
			// The field is assigned before the group and its parameters are added. Because it
			// points to the same object, the additions made afterwards still show up through the
			// cached reference.
			parameterEditionModel = parameters;
			// A single group, with the id "General" and a localized label, holds both parameters.
			ParameterGroupModel General = new ParameterGroupModel("General",
					Messages.getString("Ui.Parameter.General"));
			parameters.addGroup(General);
			// A boolean parameter bound to the module configuration under the key
			// "confirmRamcUpdate". The key string is what ties it to the configuration, so
			// renaming it breaks that link.
			IParameterModel parameter = new BoolParameterModel(configuration, "confirmRamcUpdate",
					Messages.getString("Ui.Parameter.confirmRamcUpdate.Label"),
					Messages.getString("Ui.Parameter.confirmRamcUpdate.Description"), "");
			General.addParameter(parameter);
			// The second boolean parameter goes into the same group under the key
			// "confirmModuleUpdate". Parameters appear in the group in the order of their
			// addParameter calls.
			parameter = new BoolParameterModel(configuration, "confirmModuleUpdate",
					Messages.getString("Ui.Parameter.confirmModuleUpdate.Label"),
					Messages.getString("Ui.Parameter.confirmModuleUpdate.Description"), "");
			General.addParameter(parameter);
		}
		// Returns the cached model, whether it was built by this call or by an earlier one.
		return this.parameterEditionModel;
	}
}
