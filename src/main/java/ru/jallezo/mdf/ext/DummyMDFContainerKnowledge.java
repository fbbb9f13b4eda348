package ru.jallezo.mdf.ext;

import java.util.Collection;
import java.util.Collections;

import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefPackage;

/**
 * Container knowledge that knows nothing: no package, no name, no parent and no child containers.
 * Returned by the deprecated knowledge accessors of the repository.
 */
public class DummyMDFContainerKnowledge extends MDFContainerKnowledge {

    public DummyMDFContainerKnowledge() {
        super(null);
    }

    /**
     * Without a package there is no meta object either.
     */
    @Override
    public MofContainer mdfGetMetaObject() {
        return null;
    }

    @Override
    public RefPackage refImmediatePackage() {
        return null;
    }

    @Override
    public String mdfGetMofName() {
        return null;
    }

    @Override
    public Collection<String> mdfGetParentContainerKnowledge() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> mdfGetChildContainerKnowledge() {
        return Collections.emptyList();
    }
}
