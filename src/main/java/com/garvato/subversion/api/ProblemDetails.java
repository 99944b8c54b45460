/*
 * Collects problems in two lists: ones tied to a model element through its ObRef, and general ones
 * that carry only text and a severity. Each addProblem overload wraps its arguments in the
 * matching holder and appends it. The getters return read-only views of the same lists, so
 * problems added later show through views taken earlier. PbComparatorByRef lets callers sort
 * element problems by reference.
 */
package com.garvato.subversion.api;

import com.garvato.modelio.api.utils.ObRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Problem details
 * 
 */
public class ProblemDetails {
    
    /**
     * Orders element problems by the natural ordering of the uuid in each problem's ObRef.
     */
    public static class PbComparatorByRef implements Comparator<ElementProblem> {

        @Override
        public int compare(ElementProblem o1, ElementProblem o2) {
            return compare(o1.ref, o2.ref);
        }
        
        private int compare(ObRef ref, ObRef ref2) {
            return ref.uuid.compareTo(ref2.uuid);
        }
    }
    
    public enum Severity {Info, Warning, Error}
    
    /**
     * Non-static, so each instance belongs to an enclosing ProblemDetails; addProblem(ObRef,
     * String, Severity) creates it from inside that instance.
     */
    public class ElementProblem {
        public ObRef ref;
        /**
         * The problem short description
         */
        public String problem;
        
        public Severity severity;
        
        public ElementProblem(ObRef ref, String pb, Severity severity) {
            this.ref = ref;
            this.problem = pb;
            this.severity = severity;
        }

    }

    public static class Problem {
        public String problem;
        public Severity severity;
        public Problem(String pb, Severity severity) {
            this.problem = pb;
            this.severity = severity;
        }
    }
    
    /**
     * Filled only through the addProblem overloads and exposed only as unmodifiable views.
     */
    List<ElementProblem> elementProblems = new ArrayList<ElementProblem>();
    List<Problem> problems = new ArrayList<Problem>();
    
    
    public void addProblem(ObRef ref, String pb, Severity severity) {
        elementProblems.add(new ElementProblem(ref, pb, severity));
    }
    
    public List<ElementProblem> getElementProblems() {
        return Collections.unmodifiableList(this.elementProblems);
    }
    
    public void addProblem(Severity severity, String pb) {
        problems.add(new Problem(pb, severity));
    }
    
    public List<Problem> getProblems() {
        return Collections.unmodifiableList(this.problems);
    }
}
