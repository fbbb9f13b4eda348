package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIReaderTest.element;

import java.util.Arrays;

import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.PrimitiveType;

import org.junit.jupiter.api.Test;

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
		reader.read(extent, getClass().getResource("/gen/Library.mof13.xmi"));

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
		assertTrue(title.getContainer().getContents().contains(pages));
	}
}
