package ru.jallezo.mdf.ext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** The clean failures are found again by their localized text, which comes from the ext bundle. */
class MDFCleanFailuresTest {

	@Test
	void everyFailureIsFoundByItsLocalizedText() {
		for (MDFCleanFailures failure : MDFCleanFailures.values()) {
			// A missing bundle entry would give the key back instead of a text.
			assertFalse(failure.getLocalizedText().startsWith("MDFCleanFailures."));
			assertSame(failure, MDFCleanFailures.getByLocalizedText(failure.getLocalizedText()));
		}
	}
}
