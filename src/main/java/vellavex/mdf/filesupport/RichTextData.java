package vellavex.mdf.filesupport;

import vellavex.utilities.Pair;

import java.util.Map;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * The data of a rich text to store (see {@link IRichTextReader#readRichTextData}): its content and
 * size, its checksum and, when it had to be restored from its plain text, the restored rich text with
 * its new file ID.
 */
public class RichTextData {

    private final MDFRichText _restoredRichText;

    private final String _newFileId;

    private final String _checkSum;

    private final Pair<Long, Map<String, Pair<byte[], Boolean>>> _sizeAndContent;

    /**
     * @param restoredRichText
     *            the rich text restored from the plain text, null if the rich text had content
     * @param newFileId
     *            the file ID of the restored rich text, null if none was restored
     * @param sizeAndContent
     *            the size and the files of the content (name to bytes and compressed flag)
     */
    public RichTextData(MDFRichText restoredRichText, String newFileId, String checkSum, Pair<Long, Map<String, Pair<byte[], Boolean>>> sizeAndContent) {
        _restoredRichText = restoredRichText;
        _newFileId = newFileId;
        _checkSum = checkSum;
        _sizeAndContent = sizeAndContent;
    }
}
