// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vi.status.nodsl.base.IResultStatus;

/**
 * Converts models to binary delta models and merges them back.
 *
 * @param <T_DeltaModel> type of the delta models recording a merge
 */
public interface IDeltamodelTransformation<T_DeltaModel> {

	/**
	 * A relation of an object of a binary delta model to an object that is neither in the delta model nor in the
	 * model.
	 */
	class OpenAssociationInfo {

		/** Qualified class name of the source object. */
		public String _sourceClassName;

		/** Name of the source object. */
		public String _sourceName;

		public String _sourceXmiid;

		public String _sourceUuid;

		public String _targetXmiid;

		public String _targetUuid;

		/** Revision of the target, -1 when unknown. */
		public long _targetRevisionId = -1L;

		/** Qualified name of the role of the target. */
		public String _targetRoleName;

		/** Whether the target end is the type of the association. */
		public boolean _typeOfEnd;
	}

	/**
	 * Converts all objects of the model to a new binary delta model.
	 */
	IResultStatus<IBinaryModelWrapper> convert(IOutermostPackage<MDFObject> outermostPackage);

	/**
	 * Converts all objects of the model into the given binary delta model.
	 */
	IStatus convert(IOutermostPackage<MDFObject> outermostPackage, IBinaryModelWrapper modelWrapper);

	/**
	 * @return the relations of the binary delta model's objects to objects that are neither in it nor in the model
	 */
	Collection<OpenAssociationInfo> analyseExternalRelations(BinaryModelWrapper binaryDeltaModel, IOutermostPackage<?> outermostPackage);
}
