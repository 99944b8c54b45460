package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

/**
 * This interface should be implemented if you wish to perform importation of non-versionned model depending on the existence
 * of Java sources. For instance, at a commit time, if you try to version an association between an element, and a
 * non versionned element, missing (in the model) thanks to a java OneToMany annotation, you'll want to
 * load the element from a dependency command.
 */
public interface ICodeReverser {

    /**
     * Method called to notify the code reverser that an import session have begin.
     */
    void beginReverseSession();

    /**
     * Method called to force a reverse of a particular element, at any level of the project it is located.
     * 
     * @param toReverse the element to reverse importation
     * @throws ReverseFailedException if the code reverser failed to import the model element
     */
    void reverseCode(IElement toReverse) throws ReverseFailedException;

    /**
     * Method called to notify the code reverse that an reverse session have ended.
     */
    void endReverseSession();
}
