/*
 * Each test wraps a clone of a list in a logging list that also holds the original, edits only the
 * wrapper, then replays the logged edits onto the original and compares the two.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MDFModificationLoggingListTest {

	@Test
	void loggedChangesReplayedOntoTheOriginalGiveTheSameList() {
		MDFUnmanagedArrayList<Object> original = new MDFUnmanagedArrayList<>(Arrays.asList("a", "b", "c"));
		// The shadow edits the clone, so original is unchanged until applyModifications runs.
		MDFModificationLoggingList<Object> shadow = new MDFModificationLoggingList<>(original.clone(), original);

		shadow.set(1, "x");
		shadow.add(0, "y");
		shadow.remove("c");
		shadow.add("z");

		shadow.applyModifications(original);
		// Trace: [a,b,c] set gives [a,x,c], add at 0 gives [y,a,x,c], removing c gives [y,a,x],
		// add z gives [y,a,x,z].
		assertEquals(Arrays.asList("y", "a", "x", "z"), original);
		assertEquals(shadow.getWrappedCollection(), original);
	}

	@Test
	void positionalChangesOfRepeatedElementsAreReplayedAtTheirPositions() {
		MDFUnmanagedArrayList<Object> original = new MDFUnmanagedArrayList<>(Arrays.asList("b", "a", "b", "a"));
		MDFModificationLoggingList<Object> shadow = new MDFModificationLoggingList<>(original.clone(), original);

		shadow.set(2, "x");
		// This removes the second a. Replaying it as a removal by value would drop the first a
		// instead and give [b,x,a].
		shadow.remove(3);

		shadow.applyModifications(original);
		assertEquals(Arrays.asList("b", "a", "x"), original);
	}

	@Test
	void clearingASubListIsReplayedOntoTheOriginal() {
		MDFUnmanagedArrayList<Object> original = new MDFUnmanagedArrayList<>(Arrays.asList("a", "b", "c"));
		MDFModificationLoggingList<Object> shadow = new MDFModificationLoggingList<>(original.clone(), original);

		// Clearing a view of the first two elements must be logged on the shadow itself, so that a
		// and b are removed.
		shadow.subList(0, 2).clear();

		shadow.applyModifications(original);
		assertEquals(Arrays.asList("c"), original);
	}
}
