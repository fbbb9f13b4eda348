/*
 * Wraps a plain list in a cached list and checks that contains and indexOf follow removals and
 * replacements. It also checks that after duplicate checks are switched off and on again, the
 * cache matches the list once more.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MDFUnmanagedCachedArrayListTest {

	@Test
	void cacheFollowsEveryChangeAndIsRebuiltAfterSuspendedChecks() {
		MDFUnmanagedArrayList<Object> plain = new MDFUnmanagedArrayList<>(Arrays.asList("a", "b", "a"));
		MDFUnmanagedCachedArrayList<Object> cached = new MDFUnmanagedCachedArrayList<>(plain);

		// [a,b,a] becomes [b,a]. One a remains, so removing the first a must not drop a from the
		// cache.
		cached.remove(0);
		assertTrue(cached.contains("a"), "the second a is still there");
		cached.set(1, "c");
		assertFalse(cached.contains("a"));
		assertEquals(1, cached.indexOf("c"));

		cached.checkForDuplicates(false);
		cached.set(0, "c");
		cached.set(1, "d");
		cached.checkForDuplicates(true);
		assertEquals(0, cached.indexOf("c"));
		assertEquals(-1, cached.indexOf("b"));

		// destroy returns the remaining contents, [c,d].
		assertEquals(Arrays.asList("c", "d"), cached.destroy());
	}
}
