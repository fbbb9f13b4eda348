/*
 * Builds a small library model, writes it as XMI 1.1, then passes those bytes to XMIReader.main
 * through replaced standard streams, and checks that the printed text equals the written XMI
 * exactly.
 */
package ru.jallezo.mdf.ext.xmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import test.library.Book;
import test.library.GenreEnum;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;

/**
 * The program XMIReader: reads XMI 1.1 from standard input into the package class named by its
 * argument and writes it back to standard output unchanged.
 */
class XMIReaderMainTest {

	@Test
	void mainRoundTripsXmiThroughNamedPackage() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		Shelf shelf = (Shelf) pkg.create(Shelf.class);
		shelf.setLabel("new arrivals");
		Book book = (Book) pkg.create(Book.class);
		book.setTitle("Foundation");
		book.setGenre(GenreEnum.SCIENCE);
		shelf.getBooks().add(book);
		ByteArrayOutputStream xmi = new ByteArrayOutputStream();
		// These bytes are both the program's input and the expected output, so any change in
		// order, escaping or layout fails the test.
		pkg.getXMIWriter("1.1").write(pkg, xmi);

		// The real streams are kept so the finally block restores them even if main throws;
		// otherwise later tests would read and print through these buffers.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(xmi.toByteArray()));
			// Autoflush and an explicit UTF-8 charset make the captured bytes decodable with the
			// same charset the comparison uses.
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			XMIReader.main(new String[] { LibraryPackageImpl.class.getName() });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals(xmi.toString(StandardCharsets.UTF_8), printed.toString(StandardCharsets.UTF_8));
	}
}
