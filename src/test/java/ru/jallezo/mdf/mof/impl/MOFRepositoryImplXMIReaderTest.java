/*
 * Reads the sample MOF 1.4 metamodel through the library test helper and checks classes,
 * generalization, attribute types and multiplicities, references, association ends and tags.
 * Further tests build elements directly in an empty extent. They check that a moved element leaves
 * its old container, that contents set to their own list stay intact, that an unset end queries as
 * empty, and how many associations the model package offers. The public static element helper is
 * also used by the MOF 1.3 reader test.
 */
package ru.jallezo.mdf.mof.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import test.library.LibraryRepositoryTest;

/**
 * Reads the sample metamodel (test resource /gen/Library.mof14.xmi) the way GenMM -version mof14
 * does and navigates it the way the generator does.
 */
public class MOFRepositoryImplXMIReaderTest {

	/** The element of the given name in a namespace or, for ns null, among the roots of the extent. */
	public static ModelElement element(MOFModelPackageImpl extent, Namespace ns, String name) {
		// Looks through the extent's roots when ns is null, otherwise through the namespace's
		// direct contents, matching the exact name. The first match wins.
		for (Object o : ns == null ? extent.getRoots() : ns.getContents()) {
			if (name.equals(((ModelElement) o).getName())) {
				return (ModelElement) o;
			}
		}
		// A missing element fails the calling test with the name and the namespace searched; ns
		// prints as null for the roots.
		throw new AssertionError(name + " not in " + ns);
	}

	@Test
	void readsMof14MetamodelIntoNavigableModel() throws Exception {
		MOFModelPackageImpl extent = LibraryRepositoryTest.readMetamodel();
		MofPackage library = (MofPackage) element(extent, null, "Library");
		// Exactly three top-level elements, Library among them.
		assertEquals(3, extent.getRoots().size());

		MofClass item = (MofClass) element(extent, library, "Item");
		MofClass book = (MofClass) element(extent, library, "Book");
		assertTrue(item.isAbstract());
		// Book has exactly one supertype, Item, and Item lists Book among its subtypes, so both
		// directions of the generalization are filled.
		assertEquals(Arrays.asList(item), book.getSupertypes());
		assertTrue(item.getSubtypes().contains(book));

		Attribute genre = (Attribute) element(extent, book, "genre");
		assertSame(book, genre.getContainer());
		assertEquals(Arrays.asList("fiction", "science", "history"), ((EnumerationType) genre.getType()).getLabels());
		// genre is mandatory: its lower bound is 1.
		assertEquals(1, genre.getMultiplicity().getLower());

		Reference books = (Reference) element(extent, (Namespace) element(extent, library, "Shelf"), "books");
		assertSame(book, books.getType());
		// -1 stands for an unbounded upper bound, so a shelf may hold any number of books.
		assertEquals(-1, books.getMultiplicity().getUpper());
		// The end opposite the one books refers to is composite, so the shelf side owns its books.
		assertEquals(AggregationKindEnum.COMPOSITE, books.getReferencedEnd().otherEnd().getAggregation());

		Tag tag = (Tag) element(extent, library, "xmiNamespace");
		assertEquals(Arrays.asList("Library"), tag.getValues());
		// The tag carries the value Library and is attached to the Library package.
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

		// The attribute is added to second without first being removed from first; the container
		// relation itself must take it out of first.
		second.getContents().add(attribute);

		assertSame(second, attribute.getContainer());
		assertFalse(first.getContents().contains(attribute));
		assertFalse(extent.getRoots().contains(attribute));
		// Clearing the container makes the attribute a root again and empties second.
		attribute.setContainer(null);
		assertTrue(extent.getRoots().contains(attribute));
		assertTrue(second.getContents().isEmpty());
	}

	@Test
	void settingContentsToTheirOwnListKeepsThem() {
		MOFModelPackageImpl extent = new MOFModelPackageImpl();
		MofPackage pkg = (MofPackage) extent.create(MofPackage.class);
		MofClass first = (MofClass) extent.create(MofClass.class);
		MofClass second = (MofClass) extent.create(MofClass.class);
		pkg.getContents().add(first);
		pkg.getContents().add(second);

		// The value set is the very list being replaced. If the setter emptied the list before
		// reading the new value, both classes would be lost.
		pkg.refSetValue("contents", pkg.refGetValue("contents"));

		assertEquals(Arrays.asList(first, second), pkg.getContents());
		assertSame(pkg, second.getContainer());
	}

	@Test
	void queryingAnUnsetSingleEndGivesNoLinks() {
		MOFModelPackageImpl extent = new MOFModelPackageImpl();
		MofClass top = (MofClass) extent.create(MofClass.class);

		// top has no container, so querying the container end gives an empty result.
		assertTrue(extent.getContains().refQuery("container", top).isEmpty());
	}

	@Test
	void everyModelAssociationIsObtainable() {
		// The model package offers exactly ten associations.
		assertEquals(10, new MOFModelPackageImpl().refGetAllAssociations().size());
	}
}
