/*
 * Runs the generator on the sample metamodel while a handler on the vellavex.log logger collects
 * every SEVERE message, and expects none.
 */
package ru.jallezo.mdf.generator.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMTest;

/**
 * The attribute members GenMM writes: a multi-valued attribute that is no name attribute (the sample's
 * Journal.keywords) is generated without an error.
 */
class GenAttributeAPITest {

	@Test
	void multiValuedAttributeIsNoNameAttributeError(@TempDir Path tmp) throws Exception {
		List<String> errors = new ArrayList<>();
		// Only SEVERE records are kept, so warnings and info messages from generation don't fail
		// the test.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.SEVERE) {
					errors.add(record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger log = Logger.getLogger("vellavex.log");
		log.addHandler(handler);
		try {
			new GenMM(GenMMTest.resource("Library.mof14.xmi").toString(), tmp.toString(), GenMMTest.resource("library.prp").toString(), "mof14");
		} finally {
			// Removed in finally because the logger is shared; a handler left behind would keep
			// collecting into this test's list during later tests.
			log.removeHandler(handler);
		}
		// Comparing with an empty list, rather than checking a size, makes a failure print the
		// collected messages.
		assertEquals(List.of(), errors);
	}
}
