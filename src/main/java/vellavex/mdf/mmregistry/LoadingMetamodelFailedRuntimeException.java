package vellavex.mdf.mmregistry;

/**
 * Thrown when the metamodel of a metamodel metadata can't be read (see
 * {@link IMDFMetamodelMetadata#getMetamodel()}).
 */
public class LoadingMetamodelFailedRuntimeException extends RuntimeException {

  private static final long serialVersionUID = -3158342071965207417L;

  public LoadingMetamodelFailedRuntimeException(String message) {
    super(message);
  }

  public LoadingMetamodelFailedRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
