package vellavex.mdf.filesupport;

import java.util.Map;

/**
 * Parameters for putting files to the file repository.
 */
public class PutFilesEnvironment
{

    private Map<IMDFResource, FileStoreData> _toStore;

    /**
     * The caller supplies the total size; it is not derived from the toStore map.
     */
    private long _totalBytes;

    private String _commitComment;

    private boolean _keepFileId;

    private boolean _isFromInit;


    /**
     * Creates the environment.
     *
     * @param toStore
     *            the files to commit
     * @param totalBytes
     *            the total file size
     * @param isFromInit
     *            whether the files are imported during init
     */
    public PutFilesEnvironment(Map<IMDFResource, FileStoreData> toStore, long totalBytes, boolean isFromInit)
    {
        this._totalBytes = totalBytes;
        // The map is stored by reference, so later changes by the caller are visible here.
        this._toStore = toStore;
        this._isFromInit = isFromInit;
        // keepFileId defaults to false. setKeepFileId is the only way to change it.
        _keepFileId = false;
        // The comment starts as an empty string and can never become null.
        _commitComment = "";
    }

    public Map<IMDFResource, FileStoreData> getToStore()
    {
        return _toStore;
    }


    public long getTotalBytes()
    {
        return _totalBytes;
    }


    public String getCommitComment()
    {
        return _commitComment;
    }

    public void setCommitComment(String comment)
    {
        // A null comment leaves the previous comment unchanged.
        if (comment == null)
        {
            return;
        }
        _commitComment = comment;
    }

     public void setKeepFileId(boolean keppFileId)
     {
         this._keepFileId = keppFileId;
     }
    
     public boolean isKeepFileId()
     {
         return _keepFileId;
     }

    /**
     * Returns the indicator, if files are imported during init.
     * @return the indicator, if files are imported during init.
     */
    public boolean isFromInit()
    {
        return _isFromInit;
    }

}
