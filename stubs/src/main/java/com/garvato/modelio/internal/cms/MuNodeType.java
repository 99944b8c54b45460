// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

/**
 * The metaclasses whose elements are CMS nodes: each is stored in an exml file of its own, in the
 * folder model/&lt;metaclass&gt; of the repository. Same set as the model's IElementStatus.isCmsNode().
 */
public enum MuNodeType {
	Project,
	Package,
	Class,
	Enumeration,
	Behavior,
	DiagramSet,
	AnalystProject,
	Dictionary,
	RequirementContainer,
	PropertyContainer,
	GoalContainer,
	BusinessRuleContainer,
	Module;

	/** True when elements of the metaclass mc are CMS nodes. */
	public static boolean isNodeType(String mc) {
		for (MuNodeType t : values()) {
			if (t.name().equals(mc)) {
				return true;
			}
		}
		return false;
	}
}
