package ru.jallezo.mdf.ext;

import java.util.Collection;

import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Abstract class that is used for classes that contain all the knowledge of a Container.
 */
public abstract class MDFContainerKnowledge {

    protected MDFOutermostPackage repository;

    private MofContainer _metaObject;

    public MDFContainerKnowledge(MDFOutermostPackage outermostPackage) {
        this.repository = outermostPackage;
    }

    public MDFOutermostPackage mdfGetOutermostPackage() {
        return repository;
    }

    /**
     * The result is resolved lazily and cached only once found. If the immediate package has no
     * meta object, it stays null and the lookup runs again on the next call. The meta object is
     * cast to MDFObjectImpl and its "contents" value to Collection, so any other type throws
     * ClassCastException.
     */
    public MofContainer mdfGetMetaObject() {
        if (_metaObject == null) {
            final RefPackage refImmediatePackage = refImmediatePackage();
            final RefObject packageMetaObject = refImmediatePackage.refMetaObject();
            if (packageMetaObject != null) {
                _metaObject =
                        MDFOutermostPackageImpl.lookupContainer((Collection)((MDFObjectImpl)packageMetaObject).mdfGetValue("contents"),
                                mdfGetMofName());
            }
        }
        return _metaObject;
    }

    /**
     * Returns the RefPackage that this container knowledge represents.
     */
    public abstract RefPackage refImmediatePackage();

    /**
     * Returns the name of the container for which this object represents the knowledge.
     */
    public abstract String mdfGetMofName();

    /**
     * Returns the names of the containers from whose knowledge this object inherits (due to parent container
     * relationships in the meta model).
     */
    public abstract Collection<String> mdfGetParentContainerKnowledge();

    /**
     * Returns the names of the containers whose knowledge inherits from this container.
     */
    public abstract Collection<String> mdfGetChildContainerKnowledge();

}
