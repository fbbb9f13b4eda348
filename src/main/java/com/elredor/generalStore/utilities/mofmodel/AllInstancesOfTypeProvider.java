package com.elredor.generalStore.utilities.mofmodel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Finds the elements of a type (by metaclass name) below a root element: its direct children, or
 * all its descendants.
 */
public class AllInstancesOfTypeProvider {

    private final String _type;

    private final boolean _findSubClassesAlso;

    private final boolean _recursive;

    /**
     * @param type the name of the metaclass
     * @param findSubClassesAlso whether instances of subclasses count
     * @param recursive whether all descendants are searched, not only the direct children
     */
    public AllInstancesOfTypeProvider(String type, boolean findSubClassesAlso, boolean recursive) {
        _type = type;
        _findSubClassesAlso = findSubClassesAlso;
        _recursive = recursive;
    }

    /**
     * @return the matching elements below the root (not the root itself), parents before their
     *         children.
     */
    public List<MDFObject> getAllInstancesOfType(MDFObject root) {
        List<MDFObject> result = new ArrayList<>();
        Deque<MDFObject> toVisit = new ArrayDeque<>(root.refGetElementContents());
        while (!toVisit.isEmpty()) {
            MDFObject element = toVisit.poll();
            if (isOfType(element)) {
                result.add(element);
            }
            if (_recursive) {
                toVisit.addAll(element.refGetElementContents());
            }
        }
        return result;
    }

    private boolean isOfType(MDFObject element) {
        if (_type.equals(element.refGetType())) {
            return true;
        }
        if (_findSubClassesAlso) {
            Collection<?> typeNames = MDFObjectUtil.getAllTypes(MDFObjectUtil.getTypeClass(element), true);
            return typeNames.contains(_type);
        }
        return false;
    }
}
