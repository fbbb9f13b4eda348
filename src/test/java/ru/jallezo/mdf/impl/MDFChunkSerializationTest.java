/*
 * Builds a small shelf-and-book model in one library repository, writes chosen objects into a byte
 * array through the chunk writer over Java object streams, and reads those bytes into a second,
 * empty repository. The helpers chunk and read open and close the streams themselves.
 * shelfWithBook links the book into the shelf's books list, and the later checks expect that link
 * to come back from both ends. The first test reads both objects from one chunk. The second reads
 * the book alone first and the shelf in a later chunk.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.event.IReadModelListener;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationReaderConfiguration;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationWriterConfiguration;
import test.library.Book;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.creation.DefaultMDFObjectCreator;

/**
 * A chunk of objects written by MDFChunkSerializationWriter is read by MDFChunkSerializationReader
 * into another repository: objects, attributes and the relations among them; listeners hear of
 * each created object; objects read in a later chunk take the place of their proxies.
 */
class MDFChunkSerializationTest {

	/**
	 * Writes the objects in argument order into one chunk. writer.close runs inside the try, so
	 * the writer finishes before the ObjectOutputStream is closed and flushed. toByteArray is
	 * taken only after both, once everything has reached the byte array.
	 */
	private static byte[] chunk(LibraryPackageImpl pkg, MDFObject... objects) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The writer configuration is built from the same package whose objects are written.
			MDFChunkSerializationWriter writer = new MDFChunkSerializationWriter(pkg, out, new MDFChunkSerializationWriterConfiguration(pkg));
			for (MDFObject object : objects) {
				writer.writeObject(object);
			}
			writer.close();
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads one whole chunk into pkg. The configuration carries any listeners; callers that need
	 * none pass a fresh one.
	 */
	private static void read(LibraryPackageImpl pkg, byte[] chunk, MDFChunkSerializationReaderConfiguration config) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(chunk))) {
			new MDFChunkSerializationReader(pkg, in, config).read();
		}
	}

	/**
	 * Both objects come from a creator on pkg, so they belong to that repository and are found
	 * there by the writer.
	 */
	private static Shelf shelfWithBook(LibraryPackageImpl pkg) {
		DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
		Shelf shelf = creator.createMDFObject(Shelf.class);
		shelf.setLabel("returns");
		Book book = creator.createMDFObject(Book.class);
		book.setTitle("Ulysses");
		shelf.getBooks().add(book);
		return shelf;
	}

	@Test
	void chunkReadsBackIntoFreshRepository() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		Shelf shelf = shelfWithBook(pkg);
		Book book = shelf.getBooks().get(0);
		// Shelf is written before book, and the listener below is expected to report creations in
		// that same order.
		byte[] bytes = chunk(pkg, shelf, book);

		LibraryPackageImpl copy = new LibraryPackageImpl();
		MDFChunkSerializationReaderConfiguration config = new MDFChunkSerializationReaderConfiguration();
		List<Object> created = new ArrayList<>();
		// Only created artifacts are recorded and relation events are ignored, so relations are
		// checked on the read objects instead.
		config.addReadModelListener(new IReadModelListener() {
			@Override
			public void artifactCreated(MDFObject artifact) {
				created.add(artifact);
			}

			@Override
			public void relationCreated(String roleName, String sourceXmiid, String targetXmiid, int position) {
			}
		});
		read(copy, bytes, config);
		// One copy is found by XMI id and the other by UUID, so both identities must survive the
		// round trip.
		Shelf shelfCopy = (Shelf) copy.getElementByXmiId(shelf.getXMIID());
		Book bookCopy = (Book) copy.getElementByUUID(book.getUUID());
		// Exactly two creations in writing order: [shelfCopy, bookCopy].
		assertEquals(List.of(shelfCopy, bookCopy), created);
		assertEquals("returns", shelfCopy.getLabel());
		assertEquals("Ulysses", bookCopy.getTitle());
		assertEquals(List.of(bookCopy), shelfCopy.getBooks());
		// The relation holds from both ends: the shelf lists the book, and the book points back to
		// the same shelf instance.
		assertSame(shelfCopy, bookCopy.getShelf());
	}

	@Test
	void objectOfALaterChunkReplacesTheProxyOfAnEarlierOne() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		Shelf shelf = shelfWithBook(pkg);
		Book book = shelf.getBooks().get(0);

		LibraryPackageImpl copy = new LibraryPackageImpl();
		// Only the book is written. Its shelf is not in this chunk, so the reader stores a proxy
		// in that slot, and the raw internal value shows it where the getter would not.
		read(copy, chunk(pkg, book), new MDFChunkSerializationReaderConfiguration());
		Book bookCopy = (Book) copy.getElementByXmiId(book.getXMIID());
		assertTrue(((MDFObjectImpl) bookCopy).mdfInternalGetValue(Book.SHELF) instanceof AbstractMDFObjectProxy);

		// The second chunk goes into the same repository. Reading the shelf must replace the
		// book's proxy with the real shelf and fill the shelf's books with the book already read,
		// not with a new one.
		read(copy, chunk(pkg, shelf), new MDFChunkSerializationReaderConfiguration());
		Shelf shelfCopy = (Shelf) copy.getElementByXmiId(shelf.getXMIID());
		assertSame(shelfCopy, bookCopy.getShelf());
		assertEquals(List.of(bookCopy), shelfCopy.getBooks());
	}
}
