package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.impl.timeslice.AbstractModelSequence;
import ru.jallezo.mdf.impl.timeslice.ExistingModelSequence;
import ru.jallezo.mdf.impl.timeslice.FutureModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;

/** Changes of a write transaction stay in its shadow until the commit; readers keep their time slice. */
class TimeSliceSensitiveMapTest {

	/** Stand-in for the repository: time slice mode on, the model sequence of the test "thread". */
	private static final class Provider implements IModelSequenceProvider {
		IModelSequence _sequence;

		@Override public void enableTimeSliceMode(long initialModelSequenceNumber) { }
		@Override public boolean isTimeSliceActive() { return _sequence != null; }
		@Override public boolean mdfHasTimeSliceSupport() { return true; }
		@Override public IModelSequence getThreadAssociatedModelSequence() { return _sequence; }
		@Override public long getReadModelSequenceNumber() { return _sequence.getExistingModelSequenceNumber(); }
		@Override public long getFutureModelSequenceNumber() { return ((FutureModelSequence) _sequence).getFutureModelSequenceNumber(); }
		@Override public Set<IModelSequence> getTimeSliceActiveModelSequences() { return null; }
		@Override public long getOldestReservedModelSequenceNumber() { return 0; }
		@Override public void checkTimeSliceTransaction(boolean write) { }
		@Override public void registerTimeSliceValueCollection(ITimeSliceValueCollection valueCollection) { }
	}

	@Test
	void writerChangesBecomeANewTimeSliceOnCommit() {
		Provider provider = new Provider();
		Map<String, Integer> map = new TimeSliceSensitiveMap<>(provider, new TimeSliceHashMap<>(provider, String.class, Integer.class));
		map.put("a", 1); // outside time slice mode

		ExistingModelSequence slice0 = new ExistingModelSequence(0);
		FutureModelSequence writer = new FutureModelSequence(slice0);
		provider._sequence = writer;
		map.put("a", 10);
		map.put("b", 2);
		assertEquals(Map.of("a", 10, "b", 2), new HashMap<>(map));

		provider._sequence = slice0;
		assertEquals(Map.of("a", 1), new HashMap<>(map));
		assertThrows(MDFIllegalModelSequenceException.class, () -> map.put("c", 3));

		// commit as the time slice handler does it
		provider._sequence = writer;
		writer.setFutureModelSequenceNumber(1);
		writer.setState(AbstractModelSequence.ModelSequenceState.COMMITING);
		writer.getModifiedCollections().values().forEach(IShadowCollection::commit);

		provider._sequence = slice0;
		assertEquals(Map.of("a", 1), new HashMap<>(map));
		provider._sequence = new ExistingModelSequence(1);
		assertEquals(Map.of("a", 10, "b", 2), new HashMap<>(map));
	}
}
