/*
 * Stores model elements in a tree keyed by the parts of a name path, kept in insertion order.
 * Callers can check whether a path resolves without branching and fetch the element at its end.
 */
package ru.jallezo.mdf.generator.jmi;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmi.model.ModelElement;

/**
 * Tree holding objects under generated hierarchical names
 *
 * @param <T> model element
 */
public class NameTree<T extends ModelElement> {

    private Map<String, NameTree<T>> _children = new LinkedHashMap<String, NameTree<T>>();
    private T _modelElement;

    /**
     * Walks names from idx, creating any missing nodes, and stores the element at the node for the
     * last name. Adding a second element under the same path replaces the first.
     */
    public void add(T modelElement, String[] names, int idx) {
        if (idx < names.length) {
            final String name = names[idx];
            NameTree<T> subTree = _children.get(name);
            if (subTree == null) {
                subTree = new NameTree<T>();
                _children.put(name, subTree);
            }

            subTree.add(modelElement, names, idx + 1);
        } else {
            _modelElement = modelElement;
        }
    }

    /**
     * Follows single-child links downward and returns the element at the first node that has no
     * children or several. After adding a under x/y and b under x/z, node x has two children, so
     * the result is x's own element, which is null unless something was added at path x.
     */
    public T getObject() {
        if (_children.size() == 1) {
            return _children.entrySet().iterator().next().getValue().getObject();
        } else {
            return _modelElement;
        }
    }

    /**
     * Returns true as soon as any node along the chain of only-children has more than one child.
     * The two-path example above is ambiguous; a single path is not.
     */
    public boolean isAmbiguous() {
        Map<String, NameTree<T>> children = _children;
        while (children != null && children.size() > 0) {
            if (children.size() > 1) {
                return true;
            }

            children = children.entrySet().iterator().next().getValue().getChildren();
        }

        return false;
    }

    public Map<String, NameTree<T>> getChildren() {
        return _children;
    }

    @Override
    public String toString() {
        return _children.toString() + " " + _modelElement;
    }

}
