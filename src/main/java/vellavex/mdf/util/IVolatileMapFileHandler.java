package vellavex.mdf.util;

/**
 * Handler contributed through the extension point "volatilemapFileHandler" for the file of the
 * volatile map of one attribute (see {@link VolatileMapFileHandlerProvider#getFileHandler(String)}).
 *
 * @param <K>
 *            type of the keys of the map
 * @param <V>
 *            type of the values of the map
 */
public interface IVolatileMapFileHandler<K, V> {
}
