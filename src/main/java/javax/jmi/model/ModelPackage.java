package javax.jmi.model;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The outermost package of the MOF Model: it gives access to the class proxies
 * and the associations of the Model and creates its data values.
 */
public interface ModelPackage extends MDFOutermostPackage {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the class proxy of {@link ModelElement}.
     */
    public ModelElementClass getModelElement();

    /**
     * Gets the class proxy of {@link FileExtension}.
     */
    public FileExtensionClass getFileExtension();

    /**
     * Gets the class proxy of {@link Namespace}.
     */
    public NamespaceClass getNamespace();

    /**
     * Gets the class proxy of {@link GeneralizableElement}.
     */
    public GeneralizableElementClass getGeneralizableElement();

    /**
     * Gets the class proxy of {@link TypedElement}.
     */
    public TypedElementClass getTypedElement();

    /**
     * Gets the class proxy of {@link Classifier}.
     */
    public ClassifierClass getClassifier();

    /**
     * Gets the class proxy of {@link MofClass}.
     */
    public MofClassClass getMofClass();

    /**
     * Gets the class proxy of {@link MofFile}.
     */
    public MofFileClass getMofFile();

    /**
     * Gets the class proxy of {@link DataType}.
     */
    public DataTypeClass getDataType();

    /**
     * Gets the class proxy of {@link PrimitiveType}.
     */
    public PrimitiveTypeClass getPrimitiveType();

    /**
     * Gets the class proxy of {@link EnumerationType}.
     */
    public EnumerationTypeClass getEnumerationType();

    /**
     * Gets the class proxy of {@link CollectionType}.
     */
    public CollectionTypeClass getCollectionType();

    /**
     * Gets the class proxy of {@link StructureType}.
     */
    public StructureTypeClass getStructureType();

    /**
     * Gets the class proxy of {@link StructureField}.
     */
    public StructureFieldClass getStructureField();

    /**
     * Gets the class proxy of {@link AliasType}.
     */
    public AliasTypeClass getAliasType();

    /**
     * Gets the class proxy of {@link Feature}.
     */
    public FeatureClass getFeature();

    /**
     * Gets the class proxy of {@link StructuralFeature}.
     */
    public StructuralFeatureClass getStructuralFeature();

    /**
     * Gets the class proxy of {@link Attribute}.
     */
    public AttributeClass getAttribute();

    /**
     * Gets the class proxy of {@link Reference}.
     */
    public ReferenceClass getReference();

    /**
     * Gets the class proxy of {@link BehavioralFeature}.
     */
    public BehavioralFeatureClass getBehavioralFeature();

    /**
     * Gets the class proxy of {@link Operation}.
     */
    public OperationClass getOperation();

    /**
     * Gets the class proxy of {@link MofException}.
     */
    public MofExceptionClass getMofException();

    /**
     * Gets the class proxy of {@link Association}.
     */
    public AssociationClass getAssociation();

    /**
     * Gets the class proxy of {@link AssociationEnd}.
     */
    public AssociationEndClass getAssociationEnd();

    /**
     * Gets the class proxy of {@link MofPackage}.
     */
    public MofPackageClass getMofPackage();

    /**
     * Gets the class proxy of {@link Import}.
     */
    public ImportClass getImport();

    /**
     * Gets the class proxy of {@link Parameter}.
     */
    public ParameterClass getParameter();

    /**
     * Gets the class proxy of {@link Constraint}.
     */
    public ConstraintClass getConstraint();

    /**
     * Gets the class proxy of {@link Constant}.
     */
    public ConstantClass getConstant();

    /**
     * Gets the class proxy of {@link Tag}.
     */
    public TagClass getTag();

    /**
     * Gets the association {@link AttachesTo}.
     */
    public AttachesTo getAttachesTo();

    /**
     * Gets the association {@link Contains}.
     */
    public Contains getContains();

    /**
     * Gets the association {@link Generalizes}.
     */
    public Generalizes getGeneralizes();

    /**
     * Gets the association {@link IsOfType}.
     */
    public IsOfType getIsOfType();

    /**
     * Gets the association {@link RefersTo}.
     */
    public RefersTo getRefersTo();

    /**
     * Gets the association {@link Aliases}.
     */
    public Aliases getAliases();

    /**
     * Gets the association {@link Constrains}.
     */
    public Constrains getConstrains();

    /**
     * Gets the association {@link CanRaise}.
     */
    public CanRaise getCanRaise();

    /**
     * Gets the association {@link DependsOn}.
     */
    public DependsOn getDependsOn();

    /**
     * Gets the association {@link Exposes}.
     */
    public Exposes getExposes();

    /**
     * Creates a multiplicity.
     */
    public MultiplicityType createMultiplicityType(int lower, int upper, boolean isOrdered, boolean isUnique);

}
