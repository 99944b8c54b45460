/*
 * Names the parameter keys for repository, login, password and working copy.
 */
package com.garvato.subversion.api;

public interface ISubversionParameters {
    String REPOSITORY = "repository";
    String LOGIN = "login";
    String PASSWORD = "password";
    String WORKINGCOPY = "workingcopy";
}
