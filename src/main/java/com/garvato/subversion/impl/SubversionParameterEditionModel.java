/*
 * Holds a list of parameter groups that starts empty. The constructor ignores its SubversionMdac
 * argument, and getGroups returns the live list itself, so callers change it directly.
 */
package com.garvato.subversion.impl;

import com.garvato.modelio.api.mdac.IParameterEditionModel;
import com.garvato.modelio.api.mdac.IParameterGroupModel;

import java.util.ArrayList;
import java.util.List;

public class SubversionParameterEditionModel implements IParameterEditionModel {
	List<IParameterGroupModel> groups = new ArrayList<>();
	
	public SubversionParameterEditionModel(SubversionMdac subversionMdac) {
	}

	@Override
	public List<IParameterGroupModel> getGroups() {
		return groups;
	}

}
