/*
 * Extends MDFFile with typed getters and setters for the file attributes, plus string constants
 * naming those attributes. File size is offered both as a primitive long and as a boxed Long, each
 * with its own setter. A string-to-string UUID mapping is also exposed.
 */
package ru.jallezo.mdf.ext;

import java.util.Date;
import java.util.Map;

/**
 * Extension of {@link MDFFile} with direct getters and setters for the file attributes.
 */
public interface MDFFile2 extends MDFFile {

    public static final String FILE_ID = "fileID";

    public static final String ORIG_FILE_NAME = "origFileName";

    public static final String FILE_SIZE = "fileSize";

    public static final String CHECK_SUM = "checkSum";

    public static final String FILE_CREATION_TIME = "fileCreationTime";

    public static final String FILE_LAST_MODIFICATION_TIME = "fileLastModificationTime";

    /**
     * Only this interface names this attribute and gives it accessors; MDFFile has no mdf-prefixed
     * counterpart for it.
     */
    public static final String INFERRED_IDENTITY = "inferredIdentity";

    public String getFileID();

    public void setFileID(String fileID);

    public String getOrigFileName();

    public void setOrigFileName(String origFileName);

    public long getFileSize();

    /**
     * Boxed variant of getFileSize, which can carry null where the primitive form cannot.
     */
    public Long getFileSizeObject();

    public void setFileSize(long length);

    /**
     * Boxed setter paired with getFileSizeObject, accepting a null that the long overload cannot
     * take.
     */
    public void setFileSize(Long length);

    public String getCheckSum();

    public void setCheckSum(String checkSum);

    public Date getFileCreationTime();

    public void setFileCreationTime(Date creationDate);

    public Date getFileLastModificationTime();

    public void setFileLastModificationTime(Date lastModificationDate);

    public String getInferredIdentity();

    public void setInferredIdentity(String inferredIdentity);

    public Map<String, String> getUUIDMapping();
}
