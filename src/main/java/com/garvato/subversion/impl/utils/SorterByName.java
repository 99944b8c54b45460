/*
 * Sorts references or elements into ascending order of the full names from the symbol service, by
 * keying a TreeMap on those names.
 */
package com.garvato.subversion.impl.utils;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.subversion.api.ISymbolService;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

public class SorterByName {

	private ISymbolService symbolService;

	public SorterByName(ISymbolService symbolService) {
		this.symbolService = symbolService;
	}

	/**
	 * Entries sharing a full name overwrite each other in the map, so only the last one survives
	 * and the result can be smaller than the input.
	 */
	public Collection<ObRef> getSortedRefsByName(Collection<ObRef> refs) {
		SortedMap<String, ObRef> sortedMap = new TreeMap<String, ObRef>();
		for (ObRef entry : refs) {
			sortedMap.put(symbolService.getFullName(entry), entry);

		}
		return sortedMap.values();

	}

	public Collection<IElement> getSortedByName(Collection<IElement> elements) {
		SortedMap<String, IElement> sortedMap = new TreeMap<String, IElement>();
		for (IElement entry : elements) {
			sortedMap.put(symbolService.getFullName(entry), entry);
		}
		return sortedMap.values();
	}

}
