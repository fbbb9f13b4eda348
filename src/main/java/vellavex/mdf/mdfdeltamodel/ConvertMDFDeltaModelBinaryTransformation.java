/*
 * Supplies a ConvertEnvironment to MDFDeltaModelBinaryTransformation through the
 * getConvertEnvironment override; the private constructor means instances come only from build.
 */
package vellavex.mdf.mdfdeltamodel;

public class ConvertMDFDeltaModelBinaryTransformation extends MDFDeltaModelBinaryTransformation {

    private ConvertEnvironment _convertEnvironment = new ConvertEnvironment();

    private ConvertMDFDeltaModelBinaryTransformation( ConvertEnvironment convertEnvironment ) {
        this._convertEnvironment = convertEnvironment;
    }


    /**
     * Same as build(null), giving a fresh default environment.
     */
    public static ConvertMDFDeltaModelBinaryTransformation build() {
        return build ( null );
    }

    /**
     * A supplied environment is kept as given, so the caller's later setter calls are seen by the
     * transformation; null is replaced, so getConvertEnvironment never returns null.
     */
    public static ConvertMDFDeltaModelBinaryTransformation build( ConvertEnvironment convertEnvironmentParam ) {
        ConvertEnvironment convertEnvironment = convertEnvironmentParam;
        if ( convertEnvironment == null ) {
            convertEnvironment = new ConvertEnvironment();
        }
        return new ConvertMDFDeltaModelBinaryTransformation ( convertEnvironment );
    }

    @Override
    protected ConvertEnvironment getConvertEnvironment () {
        return this._convertEnvironment;
    }
}
