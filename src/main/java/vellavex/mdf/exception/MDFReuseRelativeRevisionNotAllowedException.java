/*
 * An unchecked MDF error, raised when an object cannot be reused, that also supplies data for the
 * info view. The object and its UUID are captured at construction. getDescription and
 * getExceptionMessage read the same localized text. getDetailCells turns the object into one
 * detail cell through an optional OSGi builder service, and gives null when none is available.
 */
package vellavex.mdf.exception;

import vellavex.log.Log;
import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.Collections;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.MDFObject;

import vi.info.model.IDetailCell;
import vi.info.model.IInfoDataProvidingException;

public class MDFReuseRelativeRevisionNotAllowedException extends MDFRuntimeException
		implements IInfoDataProvidingException {

	/**
	 * The generated serialVersionUID
	 */
	private static final long serialVersionUID = 8940315409334534968L;

	/**
	 * The {@link MDFObject} that cannot be re-used.
	 */
	private MDFObject _mdfObjectToReuse;
	
	private String _uuid;

	public MDFReuseRelativeRevisionNotAllowedException(String message, MDFObject concurrentMDFResource) {
		super(message);
		this._mdfObjectToReuse = concurrentMDFResource;
		// The UUID is read eagerly, so a null object fails here with NullPointerException rather
		// than later.
		this._uuid = _mdfObjectToReuse.getUUID();
	}

	/**
	 * Creates a new {@link MDFReuseRelativeRevisionNotAllowedException} with a
	 * given {@link MDFObject}.
	 * 
	 * @param mdfObjectToReuse
	 *            the {@link MDFObject} that cannot be re-used
	 * @return the exception
	 */
	public static MDFReuseRelativeRevisionNotAllowedException buildException(MDFObject mdfObjectToReuse) {
		String message = getExceptionMessage();
		return new MDFReuseRelativeRevisionNotAllowedException(
				message, mdfObjectToReuse);
	}

	public static String getExceptionMessage() {
		return Messages.getString("MDFReuseRelativeRevisionNotAllowedException.message"); //$NON-NLS-1$
	}

	public String getUuid() {
		return _uuid;
	}

	public String getTitle() {
		return Messages.getString("MDFReuseRelativeRevisionNotAllowedException.title"); //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return Messages.getString("MDFReuseRelativeRevisionNotAllowedException.message"); //$NON-NLS-1$
	}

	@Override
	@SneakyThrows
	public Collection<IDetailCell> getDetailCells() {
		// The service use is tied to this class and is closed when the block ends, including on
		// the early returns.
		try (OSGiServiceUse<IRefObjectReferenceCellBuilder> serviceUse = new OptionalOSGiServiceUse<>(getClass(),
				IRefObjectReferenceCellBuilder.class);) {
			IRefObjectReferenceCellBuilder service = serviceUse.getService();
			if (service == null) {
				// Null, not an empty list, signals that no cells could be built, both here and
				// when building throws.
				return null;
			}
			IDetailCell detailCell = service.buildDetailCell(_mdfObjectToReuse);
			// Collections.singletonList yields an immutable one-element list.
			return Collections.singletonList(detailCell);
		} catch (Exception ex) {
			Log.logException("", ex);  //$NON-NLS-1$
			return null;
		}

	}

}
