package javax.jmi.reflect;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;

import java.util.List;

/**
 * The operations of this interface provide access to the features of a
 * reflective object, that is, attributes, references, operations and
 * constructors. Each feature is specified by a name or MofFeature instance.
 * 
 * The form of accessing a feature using a name provides simpler and by some
 * standards a more "natural" interface. However accessing features in this form
 * may suffer a performance penalty. Depending on the platform providing the
 * implementation of the JMI, this will typically be shown by a longer delay in
 * obtaining the result, usually on the first access only.
 * 
 * The second approach, accessing features with an MofFeature instance, is
 * potentially more performant, because the platform can avoid runtime
 * operations. Typically, platforms can connect the MofFeature type directly to
 * an existing implementation of the corresponding feature in the data
 * representation of the JMI provider.
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface RefFeatured extends RefBaseObject {

    /**
     * Method used to generically set the value of the attribute, reference or
     * constructor parameter. The parameter 'attribute' contains a reference to
     * the Mof metadata instance. Throws InvalidCallException, if incorrect
     * attribute, for example, when setting a value on a derived or collection
     * attribute. Throws JmiException if incorrect type is supplied.
     * 
     * @param attribute
     *            a reference to the Mof metadata instance used to access this
     *            feature, in this case, a MofAttribute, MofReference or
     *            MofParameter.
     * @param value
     *            the new value of the feature.
     */
    @KeepSecretFromPublishedApi
    void refSetValue(RefObject attribute, Object value);

    /**
     * Method used to generically set the value of the attribute, reference or
     * constructor parameter. Throws InvalidCallException, if incorrect
     * attribute, for example, when setting a value on a derived or collection
     * attribute. Throws JmiException if incorrect type is supplied.
     * 
     * @param attribute
     *            the name of the attribute, reference or constructor parameter
     *            to set.
     * @param value
     *            the new value of the feature.
     */
    @KeepSecretFromPublishedApi
    public void refSetValue(String attribute, Object value);

    /**
     * Method used to generically get the attribute or reference value. The
     * parameter attribute contains a reference to the Mof metadata instance. For
     * non-collection attribute, returns a wrapper object if attribute is
     * primitive, or, if the attribute has not been set, the default value.
     * 
     * @param attribute
     *            a reference to the Mof metadata instance.
     * @return the value of the attribute.
     * @throws JmiException
     *             if the type of the parameter attribute is incorrect.
     */
    @KeepSecretFromPublishedApi
    public Object refGetValue(RefObject attribute);

    /**
     * Method used to generically get the attribute or reference value. The
     * parameter attribute contains a name of the Mof metadata instance. For
     * non-collection attribute, returns a wrapper object if attribute is
     * primitive, or, if the attribute has not been set, the default value.
     * 
     * @param name
     *            the name of the feature to get.
     * @return the value of the attribute.
     * @throws JmiException
     *             if the type of the parameter attribute is incorrect.
     */
    @KeepSecretFromPublishedApi
    public Object refGetValue(String name);

    /**
     * Used to dynamically invoke an operation that is defined on a refObject.
     * 
     * @param operation
     *            The operation to be invoked. The operation argument contains a
     *            reference to the MOF metadata instance, that is, a MofOperation
     *            instance.
     * @param args
     *            The operation arguments. This is a List object containing the
     *            actual argument values. The order of the arguments within this
     *            List object corresponds to the order of the parameter
     *            definitions associated with the MofOperation.
     * 
     * @return The result of the operation.
     * 
     * @throws RefException
     *             If an error occurs during the processing of the request.
     */
    @KeepSecretFromPublishedApi
    public Object refInvokeOperation(RefObject operation, List args) throws RefException;

    /**
     * Used to dynamically invoke an operation that is defined on a refObject.
     * 
     * @param operationName
     *            The name of the operation to be invoked. The operation
     *            argument contains a reference to the MOF metadata instance,
     *            that is, a MofOperation instance.
     * @param args
     *            The operation arguments. This is a List object containing the
     *            actual argument values. The order of the arguments within this
     *            List object corresponds to the order of the parameter
     *            definitions associated with the MofOperation.
     * 
     * @return The result of the operation.
     * 
     * @throws RefException
     *             If an error occurs during the processing of the request.
     */
    @KeepSecretFromPublishedApi
    public Object refInvokeOperation(String operationName, List args) throws RefException;

}
