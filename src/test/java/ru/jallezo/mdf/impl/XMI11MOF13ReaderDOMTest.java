/*
 * Reads a metamodel into a fresh MOF model extent, from either the Library test resource or a
 * small XMI 1.1 document written to a temporary folder. It finds elements by name with the element
 * helper of the MOF reader test. The first test checks the header values the reader exposes,
 * enumeration labels, and two primitive types sharing one PrimitiveTypes package. The second test
 * covers type codes nested in an alias and in a struct field.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIReaderTest.element;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * GenMM -version mof13 reads its model this way: a MOF 1.3 metamodel (test resource
 * /gen/Library.mof13.xmi) whose data types are CORBA type codes arrives as MOF 1.4 enumeration and
 * primitive types.
 */
class XMI11MOF13ReaderDOMTest {

	@Test
	void convertsCorbaTypeCodesToMof14Types() throws Exception {
		MOFModelPackageImpl extent = new MOFModelPackageImpl();
		XMI11MOF13ReaderDOM reader = new XMI11MOF13ReaderDOM();
		// The resource is read through its classpath URL.
		reader.read(extent, getClass().getResource("/gen/Library.mof13.xmi"));

		// The header gives model name Library, model version 2.1 and metamodel version 1.3.
		assertEquals("Library", reader.getModelName());
		assertEquals("2.1", reader.getModelVersion());
		assertEquals("1.3", reader.getMetaModelVersion());

		MofPackage library = (MofPackage) element(extent, null, "Library");
		MofClass book = (MofClass) element(extent, library, "Book");
		EnumerationType genre = (EnumerationType) ((Attribute) element(extent, book, "genre")).getType();
		assertEquals(Arrays.asList("fiction", "history"), genre.getLabels());

		PrimitiveType title = (PrimitiveType) ((Attribute) element(extent, book, "title")).getType();
		assertEquals("String", title.getName());
		assertEquals("PrimitiveTypes", title.getContainer().getName());
		PrimitiveType pages = (PrimitiveType) ((Attribute) element(extent, book, "pages")).getType();
		assertEquals("Integer", pages.getName());
		// Both primitive types sit in the same container, so the reader reuses one PrimitiveTypes
		// package instead of making one per type.
		assertTrue(title.getContainer().getContents().contains(pages));
	}

	@Test
	void wrappedTypeCodesOfAliasAndStructureFieldKeepTheirPrimitiveType(@TempDir Path temp) throws Exception {
		// A DataType template whose three %s take, in order, the xmi.id, the name and the inner
		// type code markup.
		String dataType = "<Model:DataType xmi.id = '%s' name = '%s' annotation = '' isRoot = 'true' isLeaf = 'true' isAbstract = 'false' visibility = 'public_vis'>"
				+ "<Model:DataType.typeCode><XMI.CorbaTypeCode>%s</XMI.CorbaTypeCode></Model:DataType.typeCode></Model:DataType>";
		// The header declares metamodel Model at 1.3. Count (d1) is an alias over CorbaTcLong,
		// Range (d2) is a struct whose field low is CorbaTcDouble, and attribute count of class
		// Item refers to d1 through its type attribute with multiplicity 1..1.
		Path model = Files.writeString(temp.resolve("Shop.mof13.xmi"), "<XMI xmi.version = '1.1'><XMI.header>"
				+ "<XMI.model xmi.name = 'Shop' xmi.version = '1.0'/><XMI.metamodel xmi.name = 'Model' xmi.version = '1.3'/></XMI.header><XMI.content>"
				+ "<Model:Package xmi.id = 'p1' name = 'Shop' annotation = '' isRoot = 'true' isLeaf = 'true' isAbstract = 'false' visibility = 'public_vis'><Model:Namespace.contents>"
				+ String.format(dataType, "d1", "Count", "<XMI.CorbaTcAlias xmi.tcName = 'Count' xmi.tcId = 'c'><XMI.CorbaTypeCode><XMI.CorbaTcLong/></XMI.CorbaTypeCode></XMI.CorbaTcAlias>")
				+ String.format(dataType, "d2", "Range", "<XMI.CorbaTcStruct xmi.tcName = 'Range' xmi.tcId = 'r'>"
						+ "<XMI.CorbaTcField xmi.tcName = 'low'><XMI.CorbaTypeCode><XMI.CorbaTcDouble/></XMI.CorbaTypeCode></XMI.CorbaTcField></XMI.CorbaTcStruct>")
				+ "<Model:Class xmi.id = 'c1' name = 'Item' annotation = '' isRoot = 'true' isLeaf = 'true' isAbstract = 'false' visibility = 'public_vis' isSingleton = 'false'><Model:Namespace.contents>"
				+ "<Model:Attribute xmi.id = 'a1' name = 'count' annotation = '' scope = 'instance_level' visibility = 'public_vis' isChangeable = 'true' isDerived = 'false' type = 'd1'>"
				+ "<Model:StructuralFeature.multiplicity><XMI.field>1</XMI.field><XMI.field>1</XMI.field><XMI.field>false</XMI.field><XMI.field>false</XMI.field></Model:StructuralFeature.multiplicity>"
				+ "</Model:Attribute></Model:Namespace.contents></Model:Class></Model:Namespace.contents></Model:Package></XMI.content></XMI>");
		MOFModelPackageImpl extent = new MOFModelPackageImpl();
		// The document is read through a file URL, just as the resource is read through its URL.
		new XMI11MOF13ReaderDOM().read(extent, model.toUri().toURL());

		MofPackage shop = (MofPackage) element(extent, null, "Shop");
		PrimitiveType count = (PrimitiveType) ((Attribute) element(extent, (MofClass) element(extent, shop, "Item"), "count")).getType();
		// The attribute typed by the alias ends up on the primitive type Integer, the one its
		// wrapped long maps to.
		assertEquals("Integer", count.getName());
		StructureField low = (StructureField) element(extent, (StructureType) element(extent, shop, "Range"), "low");
		// The struct field keeps its wrapped double as primitive type Double.
		assertEquals("Double", low.getType().getName());
	}
}
