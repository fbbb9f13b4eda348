package vellavex.mdf.mdfdeltamodel;

/**
 * Information (read out of binary model) about objects contained in binary model delta
 * 
 * 
 */
public final class DeltaObjectInfo {

    /**
     * Identity values and the changed flag are fixed at creation. The reference and add flags and
     * the parent are set later, during analysis.
     */
    private final String _xmiid;
    private final String _uuid;
    private final String _name;
    private final String _className;
    private final boolean _changedObject;
    private boolean _hasReferenceToModel;
    private boolean _addInsteadOfChanged;
    /**
     * Stays null when no composite parent was found among the delta objects.
     */
    private DeltaObjectInfo _parent;


    /**
     * @return XMIID of object from delta
     */
    public String getXmiid() {
        return _xmiid;
    }

    /**
     * @return UUID of object from delta
     */
    public String getUuid() {
        return _uuid;
    }

    /**
     * @return Name of object from delta
     */
    public String getName() {
        return _name;
    }

    /**
     * @return ClassName of object from delta
     */
    public String getClassName() {
        return _className;
    }

    /**
     * @return whether object is connected to the main model
     */
    public boolean hasRefenceToModel() {
        // The getter and setter share one name and differ only by their parameter.
        return _hasReferenceToModel;
    }

    /**
     * @param value whether object is connected to the main model
     */
    public void hasRefenceToModel( boolean value ) {
        this._hasReferenceToModel = value;
    }


    /**
     * @return whether the object is to be added to the model instead of
     *         changing an existing one
     */
    public boolean getAddInsteadOfChange() {
        // The field and setter say "Changed" but the getter says "Change"; all three refer to the
        // same flag.
        return _addInsteadOfChanged;
    }

    /**
     * @param addInsteadOfChanged whether the object is to be added to the model
     * instead of changing an existing one
     */
    public void setAddInsteadOfChanged( boolean addInsteadOfChanged ) {
        this._addInsteadOfChanged = addInsteadOfChanged;
    }

    /**
     * Whether object is in delta-section of binary model
     * 
     * @return whether or not object is changed
     */
    public boolean isChangedObject() {
        return _changedObject;
    }

    /**
     * Both analysis flags start false, so a new object counts as unconnected and not forced to be
     * added.
     */
    private DeltaObjectInfo( String xmiid, String uuid, String name, String className, boolean changedObject ) {
        this._xmiid = xmiid;
        this._uuid = uuid;
        this._name = name;
        this._className = className;
        this._hasReferenceToModel = false;
        this._addInsteadOfChanged = false;
        this._changedObject = changedObject;
    }

    /**
     * @param changedObject whether object is in delta section
     * @return new DeltaObjectInfo instance
     */
    public static DeltaObjectInfo createInstance( String xmiid, String uuid, String name, String className, boolean changedObject ) {
        // Stores the given values without any checks.
        return new DeltaObjectInfo( xmiid, uuid, name, className, changedObject );
    }

    /**
     * @return parent of object contained in delta
     * e.g. a PV is parent of operations,
     * the IVendor is not a parent of a PV as PV is not part of the ivendor
     */
    public DeltaObjectInfo getParent() {
        return _parent;
    }

    /**
     * sets parent of object contained in delta
     * e.g. a PV is parent of operations
     */
    public void setParent( DeltaObjectInfo parent ) {
        this._parent = parent;
    }
}
