package com.garvato.subversion.api;

/**
 * Interface that contains the constants that can be used in order to
 * retrieve or set Modelio Parameters (also called "[key,value] pairs")
 * that are employed by the module.
 **/
public interface SubversionParameters {
	
	/**
	 * Parameter that indicates if the user approved or not the repository update.
	 * <pre>
	 * - Boolean False: never
	 * - Boolean True: always
	 * - String empty: never asked
	 * <pre>
	 */
	public static final String CONFIRMMODULEUPDATE = "confirmModuleUpdate";

	/**
	 * Parameter that indicates if the user approved or not the RAMC file update.
	 * <pre>
	 * - Boolean False: never
	 * - Boolean True: always
	 * - String empty: never asked
	 * <pre>
	 */
	public static final String CONFIRMRAMCUPDATE = "confirmRamcUpdate";
}
