package ru.jallezo.mdf.impl.timeslice;

import java.util.Map;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;

/**
 * A model sequence is the view of one time slice a thread works on: an existing (committed) time
 * slice for reading, or a future one for writing. It holds the shadows of the artifacts and
 * collections that differ in this view from the originals.
 */
public interface IModelSequence
{
	/**
	 * @return the number of the existing time slice this sequence reads.
	 */
	long getExistingModelSequenceNumber();

	/**
	 * @return the sequence this one was started from (the existing sequence of a write
	 *         transaction), or null.
	 */
	IModelSequence getInitialModelSequence();

	/**
	 * @return true for a write sequence, whose shadows may be created and changed.
	 */
	boolean isMutable();

	/**
	 * @return false once the sequence is disposed or failed.
	 */
	boolean isValid();

	AbstractModelSequence.ModelSequenceState getState();

	void setState(AbstractModelSequence.ModelSequenceState state);

	/**
	 * @return the shadow this sequence holds for the original artifact, or null.
	 */
	<T_Result extends IShadowableObject> T_Result getShadow(T_Result artifact);

	/**
	 * Registers the shadow of an original artifact.
	 */
	void registerShadow(IShadowableObject original, IShadowableObject shadow);

	/**
	 * Registers the original of a shadow; a new artifact has no original (null) and is flagged
	 * new.
	 */
	void registerShadow2Original(IShadowableObject shadow, IShadowableObject original, boolean isNew);

	/**
	 * @return the information on a shadow registered in this sequence or its initial sequence, or
	 *         null.
	 */
	ShadowInfo getShadowInfo(IShadowableObject shadow);

	/**
	 * @return the shadows of this sequence keyed by their originals, or null when there are none.
	 */
	Map<IShadowableObject, IShadowableObject> getShadowArtifacts();

	/**
	 * Registers the shadow of a time slice sensitive collection; null makes the sequence see the
	 * collection itself again.
	 */
	void registerModifiedCollection(ITimeSliceSensitiveCollection<?> collection, IShadowCollection shadow);

	/**
	 * @return the shadow of the collection in this sequence, or null.
	 */
	IShadowCollection getShadowCollection(ITimeSliceSensitiveCollection<?> collection);

	/**
	 * @return the shadows of the collections keyed by collection, or null when there are none.
	 */
	Map<ITimeSliceSensitiveCollection<?>, IShadowCollection> getModifiedCollections();

	MDFOutermostPackageStates getOutermostPackageStates();

	void setOutermostPackageStates(MDFOutermostPackageStates outermostPackageStates);
}
