package ru.jallezo.mdf.impl;

import java.io.IOException;
import java.net.URL;

import javax.jmi.model.ModelPackage;

import ru.jallezo.mdf.generator.GGenException;

/**
 * Reads a MOF 1.3 metamodel in XMI 1.1 into a MOF model repository and tells the model and
 * metamodel names and versions of the document header.
 */
public interface IXMI11MOF13ReaderDOM {

	/**
	 * Reads the metamodel document at the URL into the repository.
	 */
	public void read(ModelPackage extent, URL url) throws GGenException, IOException;

	/**
	 * @return the name of the model read (XMI.model), or the name of its first package
	 */
	public String getModelName();

	/**
	 * @return the version of the model read (XMI.model)
	 */
	public String getModelVersion();

	/**
	 * @return the name of the metamodel of the document (XMI.metamodel), e.g. "Model"
	 */
	public String getMetaModelName();

	/**
	 * @return the version of the metamodel of the document (XMI.metamodel), e.g. "1.3"
	 */
	public String getMetaModelVersion();
}
