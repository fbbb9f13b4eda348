package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.SimpleDate;

/**
 * Writes a repository in its binary serialization. The generated writeAttributes/writeRelations
 * methods of the model objects and internalWriteModel of the outermost package write their values
 * through it; {@link IMDFModelSerializationReader} reads them back in the same order.
 */
public interface IMDFModelSerializationWriter {

	/**
	 * Writes the settings the reader needs to read the rest.
	 */
	public void writeWriterConfiguration() throws IOException;

	public void writeSerialVersionID(long serialVersionID) throws IOException;

	/**
	 * Writes the objects of the class to be saved with their attributes.
	 */
	public void writeInstanceArtifactsOfMDFClass(MDFClass mdfClass) throws IOException;

	/**
	 * Writes the relations of the objects of the class written before.
	 */
	public void writeRelationsOfArtifactsOfProxyClass(MDFClass proxyClass) throws IOException;

	public void writeObjectID(Object object) throws IOException;

	public void writeStringAttribute(String value) throws IOException;

	public void writeByteAttribute(byte value) throws IOException;

	public void writeIntAttribute(int value) throws IOException;

	public void writeLongAttribute(long value) throws IOException;

	public void writeShortAttribute(short value) throws IOException;

	public void writeFloatAttribute(float value) throws IOException;

	public void writeDoubleAttribute(double value) throws IOException;

	public void writeEnumAttribute(RefEnum value) throws IOException;

	/**
	 * Writes the five bytes of a date attribute.
	 */
	public void writeMDFDateAttribute(byte value0, byte value1, byte value2, byte value3, byte value4) throws IOException;

	public void writeSimpleDateAttribute(SimpleDate date) throws IOException;

	public void writeLazyDateAttribute(Date date) throws IOException;

	public void writeRichTextAttribute(MDFRichText richText) throws IOException;

	public void writeBigIntegerAttribute(BigInteger value) throws IOException;

	public void writeBigDecimalAttribute(BigDecimal value) throws IOException;

	public void writeBoxedValueAttribute(Object value) throws IOException;

	/**
	 * Writes the target of a single-valued relation of <code>sourceObject</code>.
	 */
	public void writeSingleRelation(MDFObjectImpl sourceObject, Object value) throws IOException;

	/**
	 * Writes the targets of a multi-valued relation; null when the relation was never created.
	 */
	public void writeMultiRelation(Collection<?> collection) throws IOException;

	public void writeMDFContainer(MContainer<?> container, boolean isRoot) throws IOException;

	public void writeObjectStatusFlags(MDFObject mdfObject, int objectStatusFlags) throws IOException;

	/**
	 * Writes the owner of an object and the relation it is owned through.
	 */
	public void writeParentRelation(Object parent, MDFRelationInfo parentRelationInfo) throws IOException;
}
