package vellavex.mdf;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.Serializable;

import javax.jmi.model.Classifier;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Adapter which encloses a classifier name and a namespace URI so the values can be used independently of a
 * namespace-aware XMI-Reader.
 */
public class MDFClassifierWrapper implements Serializable
{
    /**
	 * Generated Serial Version UID
	 */
	private static final long serialVersionUID = -2390884616613622808L;

	private String _classifier;

    private String _nsURI;

    /**
     * Constructs a new {@link MDFClassifierWrapper} that wraps the given classifier and namespace.
     *
     * @param classifier
     *            The name of the classifier.
     * @param nsURI
     *            The namespace URI of the classifier.
     */
    public MDFClassifierWrapper(final String classifier, final String nsURI)
    {
        _classifier = classifier;
        _nsURI = nsURI;
    }

    /**
     * Constructs a new {@link MDFClassifierWrapper} that wraps the given classifier.
     *
     * @param classifier
     *            The classifier.
     */
    public MDFClassifierWrapper(final Classifier classifier)
    {
        // The classifier must not be null; its name and namespace URI are copied once, so later
        // changes to it are not reflected.
        _classifier = classifier.getName();
        _nsURI = MDFObjectUtil.getNsURI(classifier);
    }

    /**
     * Returns the wrapped classifier name.
     *
     * @return the name of the classifier.
     */
    public String getClassifier()
    {
        return _classifier;
    }

    /**
     * Sets the name of the classifier that is wrapped by this class.
     * @param classifier
     * 				the classifier to set
     */
    public void setClassifier(final String classifier) {
		_classifier = classifier;
	}

    /**
     * Returns the wrapped namespace URI.
     * @return the namespace URI as string.
     */
    public String getNsURI()
    {
        return _nsURI;
    }

    /**
     * Sets the namespace of the classifier that is wrapped by this class.
     * @param nsURI
     * 				the namespace to set
     */
    public void setNsURI(final String nsURI) {
		_nsURI = nsURI;
	}

    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof MDFClassifierWrapper)
        {
            final MDFClassifierWrapper o = (MDFClassifierWrapper)obj;
            // A null classifier on this side never matches, not even the same instance. A null
            // namespace on this side matches any namespace on the other, so ("A", null) equals
            // ("A", "urn:x") but ("A", "urn:x") does not equal ("A", null).
            return _classifier != null && _classifier.equals(o.getClassifier()) && (_nsURI != null ? _nsURI.equals(o.getNsURI()) : true);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // The hash depends on the classifier only, since a null namespace matches any namespace in
        // equals; without a classifier it falls back to the identity hash, matching equals, which
        // never holds then.
        if (_classifier != null)
            return _classifier.hashCode();

        return super.hashCode();
    }

    /**
     * Returns the qualified name for the wrapped classifier and namespace. If there is no namespace information or there is no
     * namespace aware XMI-Reader (thus does not offer the methods required to get the qualified name) then the classifier name
     * will be returned alone.
     *
     * @param outermostPackage
     *            The outermost package that is required to access the XMI-Reader.
     * @return The qualified name (qname) of the classifier, or the classifier name if no qualified name can be obtained for some
     *         reason or <code>null</code> if no classifier has been wrapped by this class.
     */
    public String getQualifiedName(final MDFOutermostPackage outermostPackage)
    {
        // Returns null here, not the classifier name, when either value is missing.
        if (_classifier == null || outermostPackage == null)
            return null;

        final String qname;

        if (outermostPackage.hasNamespaceSupport() && _nsURI != null)
        {
            // Only the text after the last '.' is passed as local name, e.g. "a.b.Part" gives
            // "Part"; without a dot lastIndexOf is -1 and the whole name is used.
            qname = outermostPackage.getXMIReader().getQualifiedName(_nsURI, _classifier.substring(_classifier.lastIndexOf('.') + 1));
        }
        else
            qname = _classifier;

        return qname;
    }

    /**
     * Returns the MDFClass object that is represented by this class.
     *
     * @param outermostPackage
     *            The package that declares the class.
     * @return The class that was to be resolved, or <code>null</code> if there is no class for the classifier and namespace wrapped
     *         by this class in the given outermostPackage.
     */
    public MDFClass getMDFClass(final MDFOutermostPackage outermostPackage)
    {
        MDFClass mdfClass = null;

        if (_classifier != null && outermostPackage != null)
        {
            Class<? extends MDFClass> mdfClassClass = null;

            // The namespace lookup is used only when the package supports namespaces and a URI is
            // set; otherwise the full classifier string is used as local name.
            if (outermostPackage.hasNamespaceSupport() && _nsURI != null)
                mdfClassClass = outermostPackage.getXMIReader().getClassClass(_nsURI, _classifier);
            else
                mdfClassClass = outermostPackage.getXMIReader().getClassClass4LocalName(_classifier);

            // Null when the reader knows no class for the wrapped values.
            if (mdfClassClass != null)
                mdfClass = (MDFClass)outermostPackage.getMetaObject(mdfClassClass);
        }

        return mdfClass;
    }

    /**
     * Returns the class that represents the class that is described by the classifier and namespace wrapped by this class.
     *
     * @param outermostPackage
     *            The package that declares the class.
     * @return The class that corresponds to the class described by the wrapped classifier & namespace or <code>null</code> if there
     *         is no such class in the package or something else did not work.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends MDFObject> getMDFObjectClass(final MDFOutermostPackage outermostPackage)
    {
        Class<? extends MDFObject> mdfObjectClass = null;

        if (_classifier != null && outermostPackage != null)
        {
            if (outermostPackage.hasNamespaceSupport() && _nsURI != null)
                mdfObjectClass = outermostPackage.getXMIReader().getClass(_nsURI, _classifier);
            else
                mdfObjectClass = (Class<? extends MDFObject>)outermostPackage.getXMIReader().getClass4LocalName(_classifier);
        }

        return mdfObjectClass;
    }
}
