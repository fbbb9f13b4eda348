package vellavex.mdf.filesupport;

import vellavex.utilities.Pair;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedField;
import com.vector.cfg.util.annotations.publishedApi.PublishedMethod;

import java.io.File;

import ru.jallezo.mdf.ext.MDFFile;

import vi.status.nodsl.base.IResultStatus;

/**
 * Interface vor MDFFile-Resources
 *
 *
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface IMDFResource
{

    /**
     * Extension of backup files.
     */
    @PublishedField
    String BACKUP_FILE_EXTENSION = ".bak";

    /**
     * Gets the file. It downloads it into the cache, if necessary.
     *
     * @return the local copy
     */
    @PublishedMethod
    IResultStatus<File> fetchLocalCopy();

    /**
     * Checks if there is already a local copy.
     */
    @KeepSecretFromPublishedApi
    boolean hasLocalCopy();

    /**
     * Ermittelt die Dateigröße eines Dokuments aus dem Dokumentenspiegel
     *
     * @return -1 falls keine Datei lokal existiert, sonst die Anzahl der Bytes der lokalen Datei.
     */
    @KeepSecretFromPublishedApi
    long getSize();

    /**
     * Ermittelt den CheckSum einer lokalen Datei.
     *
     * @return null falls keine Datei lokal existiert, sonst den CheckSum der lokalen Datei.
     */
    @KeepSecretFromPublishedApi
    String getCheckSum();

    /**
     * Liefert die ID der Datei.
     */
    @KeepSecretFromPublishedApi
    String getFileId();

    /**
     * Changes the name of the file in the MDF model This also updates the location path e.g. /var/run/xy schnupper ->
     * /var/run/schnupper
     *
     * @param newName
     *            the name of the file
     * @return a pair of the old and the new location
     */
    @KeepSecretFromPublishedApi
    IResultStatus<Pair<String, String>> rename(String newName);

    /**
     * Changes the name and location of the file in the MDF Model.
     *
     * @param newName
     *            the new file name.
     * @param newLocation
     *            the new location in the cmf model. For example '/./'.
     * @return a Pair of the old and the new location
     */
    @KeepSecretFromPublishedApi
    IResultStatus<Pair<String, String>> rename(String newName, String newLocation);

    /**
     * Liefert den MDFFile Name (FileName property) der assozierten MDF Datei. Dies muss nicht unbedingt der lokale
     * (imported) Name sein.
     *
     */
    @KeepSecretFromPublishedApi
    String getFileName();

    /**
     * Returns the current file if already fetched or null.
     */
    @PublishedMethod
    File getFile();

    /**
     * Liefert die MDF Datei.
     */
    @KeepSecretFromPublishedApi
    MDFFile getMDFFile();

    /**
     * Liefert den Ablageort der Datei
     */
    @KeepSecretFromPublishedApi
    String getLocation();

    /**
     * Make a backup of the cache file
     */
    @KeepSecretFromPublishedApi
    void backupFile();

    /**
     * Returns the MDF resource.
     *
     * @return the MDF resource
     */
    @KeepSecretFromPublishedApi
    IMDFResource getResource();

    /**
     * @return the Filename from MDFFile ()
     */
    @KeepSecretFromPublishedApi
    String getFileNameFromMDFFile();


    /**
     * Returns the uuid of the resource.
     * @return the uuid of the resource.
     */
    @KeepSecretFromPublishedApi
    String getUuid();
}
