/*
 * Turns model references into display names and dot-separated full names, and falls back to the
 * repository's exml files when an element is no longer live in the model. Each lookup first checks
 * a per-instance cache keyed by ObRef, then tries the model, then reads a CmsNodeStruct through
 * the CMS driver for CMS node classes, and otherwise builds a "<deleted ...>" placeholder. Full
 * names are built by recursing up composition owners, or up repository parent refs for deleted
 * nodes, until isRoot stops the walk. Nothing in this class removes cache entries, so a resolved
 * name stays fixed for the life of the instance.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IMetaclassReference;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.core.model.IModel;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.MuNodeType;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.impl.engine.driver.CmsNodeStruct;
import com.garvato.subversion.impl.engine.driver.ObNamedRef;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SymbolService implements ISymbolService {

    /**
     * When true, isRoot also stops at any element with no owner or owned directly by the root, so
     * the root project's direct children are left out of full names as well.
     */
    private boolean rootIsProject ;
    private IElement root ;

    private IModel iModel;

    /**
     * Filled only by getName(ObRef); getName(IElement) recomputes on every call.
     */
    private Map<ObRef, String> nameCache = new HashMap<>();
    /**
     * Shared by all three getFullName overloads and keyed by ObRef, so a name found through one
     * overload is reused by the others.
     */
    private Map<ObRef, String> fullNameCache = new HashMap<>();

    ICmsDriver cmsDriver;
    
    public SymbolService(IModelingSession session, IElement root, ICmsDriver cmsDriver) {
        this.iModel = session.getModel();
        this.root = root ;
        this.rootIsProject = (root instanceof IProject) ;
        this.cmsDriver = cmsDriver;
    }

    @Override
    public String getName (IElement el) {
        if (el == null) 
            return "<none>";
        
        // An invalid element can no longer answer through the model API, so CMS nodes are named
        // from their exml file and anything else gets a fixed placeholder.
        if (! el.isValid ()) {
            if (SubversionUtils.isCmsNode (el)) 
                return getNameFromRepository (new ObRef (el));
            else 
                return "<deleted>";
        }

        if (el instanceof IModelElement)
            return ((IModelElement)el).getName ();
        
        else if (el instanceof IMetaclassReference) {
            // A metaclass reference takes the name of the element it points to, found recursively,
            // or the raw class name when that element is not resolved.
            IMetaclassReference ref = (IMetaclassReference) el;
            if (ref.getReferenced() != null)
                return getName (ref.getReferenced());
            else 
                return ref.getReferencedClassName();
        }

        else return "<" + el.getMetaclassName () + ">" ;
    }

    @Override
    public String getName(ObRef ref) {
        // Placeholders such as "<deleted ...>" are cached too, so each ref is resolved at most
        // once.
        String ret = nameCache.get (ref) ;
        if (ret != null)
            return ret ;
        
        IElement el = findByRef (ref) ;
        if (el != null) 
            ret = getName (el) ;
        else if (isCmsNodeClass (ref.mc))
            ret = getNameFromRepository (ref);
        else 
            ret = "<deleted " + ref.mc + ">" ;
        nameCache.put(ref, ret);
        return ret ;
    }

    /**
     * Turns IllegalArgumentException from the model into null, so callers treat a ref the model
     * rejects the same as one it cannot find.
     */
    private IElement findByRef (ObRef ref) {
        try {
            return iModel.findByRef(ref);
        } 
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String getFullName(ObRef ref) {
        String ret = fullNameCache.get (ref) ;
        if (ret != null)
            return ret ;
        
        // Any RuntimeException becomes part of the returned string instead of propagating, and
        // that string is not cached.
        try {
            IElement el = findByRef (ref) ;
            // Not cached here under ref; getFullName(IElement) caches under new ObRef(el).
            if (el != null)
                return getFullName (el) ;

            else if (isCmsNodeClass (ref.mc)) {
                ret = getFullNameFromRepository(ref);
            }
            else
                ret = "<deleted " + ref.mc + ">" ;
            
            fullNameCache.put (ref, ret);
            return ret;
        }
        catch (RuntimeException e) {
            return ref.toString() + "<" + e.getLocalizedMessage() + ">"  ;
        }
    }

    /**
     * Only node types and "DiagramContainer" have exml files worth reading; other metaclasses are
     * named as deleted.
     */
    private static boolean isCmsNodeClass(String mc) {
        if (MuNodeType.isNodeType(mc) || mc.equals("DiagramContainer"))
            return true ;
        else 
            return false ;
    }

    /**
     * Used for repository parents; unlike the ObRef overload, its deleted placeholder keeps the
     * name stored in the ObNamedRef.
     */
    public String getFullName(ObNamedRef namedRef) {
        ObRef obRef = namedRef.toObRef();
        String ret = fullNameCache.get(obRef);
        if (ret != null)
            return ret;

        try {
            IElement el = findByRef(obRef);
            if (el != null)
                return getFullName(el);

            else if (isCmsNodeClass(namedRef.mc)) {
                ret = getFullNameFromRepository(obRef);
            }
            else
                ret = "<deleted '" + namedRef.name + "' " + namedRef.mc + ">";
            
            fullNameCache.put(obRef, ret);
            return ret;
        }
        catch (RuntimeException e) {
            return "<" + e.getLocalizedMessage() + ">";
        }
    }

    @Override
    public String getFullName(IElement el) {

        if (el == null)
            return "<none>";

        ObRef ref = new ObRef(el);
        String ret = fullNameCache.get(ref);
        if (ret != null)
            return ret;

        // A live element's path comes from its composition owners; a dead one falls back to the
        // repository.
        if (el.isValid()) {
            // Valid element => using Valid API
            String name = getName(el);
            
            // Path is stopped when a project is reached (except if the
            // model is a project be itself)
            IElement parent = el.getCompositionOwner();
            // Example with a project root P owning M, which owns K, which owns X: getFullName(X)
            // recurses to K, and isRoot(M) is true because M's owner is P, so K yields "K" and the
            // result is "K.X".
            if (parent != null && !isRoot(parent)) {
                ret = getFullName(parent) + "." + name;
            }
            else
                ret = name;
        }
        else
            if (SubversionUtils.isCmsNode(el)) 
                ret = getFullNameFromRepository(ref);
            else
                ret = "<deleted " + el.getMetaclassName() + ">";

        fullNameCache.put(ref, ret);
        return ret;
    }

    /**
     * Counts as root an element at or just under a project root, any project, or the root itself.
     * Both getFullName(IElement) and its recursion use this check to decide where to stop.
     */
    private boolean isRoot(IElement element) {
        if (rootIsProject) {
            IElement parent = element.getCompositionOwner();
            // above root
            if (parent == null || parent.equals(root))
                return true;
        }
        // element is a project
        if (element instanceof IProject)
            return true;
        // element is the root
        if (element.equals(root))
            return true;
        return false;
    }

    /**
     * Adds an element into the symbol cache.
     * Usefull for deleetd element who is still referenced in repository.
     * @param ref reference of the element to add
     */
    void cacheSymbol(ObRef ref){
        // Warms both caches while the ref can still be resolved, so later lookups return the
        // stored names.
        getName (ref) ;
        getFullName (ref) ;
    }
    
    // ==========================================================================================================
    // Deleted / Unknown references
    // ==========================================================================================================

    private String getNameFromRepository (ObRef ref) {
        // Reads only the node's own name from its exml file. A missing file and other read errors
        // give different placeholders.
        try {
            File file = cmsDriver.getExmlFile (ref);
            CmsNodeStruct dep = new CmsNodeStruct(file);
            return dep.getName ();
        }
        catch (FileNotFoundException e) {
            return ref.mc + " <not found " + ref.uuid + ">" ;
        }
        catch (IOException  e) {
            return ref.mc + " <" + ref.uuid + ">" ;
        }
    }

    private String getFullNameFromRepository (ObRef ref) {

        try {
            File file = cmsDriver.getExmlFile(ref);
            CmsNodeStruct dep = new CmsNodeStruct(file);
            // The parent recursion goes through getFullName(ObNamedRef), so every ancestor's full
            // name is cached along the way.
            ObNamedRef parentRef = dep.getParent();
            if (parentRef == null)
                return dep.getName();
            else
                return getFullName(parentRef) + "." + dep.getName();
        }
        catch (FileNotFoundException e) {
            return ref.mc + " <" + ref.uuid + ">" ;
        }
        catch (IOException  e) {
            return ref.mc + " <" + ref.uuid + ">" ;
        }
    }


}
