package vellavex.mdf.mdfdeltamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import vellavex.deltamodel.ObjectData;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class MDFDeltamodelTest {

	@Test
	void objectCreatedAndDeletedInTheDeltaIsForgotten() {
		MDFDeltamodel delta = new MDFDeltamodel();
		delta.addToCreatedObjectsCollection("u1");
		delta.addToDeletedObjects(new ObjectData("u1", "x1"));
		delta.addToDeletedObjects(new ObjectData("u2", "x2"));

		assertFalse(delta.getUUIDsOfCreatedObjects().contains("u1"));
		assertFalse(delta.getUUIDToRemovedObjectData().containsKey("u1"));
		assertTrue(delta.getUUIDToRemovedObjectData().containsKey("u2"));
	}

	@Test
	void chainedUUIDChangesKeepTheFirstOldUUID() {
		MDFDeltamodel delta = new MDFDeltamodel();
		delta.addChangedUUIDMap("a", "b");
		delta.addChangedUUIDMap("b", "c");

		assertEquals(Collections.singletonMap("a", "c"), delta.getChangedUUIDMap());
		assertEquals(Collections.singletonMap("c", "a"), delta.getChangedUUIDMapNewToOld());
	}

	@Test
	void undoTillSavePointRestoresTheContentAndRedoReappliesIt() {
		MDFDeltamodel delta = new MDFDeltamodel();
		delta.addToCreatedObjectsCollection("u1");
		delta.addUndoSavePoint("op", "label");
		delta.addToChangedObjectsCollection("u2");

		delta.undoTillSavePoint("op", false);
		assertFalse(delta.getUUIDsOfChangedObjects().contains("u2"));
		assertTrue(delta.getUUIDsOfCreatedObjects().contains("u1"));

		delta.redoSavePoint("op");
		assertTrue(delta.getUUIDsOfChangedObjects().contains("u2"));
	}
}
