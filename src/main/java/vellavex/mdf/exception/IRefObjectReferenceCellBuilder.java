package vellavex.mdf.exception;

import ru.jallezo.mdf.ext.MDFObject;

import vi.info.model.IDetailCell;

/**
 * Service that builds the info view cell that refers to an object (see
 * {@link MDFReuseRelativeRevisionNotAllowedException}).
 */
public interface IRefObjectReferenceCellBuilder {

	/**
	 * @return the cell that shows and refers to the object
	 */
	public IDetailCell buildDetailCell(MDFObject mdfObject);
}
