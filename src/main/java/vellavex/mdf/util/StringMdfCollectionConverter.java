package vellavex.mdf.util;

import vellavex.utilities.collections.CollectionConverter;
import vellavex.utilities.collections.IIdentifierProvider;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Converts a collection of MDFObject into a string collection.
 */
public class StringMdfCollectionConverter extends CollectionConverter<MDFObject, String> {

	/**
	 * Constructor
	 * @param collection
	 * 		The MDFObject collection to convert
	 * @param identifier
	 * 		the implementation of IIdentifierProvider that will be used
	 */
	public StringMdfCollectionConverter(Collection<MDFObject> collection, IIdentifierProvider<MDFObject, String> identifier) {
		// All conversion is left to CollectionConverter, driven by the given identifier provider.
		super(collection, identifier);
	}

}
