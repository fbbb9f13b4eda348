/*
 * Implements the JMI reflective and typed API of the outermost MOF "Model" package, serving as the
 * factory and lookup point for its class proxies, association objects, enum literals and the
 * MultiplicityType struct. createMetaObject maps a proxy or association interface to a new
 * implementation object, and create builds model instances. getMetaObjectProxyFromInterface and
 * getMetaObject(RefObject) translate an instance interface or a metamodel object into a proxy
 * interface, then fetch it through the inherited getMetaObject(Class). The typed getters each
 * cache one proxy or association in its own field after a single request to the inherited
 * repository. The reflective refGet*, refCreateStruct and refCreateEnum methods dispatch by name
 * onto those getters and the create* helpers, while enum literals can also be resolved through a
 * name-keyed map that only the no-argument constructor fills.
 */
package ru.jallezo.mdf.mof.impl.model;

import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFClientScopeHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AggregationKind;
import javax.jmi.model.AliasTypeClass;
import javax.jmi.model.Aliases;
import javax.jmi.model.AssociationClass;
import javax.jmi.model.AssociationEndClass;
import javax.jmi.model.AttachesTo;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.BehavioralFeatureClass;
import javax.jmi.model.CanRaise;
import javax.jmi.model.ClassifierClass;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.ConstantClass;
import javax.jmi.model.Constrains;
import javax.jmi.model.ConstraintClass;
import javax.jmi.model.Contains;
import javax.jmi.model.DataTypeClass;
import javax.jmi.model.DependsOn;
import javax.jmi.model.DirectionKind;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.model.Exposes;
import javax.jmi.model.FeatureClass;
import javax.jmi.model.FileExtensionClass;
import javax.jmi.model.GeneralizableElementClass;
import javax.jmi.model.Generalizes;
import javax.jmi.model.ImportClass;
import javax.jmi.model.IsOfType;
import javax.jmi.model.ModelElementClass;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.model.MofFileClass;
import javax.jmi.model.MofPackageClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.NamespaceClass;
import javax.jmi.model.OperationClass;
import javax.jmi.model.ParameterClass;
import javax.jmi.model.PrimitiveTypeClass;
import javax.jmi.model.ReferenceClass;
import javax.jmi.model.RefersTo;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.StructuralFeatureClass;
import javax.jmi.model.StructureFieldClass;
import javax.jmi.model.StructureTypeClass;
import javax.jmi.model.TagClass;
import javax.jmi.model.TypedElementClass;
import javax.jmi.model.VisibilityKind;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.primitivetypes.MOFPrimitiveTypesPackageImpl;

/**
 * Every lookup in this class compares against the plain names of the "Model" package, either as
 * bare strings or as two-part qualified names whose first part is "Model". That first part is also
 * the value mdfGetMofName returns.
 */
public class MOFModelPackageImpl extends MDFOutermostPackageImpl implements ModelPackage {

    /**
     * These hold descriptive model and metamodel names and versions. Each starts as "not
     * specified" and changes only through its matching setter, which stores whatever it is given,
     * null included.
     */
    private String _mofModelName = "not specified";
    private String _mofModelVersion = "not specified";
    private String _mofMetaModelName = "not specified";
    private String _mofMetaModelVersion = "not specified";

    /**
     * This getter returns the stored value unchanged, so it can return null if a setter was called
     * with null.
     */
    public String mdfGetModelName() {
        return _mofModelName;
    }

    public String mdfGetModelVersion() {
        return _mofModelVersion;
    }

    public String mdfGetMetaModelName() {
        return _mofMetaModelName;
    }

    public String mdfGetMetaModelVersion() {
        return _mofMetaModelVersion;
    }

    /**
     * The setter performs no validation, so later calls simply overwrite earlier ones.
     */
    public void setMofModelName(String theMofModelName) {
        _mofModelName = theMofModelName;
    }

    public void setMofModelVersion(String theMofModelVersion) {
        _mofModelVersion = theMofModelVersion;
    }

    public void setMofMetaModelName(String theMofMetaModelName) {
        _mofMetaModelName = theMofMetaModelName;
    }

    public void setMofMetaModelVersion(String theMofMetaModelVersion) {
        _mofMetaModelVersion = theMofMetaModelVersion;
    }

    /**
     * The no-argument constructor is the only place _name2Enum is filled, so forName resolves
     * literals only on instances created this way.
     */
    public MOFModelPackageImpl() {
        super();
        buildName2EnumMap();
    }

    /**
     * This constructor ties the package to an existing outermost package but does not call
     * buildName2EnumMap. On such an instance forName searches an empty map and returns null for
     * every input, while forNameOld and the create*Kind methods still work.
     */
    public MOFModelPackageImpl(MDFOutermostPackageImpl outermost) {
        super(outermost);
    }

    /**
     * Returns the class proxy of this outermost package for the given
     * object interface (mdfObjectInterface).
     */

    public MDFClass getMetaObjectProxyFromInterface(Class<? extends MDFObject> mdfObjectInterface) {
        // Each branch compares Class objects by identity, so only the exact listed interfaces
        // match, not subinterfaces or implementation classes. The matching proxy interface is
        // passed to the inherited getMetaObject(Class) and the result is cast to MDFClass. For
        // example, Attribute.class yields getMetaObject(AttributeClass.class).
        if (mdfObjectInterface == javax.jmi.model.MofContainer.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.MOFContainerClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.StructureField.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.StructureFieldClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.AssociationEnd.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.AssociationEndClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.TypedElement.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.TypedElementClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.StructuralFeature.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.StructuralFeatureClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.MofException.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.MofExceptionClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Reference.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.ReferenceClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Parameter.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.ParameterClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Namespace.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.NamespaceClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.MofClass.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.MofClassClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.MofFile.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.MofFileClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.DataType.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.DataTypeClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.GeneralizableElement.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.GeneralizableElementClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.StructureType.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.StructureTypeClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.CollectionType.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.CollectionTypeClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Operation.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.OperationClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.PrimitiveType.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.PrimitiveTypeClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.AliasType.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.AliasTypeClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.EnumerationType.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.EnumerationTypeClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Attribute.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.AttributeClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.BehavioralFeature.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.BehavioralFeatureClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Association.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.AssociationClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Constant.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.ConstantClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Feature.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.FeatureClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Constraint.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.ConstraintClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Tag.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.TagClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Classifier.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.ClassifierClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.ModelElement.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.ModelElementClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.FileExtension.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.FileExtensionClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.MofPackage.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.MofPackageClass.class);
        } else if (mdfObjectInterface == javax.jmi.model.Import.class) {
            return (MDFClass) getMetaObject(javax.jmi.model.ImportClass.class);
        }
        // Any other interface ends here with a RuntimeException, including association interfaces,
        // which have no case above. A null argument also reaches this line, because no identity
        // test matches null, and then getName() throws NullPointerException.
        throw new RuntimeException("Unknow type: " + mdfObjectInterface.getName());
    }


    /**
     * Determines the RepoMetaObject (i.e. RefClass, RefAssociation or RefPackage) with
     * given Class
     */
    protected MDFBaseObject createMetaObject(Class mdfMetaObjectClass) {
        // Every class-proxy branch builds a new implementation object that takes this package as
        // its owner. This method keeps no state itself, so two calls with the same class give two
        // distinct objects. The only exception is ModelPackage, which returns this.
        if (mdfMetaObjectClass == javax.jmi.model.MOFContainerClass.class) {
            return new MOFContainerClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.StructureFieldClass.class) {
            return new MOFStructureFieldClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.AssociationEndClass.class) {
            return new MOFAssociationEndClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.TypedElementClass.class) {
            return new MOFTypedElementClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.StructuralFeatureClass.class) {
            return new MOFStructuralFeatureClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.MofExceptionClass.class) {
            return new MOFMofExceptionClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.ReferenceClass.class) {
            return new MOFReferenceClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.ParameterClass.class) {
            return new MOFParameterClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.NamespaceClass.class) {
            return new MOFNamespaceClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.MofClassClass.class) {
            return new MOFMofClassClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.MofFileClass.class) {
            return new MOFMofFileClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.DataTypeClass.class) {
            return new MOFDataTypeClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.GeneralizableElementClass.class) {
            return new MOFGeneralizableElementClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.StructureTypeClass.class) {
            return new MOFStructureTypeClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.CollectionTypeClass.class) {
            return new MOFCollectionTypeClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.OperationClass.class) {
            return new MOFOperationClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.PrimitiveTypeClass.class) {
            return new MOFPrimitiveTypeClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.AliasTypeClass.class) {
            return new MOFAliasTypeClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.EnumerationTypeClass.class) {
            return new MOFEnumerationTypeClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.AttributeClass.class) {
            return new MOFAttributeClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.BehavioralFeatureClass.class) {
            return new MOFBehavioralFeatureClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.AssociationClass.class) {
            return new MOFAssociationClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.ConstantClass.class) {
            return new MOFConstantClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.FeatureClass.class) {
            return new MOFFeatureClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.ConstraintClass.class) {
            return new MOFConstraintClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.TagClass.class) {
            return new MOFTagClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.ClassifierClass.class) {
            return new MOFClassifierClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.ModelElementClass.class) {
            return new MOFModelElementClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.FileExtensionClass.class) {
            return new MOFFileExtensionClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.MofPackageClass.class) {
            return new MOFMofPackageClassImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.ImportClass.class) {
            return new MOFImportClassImpl(this);
        }
        // associations ...
        else if (mdfMetaObjectClass == javax.jmi.model.CanRaise.class) {
            return new MOFCanRaiseImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.Constrains.class) {
            return new MOFConstrainsImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.RefersTo.class) {
            return new MOFRefersToImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.AttachesTo.class) {
            return new MOFAttachesToImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.IsOfType.class) {
            return new MOFIsOfTypeImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.Aliases.class) {
            return new MOFAliasesImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.Contains.class) {
            return new MOFContainsImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.Generalizes.class) {
            return new MOFGeneralizesImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.Exposes.class) {
            return new MOFExposesImpl(this);
        } else if (mdfMetaObjectClass == javax.jmi.model.DependsOn.class) {
            return new MOFDependsOnImpl(this);
        }
        // other packages ...
        else if (mdfMetaObjectClass == javax.jmi.model.ModelPackage.class) {
            // Requesting ModelPackage returns this very instance rather than a new one, so the
            // outermost package also serves as its own meta object.
            return this;     //  this package itself
        } else if (mdfMetaObjectClass == javax.jmi.primitivetypes.PrimitiveTypesPackage.class) {
            // The primitive types package is created with this package as its owner. A new one is
            // built on every call that reaches this branch.
            return new MOFPrimitiveTypesPackageImpl(this);
        }
        // Unlisted classes throw a RuntimeException naming the class. A null argument also arrives
        // here and fails with NullPointerException on getName().
        throw new RuntimeException("Unknown class: " + mdfMetaObjectClass.getName());
    }

    /**
     * Creates a new model object instance for the given object interface.
     */

    public MDFObject create(Class mdfObjectInterface) {
        // Only the interfaces listed here can be instantiated. ModelElement, Namespace,
        // TypedElement, GeneralizableElement, Classifier, DataType, Feature, StructuralFeature and
        // BehavioralFeature have proxies in getMetaObjectProxyFromInterface but no case here, so
        // requesting any of them throws at the end. Each successful call returns a new object
        // owned by this package.
        if (mdfObjectInterface == javax.jmi.model.MofContainer.class) {
            return new MOFContainerImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.StructureField.class) {
            return new MOFStructureFieldImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.AssociationEnd.class) {
            return new MOFAssociationEndImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.MofException.class) {
            return new MOFMofExceptionImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.Reference.class) {
            return new MOFReferenceImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.Parameter.class) {
            return new MOFParameterImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.MofClass.class) {
            return new MOFMofClassImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.MofFile.class) {
            return new MOFMofFileImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.StructureType.class) {
            return new MOFStructureTypeImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.CollectionType.class) {
            return new MOFCollectionTypeImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.Operation.class) {
            return new MOFOperationImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.PrimitiveType.class) {
            return new MOFPrimitiveTypeImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.AliasType.class) {
            return new MOFAliasTypeImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.EnumerationType.class) {
            return new MOFEnumerationTypeImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.Attribute.class) {
            return new MOFAttributeImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.FileExtension.class) {
            return new MOFFileExtensionImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.Association.class) {
            return new MOFAssociationImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.Constant.class) {
            return new MOFConstantImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.Constraint.class) {
            return new MOFConstraintImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.Tag.class) {
            return new MOFTagImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.MofPackage.class) {
            return new MOFMofPackageImpl(this);
        } else if (mdfObjectInterface == javax.jmi.model.Import.class) {
            return new MOFImportImpl(this);
        }
        // An unlisted interface throws a RuntimeException naming it. A null argument fails first
        // with NullPointerException on getName(), since no identity test matches null.
        throw new RuntimeException("Unknown class: " + mdfObjectInterface.getName());
    }

    /**
     * Returns metaobject by RefObject
     */
    Map _metaObject2BaseObject = new HashMap();

    public RefBaseObject getMetaObject(RefObject metaobject) {
        // A cache hit returns at once and skips every qualified-name test below.
        RefBaseObject ob = (RefBaseObject) _metaObject2BaseObject.get(metaobject);
        if (ob != null)
            return ob;

        // c holds the proxy, association or package interface chosen by the chain. It is always
        // assigned before use, because the only path that leaves it unassigned throws first.
        Class c = null;
        // Element names are tested first, each as a two-part name under "Model". For example, a
        // metaobject named "Model" and "Attribute" selects AttributeClass.class, which the lookup
        // after the chain turns into the proxy.
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "StructureField")) {
            c = javax.jmi.model.StructureFieldClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "AssociationEnd")) {
            c = javax.jmi.model.AssociationEndClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "TypedElement")) {
            c = javax.jmi.model.TypedElementClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "StructuralFeature")) {
            c = javax.jmi.model.StructuralFeatureClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofException")) {
            c = javax.jmi.model.MofExceptionClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Reference")) {
            c = javax.jmi.model.ReferenceClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Parameter")) {
            c = javax.jmi.model.ParameterClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Namespace")) {
            c = javax.jmi.model.NamespaceClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofClass")) {
            c = javax.jmi.model.MofClassClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofFile")) {
            c = javax.jmi.model.MofFileClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "DataType")) {
            c = javax.jmi.model.DataTypeClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "GeneralizableElement")) {
            c = javax.jmi.model.GeneralizableElementClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "StructureType")) {
            c = javax.jmi.model.StructureTypeClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "CollectionType")) {
            c = javax.jmi.model.CollectionTypeClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Operation")) {
            c = javax.jmi.model.OperationClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "PrimitiveType")) {
            c = javax.jmi.model.PrimitiveTypeClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "AliasType")) {
            c = javax.jmi.model.AliasTypeClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "EnumerationType")) {
            c = javax.jmi.model.EnumerationTypeClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Attribute")) {
            c = javax.jmi.model.AttributeClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "BehavioralFeature")) {
            c = javax.jmi.model.BehavioralFeatureClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Association")) {
            c = javax.jmi.model.AssociationClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Constant")) {
            c = javax.jmi.model.ConstantClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Feature")) {
            c = javax.jmi.model.FeatureClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Constraint")) {
            c = javax.jmi.model.ConstraintClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Tag")) {
            c = javax.jmi.model.TagClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Classifier")) {
            c = javax.jmi.model.ClassifierClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "ModelElement")) {
            c = javax.jmi.model.ModelElementClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "FileExtension")) {
            c = javax.jmi.model.FileExtensionClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofPackage")) {
            c = javax.jmi.model.MofPackageClass.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Import")) {
            c = javax.jmi.model.ImportClass.class;
        }
        // associations ...
        else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "CanRaise")) {
            c = javax.jmi.model.CanRaise.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Constrains")) {
            c = javax.jmi.model.Constrains.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "RefersTo")) {
            c = javax.jmi.model.RefersTo.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "AttachesTo")) {
            c = javax.jmi.model.AttachesTo.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "IsOfType")) {
            c = javax.jmi.model.IsOfType.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Exposes")) {
            c = javax.jmi.model.Exposes.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "DependsOn")) {
            c = javax.jmi.model.DependsOn.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Aliases")) {
            c = javax.jmi.model.Aliases.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Contains")) {
            c = javax.jmi.model.Contains.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Generalizes")) {
            c = javax.jmi.model.Generalizes.class;

        }
        // other packages ...
        else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model")) {
            c = javax.jmi.model.ModelPackage.class;

        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "PrimitiveTypes")) {
            c = javax.jmi.primitivetypes.PrimitiveTypesPackage.class;

        } else {
            // A metaobject that reaches no branch throws TypeMismatchException with all details
            // null. Nothing is cached for it, so a repeated call runs the whole chain again.
            throw new TypeMismatchException(null, null, null);
        }


        // The chosen interface goes to the inherited getMetaObject(Class), and the result is
        // stored under the metaobject so later calls take the fast path. If that call throws, the
        // cache is left unchanged.
        ob = getMetaObject(c);
        _metaObject2BaseObject.put(metaobject, ob);
        return ob;
    }

    /**
     * Returns a reader for the repository in XMI format
     */
    public XMIReader getXMIReader(String XMIFormatVersion) {
        // The version argument is ignored, and every call returns a new reader.
        return new ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIReader();
    }

    /**
     * Returns a writer for the repository in XMI format
     */
    public XMIWriter getXMIWriter(String XMIFormatVersion) {
        // The version argument is ignored here as well, and every call returns a new writer.
        return new ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIWriter();
    }

    /**
     * This is the literal lookup table for forName. Each key is the literal name followed directly
     * by the enum type name; for example, "in_dir" plus "DirectionKind" gives
     * "in_dirDirectionKind". It also holds AttributeKind literals, which forNameOld and
     * refCreateEnum do not handle.
     */
    Map _name2Enum = new HashMap();

    /**
     * This method is called only from the no-argument constructor. Each key must match, character
     * for character, the tnm + enm concatenation that forName builds, because HashMap lookup is
     * exact and case-sensitive.
     */
    private void buildName2EnumMap() {
        _name2Enum.put("public_visVisibilityKind", javax.jmi.model.VisibilityKindEnum.PUBLIC_VIS);
        _name2Enum.put("protected_visVisibilityKind", javax.jmi.model.VisibilityKindEnum.PROTECTED_VIS);
        _name2Enum.put("private_visVisibilityKind", javax.jmi.model.VisibilityKindEnum.PRIVATE_VIS);
        _name2Enum.put("instance_levelScopeKind", javax.jmi.model.ScopeKindEnum.INSTANCE_LEVEL);
        _name2Enum.put("classifier_levelScopeKind", javax.jmi.model.ScopeKindEnum.CLASSIFIER_LEVEL);
        _name2Enum.put("noneAggregationKind", javax.jmi.model.AggregationKindEnum.NONE);
        _name2Enum.put("sharedAggregationKind", javax.jmi.model.AggregationKindEnum.SHARED);
        _name2Enum.put("compositeAggregationKind", javax.jmi.model.AggregationKindEnum.COMPOSITE);
        _name2Enum.put("in_dirDirectionKind", javax.jmi.model.DirectionKindEnum.IN_DIR);
        _name2Enum.put("out_dirDirectionKind", javax.jmi.model.DirectionKindEnum.OUT_DIR);
        _name2Enum.put("inout_dirDirectionKind", javax.jmi.model.DirectionKindEnum.INOUT_DIR);
        _name2Enum.put("return_dirDirectionKind", javax.jmi.model.DirectionKindEnum.RETURN_DIR);
        _name2Enum.put("configurationAttributeAttributeKind", javax.jmi.model.AttributeKindEnum.CONFIGURATION_ATTRIBUTE);
        _name2Enum.put("elementAttributeAttributeKind", javax.jmi.model.AttributeKindEnum.ELEMENT_ATTRIBUTE);
        _name2Enum.put("versionAttributeAttributeKind", javax.jmi.model.AttributeKindEnum.VERSION_ATTRIBUTE);
        _name2Enum.put("nonFinalizableContextAttributeAttributeKind", javax.jmi.model.AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE);
        _name2Enum.put("nonFinalizableVersionAttributeAttributeKind", javax.jmi.model.AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE);
    }

    
     /**
      * The parameters are the enum name and then the literal, but the key puts the literal first.
      * For example, forName("ScopeKind", "classifier_level") looks up "classifier_levelScopeKind"
      * and returns CLASSIFIER_LEVEL. Unknown pairs give null rather than an exception, and a null
      * argument turns into the text "null" in the key.
      */
     public RefEnum forName( String enm, String tnm ) {
        return (RefEnum)_name2Enum.get(tnm+enm);
    }
    /**
     * This performs the same lookup with nested string tests instead of the map, so it works on
     * every instance regardless of which constructor built it. It covers only VisibilityKind,
     * ScopeKind, AggregationKind and DirectionKind. It returns null for anything else, including a
     * known enum with an unknown literal.
     */
    public RefEnum forNameOld( String enm, String tnm ) {
        if ("VisibilityKind".equals(enm)) {
            if ("public_vis".equals(tnm)) {
                return javax.jmi.model.VisibilityKindEnum.PUBLIC_VIS;
            } else if ("protected_vis".equals(tnm)) {
                return javax.jmi.model.VisibilityKindEnum.PROTECTED_VIS;
            } else if ("private_vis".equals(tnm)) {
                return javax.jmi.model.VisibilityKindEnum.PRIVATE_VIS;
            }
        }
        if ("ScopeKind".equals(enm)) {
            if ("instance_level".equals(tnm)) {
                return javax.jmi.model.ScopeKindEnum.INSTANCE_LEVEL;
            } else if ("classifier_level".equals(tnm)) {
                return javax.jmi.model.ScopeKindEnum.CLASSIFIER_LEVEL;
            }
        }
        if ("AggregationKind".equals(enm)) {
            if ("none".equals(tnm)) {
                return javax.jmi.model.AggregationKindEnum.NONE;
            } else if ("shared".equals(tnm)) {
                return javax.jmi.model.AggregationKindEnum.SHARED;
            } else if ("composite".equals(tnm)) {
                return javax.jmi.model.AggregationKindEnum.COMPOSITE;
            }
        }
        if ("DirectionKind".equals(enm)) {
            if ("in_dir".equals(tnm)) {
                return javax.jmi.model.DirectionKindEnum.IN_DIR;
            } else if ("out_dir".equals(tnm)) {
                return javax.jmi.model.DirectionKindEnum.OUT_DIR;
            } else if ("inout_dir".equals(tnm)) {
                return javax.jmi.model.DirectionKindEnum.INOUT_DIR;
            } else if ("return_dir".equals(tnm)) {
                return javax.jmi.model.DirectionKindEnum.RETURN_DIR;
            }
        }
        return null;
    }

    /**
     * This proxy is cached lazily. The first call asks the inherited repository for the
     * ModelElementClass meta object and casts it, and later calls return the field. Every typed
     * getter below repeats this check-then-fetch pattern. If the repository returns null, the
     * field stays null and the next call asks again; a result of the wrong type fails with
     * ClassCastException.
     */
    ModelElementClass _model_element = null;
    public ModelElementClass getModelElement() {
        if (_model_element == null)
            _model_element = (ModelElementClass) repository.getMetaObject(ModelElementClass.class);
        return _model_element;
    }

    /**
     * The field is read only through this getter. refGetAllClasses fetches the same proxy straight
     * from the repository, so calling it does not fill this field.
     */
    FileExtensionClass _file_extension = null;
    public FileExtensionClass getFileExtension() {
        if (_file_extension == null)
            _file_extension = (FileExtensionClass) repository.getMetaObject(FileExtensionClass.class);
        return _file_extension;
    }

    
    /**
     * This maps the three visibility literals to their VisibilityKindEnum constants by exact,
     * case-sensitive match. Any other text, null included, throws a RuntimeException with no
     * message. Both refCreateEnum overloads rely on this throw to reject a bad literal for
     * VisibilityKind.
     */
    public VisibilityKind createVisibilityKind(String kval) {
        if ("public_vis".equals(kval)) {
            return javax.jmi.model.VisibilityKindEnum.PUBLIC_VIS;
        } else if ("protected_vis".equals(kval)) {
            return javax.jmi.model.VisibilityKindEnum.PROTECTED_VIS;
        } else if ("private_vis".equals(kval)) {
            return javax.jmi.model.VisibilityKindEnum.PRIVATE_VIS;
        }
        throw new RuntimeException();
    }

    /**
     * This is cached lazily like ModelElement. Both refGetClass overloads return this getter's
     * result for the name "Namespace".
     */
    NamespaceClass _namespace = null;
    public NamespaceClass getNamespace() {
        if (_namespace == null)
            _namespace = (NamespaceClass) repository.getMetaObject(NamespaceClass.class);
        return _namespace;
    }

    /**
     * The GeneralizableElement proxy is cached on first use and returned unchanged afterwards.
     */
    GeneralizableElementClass _generalizable_element = null;
    public GeneralizableElementClass getGeneralizableElement() {
        if (_generalizable_element == null)
            _generalizable_element = (GeneralizableElementClass) repository.getMetaObject(GeneralizableElementClass.class);
        return _generalizable_element;
    }

    /**
     * The TypedElement proxy is fetched once from the repository by its proxy interface and then
     * reused.
     */
    TypedElementClass _typed_element = null;
    public TypedElementClass getTypedElement() {
        if (_typed_element == null)
            _typed_element = (TypedElementClass) repository.getMetaObject(TypedElementClass.class);
        return _typed_element;
    }

    /**
     * The Classifier proxy is cached lazily, following the same rules for null and cast failures
     * as the other getters.
     */
    ClassifierClass _classifier = null;
    public ClassifierClass getClassifier() {
        if (_classifier == null)
            _classifier = (ClassifierClass) repository.getMetaObject(ClassifierClass.class);
        return _classifier;
    }

    /**
     * The MofClass proxy is cached on first call. refGetClass reaches it for both "MofClass" and a
     * metaobject named "Model" and "MofClass".
     */
    MofClassClass _mof_class = null;
    public MofClassClass getMofClass() {
        if (_mof_class == null)
            _mof_class = (MofClassClass) repository.getMetaObject(MofClassClass.class);
        return _mof_class;
    }

    /**
     * The MofFile proxy follows the same lazy fetch. Its field spelling differs from the others,
     * but it plays the same role.
     */
    MofFileClass _mof_File = null;
    public MofFileClass getMofFile() {
        if (_mof_File == null)
            _mof_File = (MofFileClass) repository.getMetaObject(MofFileClass.class);
        return _mof_File;
    }

    
    /**
     * This builds a new struct value on every call, with the bounds and flags passed through
     * unchanged. Both refCreateStruct overloads unpack their field list into this call in the
     * order lower, upper, isOrdered, isUnique.
     */
    public MultiplicityType createMultiplicityType(int lower, int upper, boolean isOrdered, boolean isUnique) {
        return new MOFMultiplicityTypeImpl(lower, upper, isOrdered, isUnique);
    }

    /**
     * The DataType proxy is cached lazily and returned by refGetClass for "DataType".
     */
    DataTypeClass _data_type = null;
    public DataTypeClass getDataType() {
        if (_data_type == null)
            _data_type = (DataTypeClass) repository.getMetaObject(DataTypeClass.class);
        return _data_type;
    }

    /**
     * The PrimitiveType proxy is fetched from the repository on first use only.
     */
    PrimitiveTypeClass _primitive_type = null;
    public PrimitiveTypeClass getPrimitiveType() {
        if (_primitive_type == null)
            _primitive_type = (PrimitiveTypeClass) repository.getMetaObject(PrimitiveTypeClass.class);
        return _primitive_type;
    }

    /**
     * The EnumerationType proxy is cached on first call.
     */
    EnumerationTypeClass _enumeration_type = null;
    public EnumerationTypeClass getEnumerationType() {
        if (_enumeration_type == null)
            _enumeration_type = (EnumerationTypeClass) repository.getMetaObject(EnumerationTypeClass.class);
        return _enumeration_type;
    }

    /**
     * The CollectionType proxy is cached on first call and reused afterwards.
     */
    CollectionTypeClass _collection_type = null;
    public CollectionTypeClass getCollectionType() {
        if (_collection_type == null)
            _collection_type = (CollectionTypeClass) repository.getMetaObject(CollectionTypeClass.class);
        return _collection_type;
    }

    /**
     * The StructureType proxy follows the same lazy fetch.
     */
    StructureTypeClass _structure_type = null;
    public StructureTypeClass getStructureType() {
        if (_structure_type == null)
            _structure_type = (StructureTypeClass) repository.getMetaObject(StructureTypeClass.class);
        return _structure_type;
    }

    /**
     * The StructureField proxy is cached lazily. getMetaObject(RefObject) reaches the same proxy
     * through the inherited getMetaObject(Class) instead of through this field.
     */
    StructureFieldClass _structure_field = null;
    public StructureFieldClass getStructureField() {
        if (_structure_field == null)
            _structure_field = (StructureFieldClass) repository.getMetaObject(StructureFieldClass.class);
        return _structure_field;
    }

    /**
     * The AliasType proxy is fetched once and then reused.
     */
    AliasTypeClass _alias_type = null;
    public AliasTypeClass getAliasType() {
        if (_alias_type == null)
            _alias_type = (AliasTypeClass) repository.getMetaObject(AliasTypeClass.class);
        return _alias_type;
    }

    
    /**
     * This accepts exactly "instance_level" or "classifier_level". Any other value, including null
     * or a different case, throws a RuntimeException with no message.
     */
    public ScopeKind createScopeKind(String kval) {
        if ("instance_level".equals(kval)) {
            return javax.jmi.model.ScopeKindEnum.INSTANCE_LEVEL;
        } else if ("classifier_level".equals(kval)) {
            return javax.jmi.model.ScopeKindEnum.CLASSIFIER_LEVEL;
        }
        throw new RuntimeException();
    }

    /**
     * The Feature proxy is cached lazily. refGetClass tests "Feature" as an exact name, so a name
     * such as "StructuralFeature" never lands here.
     */
    FeatureClass _feature = null;
    public FeatureClass getFeature() {
        if (_feature == null)
            _feature = (FeatureClass) repository.getMetaObject(FeatureClass.class);
        return _feature;
    }

    /**
     * The StructuralFeature proxy is fetched once from the repository and then reused.
     */
    StructuralFeatureClass _structural_feature = null;
    public StructuralFeatureClass getStructuralFeature() {
        if (_structural_feature == null)
            _structural_feature = (StructuralFeatureClass) repository.getMetaObject(StructuralFeatureClass.class);
        return _structural_feature;
    }

    /**
     * The Attribute proxy is cached lazily; for example, refGetClass("Attribute") returns this
     * value.
     */
    AttributeClass _attribute = null;
    public AttributeClass getAttribute() {
        if (_attribute == null)
            _attribute = (AttributeClass) repository.getMetaObject(AttributeClass.class);
        return _attribute;
    }

    /**
     * The Reference proxy is cached on first use.
     */
    ReferenceClass _reference = null;
    public ReferenceClass getReference() {
        if (_reference == null)
            _reference = (ReferenceClass) repository.getMetaObject(ReferenceClass.class);
        return _reference;
    }

    /**
     * The BehavioralFeature proxy is cached on first use.
     */
    BehavioralFeatureClass _behavioral_feature = null;
    public BehavioralFeatureClass getBehavioralFeature() {
        if (_behavioral_feature == null)
            _behavioral_feature = (BehavioralFeatureClass) repository.getMetaObject(BehavioralFeatureClass.class);
        return _behavioral_feature;
    }

    /**
     * The Operation proxy is cached on first use and reused afterwards.
     */
    OperationClass _operation = null;
    public OperationClass getOperation() {
        if (_operation == null)
            _operation = (OperationClass) repository.getMetaObject(OperationClass.class);
        return _operation;
    }

    /**
     * The MofException proxy follows the same lazy fetch.
     */
    MofExceptionClass _mof_exception = null;
    public MofExceptionClass getMofException() {
        if (_mof_exception == null)
            _mof_exception = (MofExceptionClass) repository.getMetaObject(MofExceptionClass.class);
        return _mof_exception;
    }

    /**
     * The Association class proxy is cached lazily. It is distinct from the association objects,
     * such as Contains, that refGetAssociation returns.
     */
    AssociationClass _association = null;
    public AssociationClass getAssociation() {
        if (_association == null)
            _association = (AssociationClass) repository.getMetaObject(AssociationClass.class);
        return _association;
    }

    
    /**
     * This accepts "none", "shared" or "composite" exactly. Anything else throws a
     * RuntimeException with no message, which reaches callers of refCreateEnum unchanged.
     */
    public AggregationKind createAggregationKind(String kval) {
        if ("none".equals(kval)) {
            return javax.jmi.model.AggregationKindEnum.NONE;
        } else if ("shared".equals(kval)) {
            return javax.jmi.model.AggregationKindEnum.SHARED;
        } else if ("composite".equals(kval)) {
            return javax.jmi.model.AggregationKindEnum.COMPOSITE;
        }
        throw new RuntimeException();
    }

    /**
     * The AssociationEnd proxy is cached on first use.
     */
    AssociationEndClass _association_end = null;
    public AssociationEndClass getAssociationEnd() {
        if (_association_end == null)
            _association_end = (AssociationEndClass) repository.getMetaObject(AssociationEndClass.class);
        return _association_end;
    }

    /**
     * The MofPackage proxy is cached on first use and returned for the name "MofPackage".
     */
    MofPackageClass _mof_package = null;
    public MofPackageClass getMofPackage() {
        if (_mof_package == null)
            _mof_package = (MofPackageClass) repository.getMetaObject(MofPackageClass.class);
        return _mof_package;
    }

    /**
     * The Import proxy is cached on first use.
     */
    ImportClass _import = null;
    public ImportClass getImport() {
        if (_import == null)
            _import = (ImportClass) repository.getMetaObject(ImportClass.class);
        return _import;
    }

    
    /**
     * This maps the four direction literals to DirectionKindEnum constants by exact match. For
     * example, "inout_dir" yields INOUT_DIR, while "INOUT_DIR" or null throws a RuntimeException
     * with no message.
     */
    public DirectionKind createDirectionKind(String kval) {
        if ("in_dir".equals(kval)) {
            return javax.jmi.model.DirectionKindEnum.IN_DIR;
        } else if ("out_dir".equals(kval)) {
            return javax.jmi.model.DirectionKindEnum.OUT_DIR;
        } else if ("inout_dir".equals(kval)) {
            return javax.jmi.model.DirectionKindEnum.INOUT_DIR;
        } else if ("return_dir".equals(kval)) {
            return javax.jmi.model.DirectionKindEnum.RETURN_DIR;
        }
        throw new RuntimeException();
    }

    /**
     * The Parameter proxy is cached on first use.
     */
    ParameterClass _parameter = null;
    public ParameterClass getParameter() {
        if (_parameter == null)
            _parameter = (ParameterClass) repository.getMetaObject(ParameterClass.class);
        return _parameter;
    }

    /**
     * The Constraint proxy is cached on first use.
     */
    ConstraintClass _constraint = null;
    public ConstraintClass getConstraint() {
        if (_constraint == null)
            _constraint = (ConstraintClass) repository.getMetaObject(ConstraintClass.class);
        return _constraint;
    }

    /**
     * The Constant proxy is cached on first use. refGetClass tests "Constraint" before "Constant",
     * but exact matching keeps the two apart.
     */
    ConstantClass _constant = null;
    public ConstantClass getConstant() {
        if (_constant == null)
            _constant = (ConstantClass) repository.getMetaObject(ConstantClass.class);
        return _constant;
    }

    /**
     * The Tag proxy is cached on first use.
     */
    TagClass _tag = null;
    public TagClass getTag() {
        if (_tag == null)
            _tag = (TagClass) repository.getMetaObject(TagClass.class);
        return _tag;
    }

    /**
     * Association objects are cached the same way as class proxies, keyed by the association
     * interface. Both refGetAssociation overloads return these getters' results.
     */
    AttachesTo _attaches_to = null;
    public AttachesTo getAttachesTo() {
        if (_attaches_to == null)
            _attaches_to = (AttachesTo) repository.getMetaObject(AttachesTo.class);
        return _attaches_to;
    }

    /**
     * The DependsOn association object is fetched once from the repository and then reused.
     */
    DependsOn _depends_on = null;
    public DependsOn getDependsOn() {
        if (_depends_on == null)
            _depends_on = (DependsOn) repository.getMetaObject(DependsOn.class);
        return _depends_on;
    }

    /**
     * The Contains association object is cached lazily, with the same null-retry and cast
     * behaviour as the class proxies.
     */
    Contains _contains = null;
    public Contains getContains() {
        if (_contains == null)
            _contains = (Contains) repository.getMetaObject(Contains.class);
        return _contains;
    }

    /**
     * The Generalizes association object is cached on first use.
     */
    Generalizes _generalizes = null;
    public Generalizes getGeneralizes() {
        if (_generalizes == null)
            _generalizes = (Generalizes) repository.getMetaObject(Generalizes.class);
        return _generalizes;
    }

    /**
     * The Aliases association object is cached on first use.
     */
    Aliases _aliases = null;
    public Aliases getAliases() {
        if (_aliases == null)
            _aliases = (Aliases) repository.getMetaObject(Aliases.class);
        return _aliases;
    }

    /**
     * The Constrains association object is cached on first use.
     */
    Constrains _constrains = null;
    public Constrains getConstrains() {
        if (_constrains == null)
            _constrains = (Constrains) repository.getMetaObject(Constrains.class);
        return _constrains;
    }

    /**
     * The CanRaise association object is cached on first use.
     */
    CanRaise _can_raise = null;
    public CanRaise getCanRaise() {
        if (_can_raise == null)
            _can_raise = (CanRaise) repository.getMetaObject(CanRaise.class);
        return _can_raise;
    }

    /**
     * The Exposes association object is cached on first use.
     */
    Exposes _exposes = null;
    public Exposes getExposes() {
        if (_exposes == null)
            _exposes = (Exposes) repository.getMetaObject(Exposes.class);
        return _exposes;
    }

    /**
     * The RefersTo association object is cached on first use.
     */
    RefersTo _refers_to = null;
    public RefersTo getRefersTo() {
        if (_refers_to == null)
            _refers_to = (RefersTo) repository.getMetaObject(RefersTo.class);
        return _refers_to;
    }

    /**
     * The IsOfType association object is cached on first use.
     */
    IsOfType _is_of_type = null;
    public IsOfType getIsOfType() {
        if (_is_of_type == null)
            _is_of_type = (IsOfType) repository.getMetaObject(IsOfType.class);
        return _is_of_type;
    }

    
    /**
     * This resolves a metamodel object to its cached class proxy. A null argument fails fast with
     * NullPointerException. Each name is then tested as a two-part name under "Model", and the
     * first match returns the lazily cached getter result. Association names and MofContainer are
     * not listed, so they end in InvalidCallException with a null argument.
     */
    public RefClass refGetClass(RefObject refObj) {
        if (refObj == null) throw new NullPointerException();
        if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "ModelElement")) {
            return getModelElement();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "FileExtension")) {
            return getFileExtension();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Namespace")) {
            return getNamespace();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "GeneralizableElement")) {
            return getGeneralizableElement();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "TypedElement")) {
            return getTypedElement();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Classifier")) {
            return getClassifier();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "MofClass")) {
            return getMofClass();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "MofFile")) {
            return getMofFile();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "DataType")) {
            return getDataType();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "PrimitiveType")) {
            return getPrimitiveType();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "EnumerationType")) {
            return getEnumerationType();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "CollectionType")) {
            return getCollectionType();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "StructureType")) {
            return getStructureType();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "StructureField")) {
            return getStructureField();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "AliasType")) {
            return getAliasType();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Feature")) {
            return getFeature();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "StructuralFeature")) {
            return getStructuralFeature();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Attribute")) {
            return getAttribute();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Reference")) {
            return getReference();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "BehavioralFeature")) {
            return getBehavioralFeature();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Operation")) {
            return getOperation();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "MofException")) {
            return getMofException();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Association")) {
            return getAssociation();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "AssociationEnd")) {
            return getAssociationEnd();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "MofPackage")) {
            return getMofPackage();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Import")) {
            return getImport();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Parameter")) {
            return getParameter();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Constraint")) {
            return getConstraint();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Constant")) {
            return getConstant();

        } else if (MDFBaseObjectImpl.checkQualifiedName(refObj, "Model", "Tag")) {
            return getTag();

        }
        throw new InvalidCallException(null);
    }

    
    /**
     * This matches the bare class name exactly and case-sensitively; for example, "Attribute"
     * returns getAttribute(), while "attribute" or "Model::Attribute" falls through. Unmatched
     * names throw InvalidCallException, and null throws NullPointerException before any
     * comparison.
     */
    public RefClass refGetClass(String className) {
        if (className == null) throw new NullPointerException();
        if ("ModelElement".equals(className)) {
            return getModelElement();

        } else if ("FileExtension".equals(className)) {
            return getFileExtension();

        } else if ("Namespace".equals(className)) {
            return getNamespace();

        } else if ("GeneralizableElement".equals(className)) {
            return getGeneralizableElement();

        } else if ("TypedElement".equals(className)) {
            return getTypedElement();

        } else if ("Classifier".equals(className)) {
            return getClassifier();

        } else if ("MofClass".equals(className)) {
            return getMofClass();

        } else if ("MofFile".equals(className)) {
            return getMofFile();

        } else if ("DataType".equals(className)) {
            return getDataType();

        } else if ("PrimitiveType".equals(className)) {
            return getPrimitiveType();

        } else if ("EnumerationType".equals(className)) {
            return getEnumerationType();

        } else if ("CollectionType".equals(className)) {
            return getCollectionType();

        } else if ("StructureType".equals(className)) {
            return getStructureType();

        } else if ("StructureField".equals(className)) {
            return getStructureField();

        } else if ("AliasType".equals(className)) {
            return getAliasType();

        } else if ("Feature".equals(className)) {
            return getFeature();

        } else if ("StructuralFeature".equals(className)) {
            return getStructuralFeature();

        } else if ("Attribute".equals(className)) {
            return getAttribute();

        } else if ("Reference".equals(className)) {
            return getReference();

        } else if ("BehavioralFeature".equals(className)) {
            return getBehavioralFeature();

        } else if ("Operation".equals(className)) {
            return getOperation();

        } else if ("MofException".equals(className)) {
            return getMofException();

        } else if ("Association".equals(className)) {
            return getAssociation();

        } else if ("AssociationEnd".equals(className)) {
            return getAssociationEnd();

        } else if ("MofPackage".equals(className)) {
            return getMofPackage();

        } else if ("Import".equals(className)) {
            return getImport();

        } else if ("Parameter".equals(className)) {
            return getParameter();

        } else if ("Constraint".equals(className)) {
            return getConstraint();

        } else if ("Constant".equals(className)) {
            return getConstant();

        } else if ("Tag".equals(className)) {
            return getTag();

        }
        throw new InvalidCallException(null);
    }

    
    /**
     * This covers the ten associations as two-part names under "Model" and returns the cached
     * association object. Class names passed here match nothing and throw InvalidCallException.
     */
    public RefAssociation refGetAssociation(RefObject associationName) {
        if (associationName == null) throw new NullPointerException();
        if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "AttachesTo")) {
            return getAttachesTo();

        } else if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "DependsOn")) {
            return getDependsOn();

        } else if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "Contains")) {
            return getContains();

        } else if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "Generalizes")) {
            return getGeneralizes();

        } else if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "Aliases")) {
            return getAliases();

        } else if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "Constrains")) {
            return getConstrains();

        } else if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "CanRaise")) {
            return getCanRaise();

        } else if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "Exposes")) {
            return getExposes();

        } else if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "RefersTo")) {
            return getRefersTo();

        } else if (MDFBaseObjectImpl.checkQualifiedName(associationName, "Model", "IsOfType")) {
            return getIsOfType();

        }
        throw new InvalidCallException(null);
    }

    
    /**
     * This is the string form of the association lookup, using exact bare names. For example,
     * "IsOfType" returns getIsOfType(), and any other text throws InvalidCallException.
     */
    public RefAssociation refGetAssociation(String associationName) {
        if (associationName == null) throw new NullPointerException();
        if ("AttachesTo".equals(associationName)) {
            return getAttachesTo();

        } else if ("DependsOn".equals(associationName)) {
            return getDependsOn();

        } else if ("Contains".equals(associationName)) {
            return getContains();

        } else if ("Generalizes".equals(associationName)) {
            return getGeneralizes();

        } else if ("Aliases".equals(associationName)) {
            return getAliases();

        } else if ("Constrains".equals(associationName)) {
            return getConstrains();

        } else if ("CanRaise".equals(associationName)) {
            return getCanRaise();

        } else if ("Exposes".equals(associationName)) {
            return getExposes();

        } else if ("RefersTo".equals(associationName)) {
            return getRefersTo();

        } else if ("IsOfType".equals(associationName)) {
            return getIsOfType();

        }
        throw new InvalidCallException(null);
    }

    
    /**
     * After the null check, every argument is rejected with TypeMismatchException. This is
     * consistent with refGetAllPackages reporting no nested packages.
     */
    public RefPackage refGetPackage(RefObject packageName) {
        if (packageName == null) throw new NullPointerException();
        throw new TypeMismatchException(null, null, null);
    }

    
    /**
     * The string form behaves identically: null throws NullPointerException, and any other name
     * throws TypeMismatchException.
     */
    public RefPackage refGetPackage(String packageName) {
        if (packageName == null) throw new NullPointerException();
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * The package list is built lazily once and then shared by all callers.
     */
    private Collection allPackages;

    public Collection refGetAllPackages() {
        // The list is created empty and wrapped unmodifiable, so each call returns the same empty
        // collection and any attempt to add to it throws UnsupportedOperationException.
        if (allPackages == null) {
            List lst = new ArrayList();
            allPackages = Collections.unmodifiableList(lst);
        }
        return allPackages;
    }

    /**
     * The association collection is built lazily once and then returned on every later call.
     */
    private Collection allAssociations;

    public Collection refGetAllAssociations() {
        if (allAssociations == null) {
            // The ten association objects are fetched straight from the repository rather than
            // through the typed getters, so this does not fill the getter fields. The list follows
            // the same order that refGetAssociation tests, and the wrapper makes the collection
            // read-only.
            Collection col = new ArrayList();
            col.add(repository.getMetaObject(AttachesTo.class));
            col.add(repository.getMetaObject(DependsOn.class));
            col.add(repository.getMetaObject(Contains.class));
            col.add(repository.getMetaObject(Generalizes.class));
            col.add(repository.getMetaObject(Aliases.class));
            col.add(repository.getMetaObject(Constrains.class));
            col.add(repository.getMetaObject(CanRaise.class));
            col.add(repository.getMetaObject(Exposes.class));
            col.add(repository.getMetaObject(RefersTo.class));
            col.add(repository.getMetaObject(IsOfType.class));

            allAssociations = Collections.unmodifiableCollection(col);
        }
        return allAssociations;
    }


    /**
     * The class proxy collection is built lazily once and shared afterwards.
     */
    private Collection allProxies;

    public Collection refGetAllClasses() {
        if (allProxies == null) {
            // This gathers thirty class proxies, in the same order refGetClass tests them,
            // directly from the repository. MofContainer's proxy is not included. The collection
            // is wrapped unmodifiable, and later calls return the same object without asking the
            // repository again.
            Collection col = new ArrayList();
            col.add(repository.getMetaObject(ModelElementClass.class));
            col.add(repository.getMetaObject(FileExtensionClass.class));
            col.add(repository.getMetaObject(NamespaceClass.class));
            col.add(repository.getMetaObject(GeneralizableElementClass.class));
            col.add(repository.getMetaObject(TypedElementClass.class));
            col.add(repository.getMetaObject(ClassifierClass.class));
            col.add(repository.getMetaObject(MofClassClass.class));
            col.add(repository.getMetaObject(MofFileClass.class));
            col.add(repository.getMetaObject(DataTypeClass.class));
            col.add(repository.getMetaObject(PrimitiveTypeClass.class));
            col.add(repository.getMetaObject(EnumerationTypeClass.class));
            col.add(repository.getMetaObject(CollectionTypeClass.class));
            col.add(repository.getMetaObject(StructureTypeClass.class));
            col.add(repository.getMetaObject(StructureFieldClass.class));
            col.add(repository.getMetaObject(AliasTypeClass.class));
            col.add(repository.getMetaObject(FeatureClass.class));
            col.add(repository.getMetaObject(StructuralFeatureClass.class));
            col.add(repository.getMetaObject(AttributeClass.class));
            col.add(repository.getMetaObject(ReferenceClass.class));
            col.add(repository.getMetaObject(BehavioralFeatureClass.class));
            col.add(repository.getMetaObject(OperationClass.class));
            col.add(repository.getMetaObject(MofExceptionClass.class));
            col.add(repository.getMetaObject(AssociationClass.class));
            col.add(repository.getMetaObject(AssociationEndClass.class));
            col.add(repository.getMetaObject(MofPackageClass.class));
            col.add(repository.getMetaObject(ImportClass.class));
            col.add(repository.getMetaObject(ParameterClass.class));
            col.add(repository.getMetaObject(ConstraintClass.class));
            col.add(repository.getMetaObject(ConstantClass.class));
            col.add(repository.getMetaObject(TagClass.class));

            allProxies = Collections.unmodifiableCollection(col);
        }
        return allProxies;
    }


    
    /**
     * The struct is chosen by a two-part qualified name, and fieldValues is read by position as
     * Integer, Integer, Boolean, Boolean. For example, [1, 5, true, false] gives a multiplicity
     * with lower 1, upper 5, ordered and not unique. A short list throws
     * IndexOutOfBoundsException, a wrong element type throws ClassCastException, and a null
     * element throws NullPointerException.
     */
    public RefStruct refCreateStruct(RefObject structName, List fieldValues) {
        if (structName == null) throw new NullPointerException();
        if (checkQualifiedName(structName, "Model", "MultiplicityType")) {
            return createMultiplicityType(((Integer) fieldValues.get(0)).intValue(),
                    ((Integer) fieldValues.get(1)).intValue(),
                    ((Boolean) fieldValues.get(2)).booleanValue(),
                    ((Boolean) fieldValues.get(3)).booleanValue());
        }
        // Any struct name other than MultiplicityType is rejected with TypeMismatchException with
        // null details.
        throw new TypeMismatchException(null, null, null);
    }

    
    /**
     * This is the string form of the struct lookup, with the same positional reading of
     * fieldValues and the same exceptions for a short, mistyped or null-holding list.
     */
    public RefStruct refCreateStruct(String structName, List fieldValues) {
        if (structName == null) throw new NullPointerException();
        if ("MultiplicityType".equals(structName)) {
            return createMultiplicityType(((Integer) fieldValues.get(0)).intValue(),
                    ((Integer) fieldValues.get(1)).intValue(),
                    ((Boolean) fieldValues.get(2)).booleanValue(),
                    ((Boolean) fieldValues.get(3)).booleanValue());
        }
        throw new TypeMismatchException(null, null, null);
    }

    
    /**
     * Only the enum name is checked here. The literal is validated inside the create*Kind helper,
     * so a known enum with a bad literal throws a RuntimeException rather than
     * TypeMismatchException. AttributeKind names fall through to TypeMismatchException even though
     * forName knows their literals.
     */
    public RefEnum refCreateEnum(RefObject enumName, String enumLiteral) {
        if (enumName == null) throw new NullPointerException();
        if (checkQualifiedName(enumName, "Model", "VisibilityKind")) {
            return createVisibilityKind(enumLiteral);
        }
        if (checkQualifiedName(enumName, "Model", "ScopeKind")) {
            return createScopeKind(enumLiteral);
        }
        if (checkQualifiedName(enumName, "Model", "AggregationKind")) {
            return createAggregationKind(enumLiteral);
        }
        if (checkQualifiedName(enumName, "Model", "DirectionKind")) {
            return createDirectionKind(enumLiteral);
        }
        throw new TypeMismatchException(null, null, null);
    }

    
    /**
     * This works like the RefObject form but with bare names; for example,
     * refCreateEnum("DirectionKind", "out_dir") returns OUT_DIR. An unknown enum name throws
     * TypeMismatchException, while a known name with a null or unknown literal throws a
     * RuntimeException from the helper.
     */
    public RefEnum refCreateEnum(String enumName, String enumLiteral) {
        if (enumName == null) throw new NullPointerException();
        if ("VisibilityKind".equals(enumName)) {
            return createVisibilityKind(enumLiteral);
        }
        if ("ScopeKind".equals(enumName)) {
            return createScopeKind(enumLiteral);
        }
        if ("AggregationKind".equals(enumName)) {
            return createAggregationKind(enumLiteral);
        }
        if ("DirectionKind".equals(enumName)) {
            return createDirectionKind(enumLiteral);
        }
        throw new TypeMismatchException(null, null, null);
    }


    
    /**
     * Deleting this package is refused unconditionally with a RuntimeException.
     */
    public void refDelete() {
        throw new RuntimeException("NOT SUPPORTED");
    }

    /**
     * This caches the outermost package after the first lookup.
     */
    private ModelPackage mdfOutermostPackage = null;

    /**
     * The first call asks the repository for the ModelPackage meta object and casts it, and later
     * calls return the cached value. createMetaObject maps ModelPackage to this same instance.
     */
    public RefPackage refOutermostPackage() {
        if (mdfOutermostPackage == null)
            mdfOutermostPackage = (ModelPackage) repository.getMetaObject(ModelPackage.class);
        return mdfOutermostPackage;
    }

    /**
     * As the outermost package, it has no enclosing package, so null is returned.
     */
    public RefPackage refImmediatePackage() {
        return null;
    }

    /**
     * This is the same name used as the first part of every qualified-name check in this class.
     */
    public String mdfGetMofName() {
        return "Model";
    }

    /**
     * Every call throws a RuntimeException.
     */
    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }



    /**
     * The interface reported for this package is ModelPackage, matching the case for which
     * createMetaObject returns this.
     */
    public Class mdfGetInterfaceClass() {
        return ModelPackage.class;
    }

    /**
     * This always returns false for this package.
     */
    public boolean isRightsManagementActive() {
        return false;
    }

    /**
     * The scope handler is created lazily on first request and then reused.
     */
    private IMDFScopeHandler _scopeHandler = null;

    public IMDFScopeHandler getMdfScopeHandler() {
        if (_scopeHandler == null)
            _scopeHandler = new MDFClientScopeHandler(this) {
                public boolean isScopeActive() {
                    return false;
                }
            };
        return _scopeHandler;
    }

    /**
     * Every call throws a RuntimeException.
     */
    public String getNsURI() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

}
