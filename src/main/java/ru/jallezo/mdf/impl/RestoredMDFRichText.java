/*
 * Holds a rich text together with a second file id, and turns it into a plain data holder and
 * back. getData copies the inherited id, file id, checksum and plain text, plus the new file id,
 * into a RestoredRichTextData. That holder's getRestoredRichText rebuilds an instance through
 * createRichText.
 */
package ru.jallezo.mdf.impl;

public class RestoredMDFRichText
    extends MDFRichText
{
    private String _newFileID;

    /**
     * Besides what the superclass constructor takes from richText, this copies its unsaved content
     * and HTML contents; the new file id stays null.
     */
    public RestoredMDFRichText( MDFRichText richText )
    {
        super( richText );
        this.setUnsavedContent( richText.getUnsavedContent() );
        this.setHTMLContents( richText.getHTMLContents() );
    }

    /**
     * The superclass takes content first, while this constructor takes it last.
     */
    private RestoredMDFRichText( String UUID, String fileId, String checkSum, String content )
    {
        super( content, UUID, fileId, checkSum );
    }

    public void setNewFileId( String fileId )
    {
        _newFileID = fileId;
    }

    public String getNewFileID()
    {
        return _newFileID;
    }

    protected static RestoredMDFRichText createRichText( String uuid, String fileId, String checkSum, String plainText,
        String _newFileId )
    {
        RestoredMDFRichText rt = new RestoredMDFRichText( uuid, fileId, checkSum, plainText );
        rt.setNewFileId( _newFileId );
        return rt;
    }

    public RestoredRichTextData getData()
    {
        RestoredRichTextData restoredRichTextData = new RestoredRichTextData();
        restoredRichTextData.setUuid( this.getUUID() );
        restoredRichTextData.setFileId( this.getFileId() );
        restoredRichTextData.setChecksum( this.getCheckSum() );
        restoredRichTextData.setPlainText( this.getPlainText() );
        restoredRichTextData.setNewFileId( this.getNewFileID() );
        return restoredRichTextData;
    }
}
