package vellavex.core.mm.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MDFRelationChangeTest {

	private static final class RecordingVisitor extends ModelChangeVisitor<Object> {
		private final boolean _intermediate;
		final List<MDFRelationChange<Object>> _changes = new ArrayList<>();

		RecordingVisitor(boolean intermediate) {
			_intermediate = intermediate;
		}

		@Override
		public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> change) {
			_changes.add(change);
		}

		@Override
		public boolean notifyForIntermediateEvents() {
			return _intermediate;
		}
	}

	@Test
	void intermediateChangesReachOnlyVisitorsThatAskForThem() {
		MDFRelationChange<Object> change = new MDFRelationChange<>();
		change._intermediate = true;
		RecordingVisitor wantsAll = new RecordingVisitor(true);
		RecordingVisitor wantsFinal = new RecordingVisitor(false);

		change.accept(null, wantsAll);
		change.accept(null, wantsFinal);

		assertEquals(1, wantsAll._changes.size());
		assertEquals(0, wantsFinal._changes.size());
	}
}
