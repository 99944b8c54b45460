/*
 * Orders ObRef values by the full names the symbol service gives, using String.compareTo, so
 * ordering is case-sensitive.
 */
package com.garvato.subversion.impl.utils;

import com.garvato.modelio.api.utils.ObRef;
import com.garvato.subversion.api.ISymbolService;

import java.util.Comparator;

public class ObRefComparatorBySymbol implements Comparator<ObRef> {
	private ISymbolService symb;

	public ObRefComparatorBySymbol(ISymbolService symbolService) {
		this.symb = symbolService;
	}

	public int compare(ObRef o1, ObRef o2) {
		return symb.getFullName(o1).compareTo(symb.getFullName(o2));
	}
}
