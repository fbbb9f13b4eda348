package vellavex.mdf.filesupport.richtext;

/**
 * Service that transfers rich texts between the local rich text database and the repository (see
 * {@link vellavex.mdf.MDFActivator#getRichTextTransferService()}).
 */
public interface IRichTextTransferService {
}
