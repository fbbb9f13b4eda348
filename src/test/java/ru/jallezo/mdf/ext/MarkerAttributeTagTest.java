/*
 * Checks that two MarkerAttributeTag objects made from the same marker string fall into one
 * HashSet entry, which needs equals and hashCode to agree.
 */
package ru.jallezo.mdf.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * Marker attribute tags are equal by their marker.
 */
class MarkerAttributeTagTest {

	@Test
	void tagsWithTheSameMarkerAreOneInASet() {
		assertEquals(1, new HashSet<>(Arrays.asList(new MarkerAttributeTag("Changed"), new MarkerAttributeTag("Changed"))).size());
	}
}
