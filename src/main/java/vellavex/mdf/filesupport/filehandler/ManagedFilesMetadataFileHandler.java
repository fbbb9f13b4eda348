package vellavex.mdf.filesupport.filehandler;

import vellavex.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * Keeps the metadata file of the managed files cache: which cache folder belongs to which model and
 * sub folder. The unique paths of models are long, so each pair gets a short folder name, kept in
 * the file {@value #METADATA_FILE_NAME} in the root cache folder.
 */
public final class ManagedFilesMetadataFileHandler {

    /** name of the metadata file in the root cache folder */
    public static final String METADATA_FILE_NAME = "managedFilesMetadata.properties"; //$NON-NLS-1$

    private static ManagedFilesMetadataFileHandler _instance;

    private Properties _locations;

    private ManagedFilesMetadataFileHandler() {
    }

    public static synchronized ManagedFilesMetadataFileHandler getInstance() {
        if (_instance == null) {
            _instance = new ManagedFilesMetadataFileHandler();
        }
        return _instance;
    }

    /**
     * @param uniqueModelPath
     *            the unique path of the model
     * @param subFolder
     *            the sub folder of the managed files
     * @return the cache folder (relative to the root cache folder) of the managed files of the model in
     *         the sub folder; a new one is made and recorded on first request
     */
    public synchronized String getOrCreateManagedFileCacheLocation(String uniqueModelPath, String subFolder) {
        Properties locations = getLocations();
        String key = uniqueModelPath + "|" + subFolder; //$NON-NLS-1$
        String location = locations.getProperty(key);
        if (location == null) {
            location = UUID.nameUUIDFromBytes(key.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
            locations.setProperty(key, location);
            save(locations);
        }
        return location;
    }

    private File getMetadataFile() {
        return new File(AbstractManagedFilesDefinition.getRootCacheDirectory().toFile(), METADATA_FILE_NAME);
    }

    private Properties getLocations() {
        if (_locations == null) {
            _locations = new Properties();
            File file = getMetadataFile();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    _locations.load(in);
                } catch (IOException e) {
                    Log.logException("Unable to read the managed files metadata file {0}", e, file); //$NON-NLS-1$
                }
            }
        }
        return _locations;
    }

    private void save(Properties locations) {
        File file = getMetadataFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            locations.store(out, "cache folders of the managed files"); //$NON-NLS-1$
        } catch (IOException e) {
            Log.logException("Unable to write the managed files metadata file {0}", e, file); //$NON-NLS-1$
        }
    }
}
