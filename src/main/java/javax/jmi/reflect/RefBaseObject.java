package javax.jmi.reflect;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;

import java.util.Collection;

/**
 * The operations of this interface can be invoked on every reflective object:
 * on instances, class proxies, associations and packages. They give access to
 * the meta object, to the enclosing packages and to the national language
 * names of the object, its features and enumeration literals.
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface RefBaseObject {

    /**
     * Returns the MOF model element that describes this object: for an
     * instance or a class proxy its MofClass, for an association its
     * Association, for a package its MofPackage.
     * 
     * @return the meta object, or {@code null} if it cannot be determined.
     */
    @KeepSecretFromPublishedApi
    public RefObject refMetaObject();

    /**
     * Returns the package that immediately contains this object.
     * 
     * @return the immediate package, or {@code null} for an outermost package.
     */
    @KeepSecretFromPublishedApi
    public RefPackage refImmediatePackage();

    /**
     * Returns the outermost package that contains this object, that is the
     * extent this object belongs to.
     * 
     * @return the outermost package.
     */
    @KeepSecretFromPublishedApi
    public RefPackage refOutermostPackage();

    /**
     * Returns the MOF identifier of this object, which is unique within the
     * repository.
     * 
     * @return the MOF id.
     */
    @KeepSecretFromPublishedApi
    public String refMofId();

    /**
     * Verifies the constraints of this object.
     * 
     * @param deepVerify
     *            {@code true} to verify the contained objects too.
     * @return the violations found, or {@code null} if there are none.
     */
    @KeepSecretFromPublishedApi
    public Collection refVerify(boolean deepVerify);

    /**
     * Returns the national language name of this object's type.
     * 
     * @return the translated name.
     */
    @KeepSecretFromPublishedApi
    public String refNLSName();

    /**
     * Returns the national language name of a feature of this object, or of a
     * literal if this object is an enumeration type.
     * 
     * @param theFeatureName
     *            the name of the feature or literal.
     * @return the translated name.
     */
    @KeepSecretFromPublishedApi
    public String refNLSName(String theFeatureName);

    /**
     * Returns the national language name of an enumeration literal.
     * 
     * @param theEnum
     *            the enumeration literal.
     * @return the translated name.
     */
    @KeepSecretFromPublishedApi
    public String refNLSName(RefEnum theEnum);

    /**
     * Returns the part of the national language name of an enumeration literal
     * that belongs to the given direction. The name holds both directions,
     * separated by {@link DirectionEnum#DIRECTION_SEPARATOR}.
     * 
     * @param refEnum
     *            the enumeration literal.
     * @param direction
     *            the direction of the wanted part.
     * @return the translated name of the given direction.
     */
    @KeepSecretFromPublishedApi
    public String refNLSName(RefEnum refEnum, DirectionEnum direction);

    /**
     * Returns the part of the national language name of a feature or literal
     * that belongs to the given direction. The name holds both directions,
     * separated by {@link DirectionEnum#DIRECTION_SEPARATOR}.
     * 
     * @param refEnumLiteral
     *            the name of the feature or literal.
     * @param direction
     *            the direction of the wanted part.
     * @return the translated name of the given direction.
     */
    @KeepSecretFromPublishedApi
    public String refNLSName(String refEnumLiteral, DirectionEnum direction);
}
