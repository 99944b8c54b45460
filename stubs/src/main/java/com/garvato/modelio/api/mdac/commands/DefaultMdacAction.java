// Stand-in for the host modeler: a module action running a contextual command.
package com.garvato.modelio.api.mdac.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObList;

import java.util.ArrayList;
import java.util.List;

/**
 * An action with a name, a label, the metaclasses it is offered on and the command it runs. The
 * tooltip, bitmap, slot, help text and the two flags are kept by the host for its menus and play no
 * part in the stand-in.
 */
public class DefaultMdacAction implements IMdacAction {

	private final IMdac mdac;

	private final String name;

	private final String label;

	private final IMdacContextualCommand command;

	private final List<Class<? extends IElement>> allowedMetaclasses = new ArrayList<>();

	public DefaultMdacAction(IMdac mdac, String name, String label, String tooltip, String bitmapPath,
			String slotName, String helpText, boolean modifiesModel, boolean needsTransaction,
			IMdacContextualCommand command) {
		this.mdac = mdac;
		this.name = name;
		this.label = label;
		this.command = command;
	}

	@Override
	public void addAllowedMetaclass(Class<? extends IElement> metaclass) {
		this.allowedMetaclasses.add(metaclass);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	@Override
	public boolean isShownFor(ObList<IElement> selection) {
		for (IElement element : selection) {
			if (!isAllowed(element)) {
				return false;
			}
		}
		return this.command.isActiveFor(selection, this.mdac);
	}

	@Override
	public boolean isEnabledFor(ObList<IElement> selection) {
		return this.command.accept(selection, this.mdac);
	}

	@Override
	public void run(ObList<IElement> selection) {
		this.command.actionPerformed(selection, this.mdac);
	}

	private boolean isAllowed(IElement element) {
		for (Class<? extends IElement> metaclass : this.allowedMetaclasses) {
			if (metaclass.isInstance(element)) {
				return true;
			}
		}
		return false;
	}
}
