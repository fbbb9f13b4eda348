package ru.jallezo.mdf.ext.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.impl.MDFOutermostPackageMock;

/**
 * Undo and redo of whole operations, with nested operations forming one step and an aborted
 * operation rolled back, recorded through an MDFUndoableHashMap of the same manager.
 */
class MDFUndoManagerTest {

	@Test
	void undoAndRedoWholeOperationsInOrder() throws Exception {
		MDFOutermostPackageMock repository = new MDFOutermostPackageMock();
		MDFUndoManager undoManager = new MDFUndoManager(repository);
		repository.addUndoManager(undoManager);
		Map<String, String> map = new MDFUndoableHashMap<>(undoManager);

		// first step: nested operations belong to the outermost one
		undoManager.beginOperation();
		map.put("a", "1");
		undoManager.beginOperation();
		map.put("b", "2");
		undoManager.endOperation();
		undoManager.endOperation();

		// second step replaces a value
		undoManager.beginOperation();
		map.put("a", "3");
		undoManager.endOperation();

		// a change outside any operation is not recorded
		assertTrue(undoManager.isProbablyOutOfTimelineChange());

		// an aborted operation is rolled back and leaves no step
		undoManager.beginOperation();
		map.put("c", "4");
		undoManager.abortOperation();
		assertEquals(Map.of("a", "3", "b", "2"), map);
		assertFalse(repository.hasOpenOperation());

		undoManager.undo();
		assertEquals(Map.of("a", "1", "b", "2"), map);
		undoManager.undo();
		assertTrue(map.isEmpty());
		assertFalse(undoManager.canUndo());
		undoManager.redo();
		assertEquals(Map.of("a", "1", "b", "2"), map);
	}
}
