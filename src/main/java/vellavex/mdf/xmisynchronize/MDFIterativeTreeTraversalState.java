package vellavex.mdf.xmisynchronize;

import java.util.EnumSet;
import java.util.Iterator;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

/**
 * State of one artifact in the iterative depth-first walk of {@link MDFXMIWriter}: whether it was
 * opened and which of its composite children comes next. The children are given reference by
 * reference; the visitor learns when the children of a reference start and finish.
 */
class MDFIterativeTreeTraversalState {

    private final MDFObject _mdfObject;

    private final IMDFObjectModelTraverseVisitor _visitor;

    private boolean _openend;

    private Iterator<MDFReference> _references;

    private MDFReference _currentReference;

    private Iterator<MDFObject> _children;

    MDFIterativeTreeTraversalState(MDFObject mdfObject, IMDFObjectModelTraverseVisitor visitor) {
        _mdfObject = mdfObject;
        _visitor = visitor;
    }

    MDFObject getMDFObject() {
        return _mdfObject;
    }

    boolean isOpenend() {
        return _openend;
    }

    void markOpenend() {
        _openend = true;
    }

    /**
     * @return the next composite child, null when all children were given
     */
    MDFObject getNextChild() {
        if (_references == null) {
            _references = _mdfObject.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN));
        }
        while (true) {
            if (_children != null && _children.hasNext()) {
                return _children.next();
            }
            if (_currentReference != null) {
                _visitor.compositeRelationFinished(_currentReference);
                _currentReference = null;
                _children = null;
            }
            if (!_references.hasNext()) {
                return null;
            }
            MDFReference reference = _references.next();
            if (!_visitor.visitRelation(reference)) {
                continue;
            }
            Iterator<MDFObject> children = reference.iterator();
            if (children.hasNext()) {
                _currentReference = reference;
                _children = children;
                _visitor.compositeRelationStarted(reference);
            }
        }
    }
}
