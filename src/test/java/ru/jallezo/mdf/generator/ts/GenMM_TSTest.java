/*
 * Runs GenMM_TS.doJMILib on the mof14 sample into a temporary build folder. It then reads the
 * generated .ts files as text and checks them for expected declarations, since the output is never
 * compiled. Both tests build the same properties, then differ only in which files and fragments
 * they inspect.
 */
package ru.jallezo.mdf.generator.ts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.generator.GenMMTest;

/**
 * GenMM_TS on the sample metamodel (test resource /gen/Library.mof14.xmi): an interface per class,
 * an Impl class per class with the attributes and both ends of the Shelf-Book association, and
 * types.ts exporting only the concrete classes. (No TypeScript compiler is at hand here.)
 */
class GenMM_TSTest {

	/**
	 * JUnit gives each test method its own fresh folder, so the second test doesn't see files from
	 * the first.
	 */
	@TempDir
	Path tmp;

	@Test
	void writesTypeScriptInterfacesAndClasses() throws Exception {
		Map<String, String> props = GenMMTest.properties(tmp.resolve("build"), "mof14", GenMMTest.resource("library.prp"));
		props.put("metamodel.metadata.properties.name", "library");
		GenMM_TS.doJMILib(props);

		Path dir = tmp.resolve("build/src/library");
		String shelf = Files.readString(dir.resolve("Shelf.ts"));
		assertTrue(shelf.contains("export interface Shelf extends MDFObject {"), shelf);
		assertTrue(shelf.contains("getLabel(): string;"), shelf);
		assertTrue(shelf.contains("getBooks(): MDFList<Book>;"), shelf);

		String book = Files.readString(dir.resolve("impl/BookImpl.ts"));
		// Book's generated class inherits from ItemImpl, which is why getTitle is checked in
		// ItemImpl.ts below and not here.
		assertTrue(book.contains("export class BookImpl extends ItemImpl implements Book {"), book);
		assertTrue(book.contains("public getPages(): any {"), book);
		// The single-valued end towards Shelf is returned as an Observable, while Shelf's
		// many-valued end is an MDFList.
		assertTrue(book.contains("public getShelf(): Observable<Shelf> {"), book);
		// The relation info names this end first and the opposite end second.
		assertTrue(book.contains("new MDFRelationInfo(\"shelf\", \"books\""), book);
		assertTrue(Files.readString(dir.resolve("impl/ItemImpl.ts")).contains("public getTitle(): string {"));

		String types = Files.readString(dir.resolve("types.ts"));
		assertTrue(types.contains("export * from './impl/BookImpl';") && types.contains("export * from './impl/ShelfImpl';"), types);
		assertFalse(types.contains("ItemImpl"), types);
	}

	@Test
	void mdfSetValueOfAnOwnFeatureDoesNotReachTheSuperclass() throws Exception {
		Map<String, String> props = GenMMTest.properties(tmp.resolve("build"), "mof14", GenMMTest.resource("library.prp"));
		props.put("metamodel.metadata.properties.name", "library");
		GenMM_TS.doJMILib(props);

		String shelf = Files.readString(tmp.resolve("build/src/library/impl/ShelfImpl.ts"));
		// (?s) lets .* span line breaks. The pattern requires setLabel(value) followed directly by
		// return, so setting label returns before any superclass call.
		assertTrue(shelf.matches("(?s).*this\\.setLabel\\(value\\);\\s*return;.*"), shelf);
	}
}
