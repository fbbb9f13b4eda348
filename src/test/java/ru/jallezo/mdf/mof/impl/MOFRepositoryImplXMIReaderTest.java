package ru.jallezo.mdf.mof.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefPackage;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * Reads the sample metamodel (test resource /gen/Library.mof14.xmi) the way GenMM -version mof14
 * does and navigates it the way the generator does.
 */
class MOFRepositoryImplXMIReaderTest {

	private static ModelElement element(Namespace ns, String name) {
		for (Object o : ns.getContents()) {
			if (name.equals(((ModelElement) o).getName())) {
				return (ModelElement) o;
			}
		}
		throw new AssertionError(name + " not in " + ns.getName());
	}

	@Test
	void readsMof14MetamodelIntoNavigableModel() throws Exception {
		MOFModelPackageImpl extent = new MOFModelPackageImpl();
		try (InputStream in = getClass().getResourceAsStream("/gen/Library.mof14.xmi")) {
			extent.getXMIReader("1.1").read(in, (RefPackage) extent.getMetaObject(ModelPackage.class));
		}
		MofPackage library = null;
		for (Object root : extent.getRoots()) {
			if ("Library".equals(((ModelElement) root).getName())) {
				library = (MofPackage) root;
			}
		}
		assertEquals(2, extent.getRoots().size());

		MofClass item = (MofClass) element(library, "Item");
		MofClass book = (MofClass) element(library, "Book");
		assertTrue(item.isAbstract());
		assertEquals(Arrays.asList(item), book.getSupertypes());
		assertTrue(item.getSubtypes().contains(book));

		Attribute genre = (Attribute) element(book, "genre");
		assertSame(book, genre.getContainer());
		assertEquals(Arrays.asList("fiction", "science", "history"), ((EnumerationType) genre.getType()).getLabels());
		assertEquals(1, genre.getMultiplicity().getLower());

		Reference books = (Reference) element((Namespace) element(library, "Shelf"), "books");
		assertSame(book, books.getType());
		assertEquals(-1, books.getMultiplicity().getUpper());
		assertEquals(AggregationKindEnum.COMPOSITE, books.getReferencedEnd().otherEnd().getAggregation());

		Tag tag = (Tag) element(library, "xmiNamespace");
		assertEquals(Arrays.asList("Library"), tag.getValues());
		assertTrue(library.getTag().contains(tag));
	}

	@Test
	void movingAnElementUpdatesBothContainersAndTheRoots() {
		MOFModelPackageImpl extent = new MOFModelPackageImpl();
		MofPackage pkg = (MofPackage) extent.create(MofPackage.class);
		MofClass first = (MofClass) extent.create(MofClass.class);
		MofClass second = (MofClass) extent.create(MofClass.class);
		Attribute attribute = (Attribute) extent.create(Attribute.class);
		pkg.getContents().add(first);
		pkg.getContents().add(second);
		first.getContents().add(attribute);

		second.getContents().add(attribute);

		assertSame(second, attribute.getContainer());
		assertFalse(first.getContents().contains(attribute));
		assertFalse(extent.getRoots().contains(attribute));
		attribute.setContainer(null);
		assertTrue(extent.getRoots().contains(attribute));
		assertTrue(second.getContents().isEmpty());
	}
}
