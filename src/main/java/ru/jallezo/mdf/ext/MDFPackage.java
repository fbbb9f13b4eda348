/*
 * Declares the MDF package type as both an MDFBaseObject and a JMI RefPackage, adding only an
 * accessor for its MOF name.
 */
package ru.jallezo.mdf.ext;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;

import javax.jmi.reflect.RefPackage;

@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
public interface MDFPackage extends MDFBaseObject, RefPackage
{
	@KeepSecretFromPublishedApi
	String mdfGetMofName();
}
