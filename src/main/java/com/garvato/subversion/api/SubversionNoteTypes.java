package com.garvato.subversion.api;

/**
 * {@link INoteTypes} constants.
 */
public interface SubversionNoteTypes {

	/**
	 * Contains the hash table of CMS connections
	 * The key is the CMS name, and the value is the connection URL.
	 * Only one URL for one CMS
	 * <p>
	 * Stored in the project note
	 */
	public static final String MODELELEMENT_CMS_CONNECTIONS = "cms.connections";

	/**
	 * <px>HashTable<PkgRef;String></px><br>
	 * Contains All the changes defined
	 * The key is the package refference
	 * The value is the comment
	 * <p>
	 * Stored in the project note
	 */
	public static final String MODELELEMENT_CMS_CHANGES = "cms.changes";

	/**
	 * <pre>
	 *           {@link NoteType}
	 *           |-- ({@link NoteDomain} CMS)
	 *           |--- {@link Note} (to anyRoot)
	 * hashtable : ID of the CMS or CMS resource -> repository URL
	 * <pre>
	 * <p>Stored in the project</p>
	 * <p>Used to store the repository connection credentials</p>
	 */
	public static final String MODELELEMENT_SVN_CONNECTION = "svn.connection";

}
