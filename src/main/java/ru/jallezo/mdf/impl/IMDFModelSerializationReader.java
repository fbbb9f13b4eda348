package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;

/**
 * Reads a repository from its binary serialization. The generated readAttributes/readRelations
 * methods of the model objects and internalReadModel of the outermost package read their values
 * through it, in the order {@link IMDFModelSerializationWriter} wrote them.
 */
public interface IMDFModelSerializationReader {

	/**
	 * Reads the settings the writer wrote with {@link IMDFModelSerializationWriter#writeWriterConfiguration()}.
	 */
	public void readReaderConfiguration() throws IOException, MDFIncorrectSerializationException;

	public long readSerialVersionID() throws IOException;

	public int readArtifactCount() throws IOException;

	/**
	 * Reads <code>artifactCount</code> objects of the class with their attributes.
	 */
	public void readInstanceArtifactsOfMDFClass(MDFClassImpl mdfClass, int artifactCount) throws IOException;

	/**
	 * Reads the relations of <code>artifactCount</code> objects of the class, read before.
	 */
	public void readRelationsOfArtifactsOfProxyClass(MDFClass mdfClass, int artifactCount) throws IOException;

	public int readObjectID() throws IOException;

	public String readStringAttribute() throws IOException;

	public byte readByteAttribute() throws IOException;

	public int readIntAttribute() throws IOException;

	public long readLongAttribute() throws IOException;

	public short readShortAttribute() throws IOException;

	public float readFloatAttribute() throws IOException;

	public double readDoubleAttribute() throws IOException;

	/**
	 * Reads an enumeration literal; the class resolves it.
	 */
	public RefEnum readEnumAttribute(MDFClass mdfClass) throws IOException;

	/**
	 * Reads the five bytes of a date attribute.
	 */
	public byte[] readMDFDateAttribute() throws IOException;

	public SimpleDate readSimpleDateAttribute() throws IOException;

	public Date readLazyDateAttribute() throws IOException;

	public MDFRichText readRichTextAttribute(MDFOutermostPackage outermostPackage) throws IOException;

	public BigInteger readBigIntegerAttribute() throws IOException;

	public BigDecimal readBigDecimalAttribute() throws IOException;

	public Object readBoxedValueAttribute() throws IOException;

	/**
	 * Reads the target of a single-valued relation of <code>source</code>: an object, a proxy or null.
	 */
	public Object readSingleRelation(MDFObject source, MDFRelationInfo relationInfo) throws IOException;

	/**
	 * Reads the targets of a multi-valued relation of <code>source</code> into its list.
	 */
	public MDFRestrictedFeatureListWrapper readMultiRelation(MDFObjectImpl source, MDFRelationInfo relationInfo,
			int collectionID, int oppositeCollectionID) throws IOException;

	/**
	 * Reads the container of the object (reusable container support).
	 */
	public void readMDFContainer(MDFObjectImpl mdfObject) throws IOException;

	/**
	 * @return the status flags read, merged with the current ones as the settings ask
	 */
	public int readObjectStatusFlags(int currentObjectStatusFlags) throws IOException;

	/**
	 * Reads the owner of <code>child</code> and the relation it is owned through.
	 */
	public void readParentRelation(MDFObjectImpl child) throws IOException;
}
