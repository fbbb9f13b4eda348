package vellavex.mdf.mdfdeltamodel.replace;

/**
 * The environment a replace from history runs in (see {@link MDFDeltaModelReplaceTransformation} and
 * {@link MDFDeltaModelReplaceTransformationWrapper#revert}); implemented by the application that
 * starts the replace.
 */
public interface IReplaceEnvironment {
}
