package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationReaderConfiguration;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationWriterConfiguration;
import test.library.Book;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;

/**
 * A chunk of objects written by MDFChunkSerializationWriter is read by MDFChunkSerializationReader
 * into another repository: objects, attributes and the relations among them; listeners hear of
 * each created object.
 */
class MDFChunkSerializationTest {

	@Test
	void chunkReadsBackIntoFreshRepository() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		Shelf shelf = (Shelf) pkg.create(Shelf.class);
		shelf.setLabel("returns");
		Book book = (Book) pkg.create(Book.class);
		book.setTitle("Ulysses");
		shelf.getBooks().add(book);
		for (MDFObjectImpl object : List.of((MDFObjectImpl) shelf, (MDFObjectImpl) book)) {
			object.mdfSetUUID("uuid-" + object.mdfGenXmiId()); // as the application's object creator does
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			MDFChunkSerializationWriter writer = new MDFChunkSerializationWriter(pkg, out, new MDFChunkSerializationWriterConfiguration(pkg));
			writer.writeObject(shelf);
			writer.writeObject(book);
			writer.close();
		}

		LibraryPackageImpl copy = new LibraryPackageImpl();
		MDFChunkSerializationReaderConfiguration config = new MDFChunkSerializationReaderConfiguration();
		List<Object> created = new ArrayList<>();
		config.addReadModelListener(new ru.jallezo.mdf.ext.event.IReadModelListener() {
			@Override
			public void artifactCreated(ru.jallezo.mdf.ext.MDFObject artifact) {
				created.add(artifact);
			}

			@Override
			public void relationCreated(String roleName, String sourceXmiid, String targetXmiid, int position) {
			}
		});
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			new MDFChunkSerializationReader(copy, in, config).read();
		}
		Shelf shelfCopy = (Shelf) copy.getElementByXmiId(shelf.getXMIID());
		Book bookCopy = (Book) copy.getElementByUUID(book.getUUID());
		assertEquals(List.of(shelfCopy, bookCopy), created);
		assertEquals("returns", shelfCopy.getLabel());
		assertEquals("Ulysses", bookCopy.getTitle());
		assertEquals(List.of(bookCopy), shelfCopy.getBooks());
		assertSame(shelfCopy, bookCopy.getShelf());
	}
}
