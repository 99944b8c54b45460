// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.analyst;

import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;

/**
 * The requirement (analyst) root of a project.
 */
public interface IAnalystProject extends IModelElement {

	IDictionary getDictionaryRoot();

	IRequirementContainer getRequirementRoot();

	IGoalContainer getGoalRoot();

	IBusinessRuleContainer getBusinessRuleRoot();

	IPropertyContainer getProperties();

}
