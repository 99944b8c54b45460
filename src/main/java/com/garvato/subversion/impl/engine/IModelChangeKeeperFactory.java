package com.garvato.subversion.impl.engine;

/**
 * Factory used to deliver new {@link ModelChangeKeeper} instances .
 * <p>
 * Each time the working copy is modified, the internal {@link ModelChangeKeeper} should be disconnected and a new one instantiated. This factory
 * allows producing new {@link ModelChangeKeeper} instances.
 * </p>
 * 
  * @see ModelChangeKeeper
 */
public interface IModelChangeKeeperFactory {
	/**
	 * Get a new {@link ModelChangeKeeper} instance.
	 * 
	 * @return a {@link ModelChangeKeeper}
	 */
	ModelChangeKeeper getModelChangeKeeper();

	/**
	 * unload the internal change keeper. Must be reset to null
	 * 
	 */
	void unloadChangeKeeper();

	/**
	 * This is the same signature as ISubversionEngine.createSymbolService.
	 */
	public SymbolService createSymbolService();

}
