package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;

import java.io.File;

/**
 * Supplies the connection details and answers the questions raised while connecting: whether to
 * clear a non-empty working copy, initialize an invalid repository, and import the project with
 * the given message.
 */
public interface ICreateConnectionParameters {

    /**
     * @return The root element for the import
     */
    public IModelElement getRoot();

    /**
     * @return The URL of the repository
     */
    public String getRepositoryURL();

    /**
     * @return The user for the connection
     */
    public String getUser();

    /**
     * @return The password for the connection
     */
    public String getPassword();

    /**
     * If the local working copy is not empty
     * 
     * @return The result
     */
    public boolean acceptCleanWorkingCopy(File path);

    /**
     * If the URL does not point to a valid repository
     * 
     * @return The result
     */
    public boolean acceptRepositoryInitialization();

    /**
     * If the project must be imported into repository
     * 
     * @return The result
     */
    public boolean acceptInitialImport(String importMessage);

}
