package com.elredor.generalStore.utilities.mofmodel;

import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Creates rich texts from text and reads the content rich texts have locally.
 */
public final class MDFRichTextUtil {

    private MDFRichTextUtil() {
    }

    /**
     * Same as {@link #createMDFRichTextFromString(String, boolean)} with the content created.
     */
    public static MDFRichText createMDFRichTextFromString(String text) {
        return createMDFRichTextFromString(text, true);
    }

    /**
     * Creates a new rich text (new UUID, not yet committed file id) whose plain text is the given
     * text.
     * 
     * @param createContent whether the rich text also gets an HTML page showing the text as its
     *            (unsaved) content
     */
    public static MDFRichText createMDFRichTextFromString(String text, boolean createContent) {
        return create(text, UUIDFactory.createUUID(), IMDFFileManager.NON_COMMITED_FILEID_PREFIX.concat(UUIDFactory.generateGUID()),
                createContent);
    }

    /**
     * Creates a rich text with the given UUID and file id whose plain text is the given text and
     * whose (unsaved) content is an HTML page showing the text.
     */
    public static MDFRichText createMDFRichTextFromString(String text, String uuid, String fileId) {
        return create(text, uuid, fileId, true);
    }

    private static MDFRichText create(String text, String uuid, String fileId, boolean createContent) {
        String plainText = text == null ? "" : text; //$NON-NLS-1$
        if (!createContent) {
            return new MDFRichText(plainText, uuid, fileId, null);
        }
        byte[] html = toHtml(plainText).getBytes(StandardCharsets.UTF_8);
        MDFRichText richText = new MDFRichText(plainText, uuid, fileId,
                MDFRichText.createCheckSum(Collections.singletonList(html)));
        Map<String, Pair<byte[], Boolean>> content = new HashMap<>();
        content.put(MDFRichText.HTML_CONTENT_FILE_NAME, new Pair<>(html, Boolean.FALSE));
        richText.setUnsavedContent(content);
        return richText;
    }

    /**
     * @return an HTML page showing the text: markup characters escaped, line breaks kept.
     */
    private static String toHtml(String text) {
        StringBuilder html = new StringBuilder(text.length() + 64);
        html.append("<html><body>"); //$NON-NLS-1$
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    html.append("&lt;"); //$NON-NLS-1$
                    break;
                case '>':
                    html.append("&gt;"); //$NON-NLS-1$
                    break;
                case '&':
                    html.append("&amp;"); //$NON-NLS-1$
                    break;
                case '"':
                    html.append("&quot;"); //$NON-NLS-1$
                    break;
                case '\r':
                    break;
                case '\n':
                    html.append("<br/>"); //$NON-NLS-1$
                    break;
                default:
                    html.append(c);
            }
        }
        return html.append("</body></html>").toString(); //$NON-NLS-1$
    }

    /**
     * @return the number of bytes of the content the rich text has locally, and that content (file
     *         name -> (bytes, compressed)); (0, null) when it has none.
     */
    public static Pair<Long, Map<String, Pair<byte[], Boolean>>> getLocalContentAndSize(MDFRichText richText) {
        Map<String, Pair<byte[], Boolean>> content = richText.getAllRichTextContent(false);
        if (content.isEmpty()) {
            return new Pair<>(0L, null);
        }
        long size = 0L;
        for (Pair<byte[], Boolean> file : content.values()) {
            if (file.getValue1() != null) {
                size += file.getValue1().length;
            }
        }
        return new Pair<>(size, content);
    }
}
