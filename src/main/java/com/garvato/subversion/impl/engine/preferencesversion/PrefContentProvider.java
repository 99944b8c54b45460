package com.garvato.subversion.impl.engine.preferencesversion;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content provider for the prefs tree: the input is a {@link PrefModel}, its children are its
 * modules and the children of a module are its parameters.
 */
class PrefContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof PrefModel) {
            return ((PrefModel) parentElement).getModules().toArray();
        } else if (parentElement instanceof PrefModuleModel) {
            return ((PrefModuleModel) parentElement).getParameters().toArray();
        }
        // Parameters are leaves.
        return new Object[0];
    }

    /**
     * The model objects do not know their owner, so no parent is computed.
     */
    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return getChildren(element).length > 0;
    }

}
