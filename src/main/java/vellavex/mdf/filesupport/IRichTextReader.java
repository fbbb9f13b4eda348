/*
 * Declares two rich-text operations: rebuilding an MDFRichText from its plain text into a
 * RestoredMDFRichText, and reading the RichTextData for a key. Both take a doc-link guessing flag,
 * a map of string-pair issue lists and a list of IRichTextResource objects.
 */
package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.utilities.Pair;

import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.RestoredMDFRichText;

public interface IRichTextReader
{

    RestoredMDFRichText restoreRichTextFromPlainText(MDFRichText richText, boolean guessDocLinks,
            Map<String, List<Pair<String, String>>> issues,
            List<IRichTextResource> updatedResources);

    public RichTextData readRichTextData(MDFRichText richText, String key,
            boolean checkDocLink, boolean guessDocLinks, Map<String, List<Pair<String, String>>> errorsDuringMerging,
            List<IRichTextResource> containedResources, Map<String, MDFRichText> uuidToRichText);

}
