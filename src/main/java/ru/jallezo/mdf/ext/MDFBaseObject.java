package ru.jallezo.mdf.ext;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedMethod;

import javax.jmi.reflect.RefBaseObject;

/**
 * Extension of RefBaseObject with an additional method to determine, whether an object is part of an
 * OutermostPackage.
 *
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface MDFBaseObject extends RefBaseObject {

    /**
     * Returns the MDFInterface that this object implements.
     */
    @PublishedMethod
    public Class mdfGetInterfaceClass();

    /**
     * Per the interface description, this is the means to tell whether the object is part of an
     * outermost package.
     */
    @PublishedMethod
    public MDFOutermostPackage mdfGetOutermostPackage();
}
