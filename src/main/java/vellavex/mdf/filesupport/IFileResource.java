package vellavex.mdf.filesupport;

/**
 * The resource of a file object ({@link ru.jallezo.mdf.ext.MDFFile}), as opposed to the resource
 * of a rich text.
 */
public interface IFileResource extends IMDFResource {
}
