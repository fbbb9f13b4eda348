/*
 * Mutable holder of the five string values of a restored rich text, with no checks on any of them;
 * getRestoredRichText turns the current values back into a RestoredMDFRichText.
 */
package ru.jallezo.mdf.impl;

public class RestoredRichTextData
{
    private String _newFileID;
    private String _plainText;
    private String _checkSum;
    private String _fileId;
    private String _uuid;

    public void setUuid( String uuid )
    {
        _uuid = uuid;
    }

    public void setFileId( String fileId )
    {
        _fileId = fileId;
    }

    public void setChecksum( String checkSum )
    {
        _checkSum = checkSum;
    }

    public void setPlainText( String plainText )
    {
        _plainText = plainText;
    }

    public void setNewFileId( String newFileID )
    {
        _newFileID = newFileID;
    }

    public String getUuid()
    {
        return _uuid;
    }

    public String getFileId()
    {
        return _fileId;
    }

    public String getCheckSum()
    {
        return _checkSum;
    }

    public String getNewFileID()
    {
        return _newFileID;
    }

    public String getPlainText()
    {
        return _plainText;
    }

    /**
     * Each call builds a new object from the fields as they are now, so any value never set is
     * passed on as null.
     */
    public RestoredMDFRichText getRestoredRichText()
    {
        return RestoredMDFRichText.createRichText( _uuid, _fileId, _checkSum, _plainText, _newFileID );
    }
}
