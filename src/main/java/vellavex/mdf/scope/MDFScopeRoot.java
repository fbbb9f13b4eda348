package vellavex.mdf.scope;

import vellavex.obfuscate.annotation.Keep;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Describing MDFScopeRoots, i.e. those MDFObjects that are the root of a scope.
 */
@Keep
public class MDFScopeRoot implements Serializable {

    /**
     * StandardID
     */
    private static final long serialVersionUID = 3483000679067259173L;

    /**
     * These fields are the serialized form under the fixed serialVersionUID, so renaming or
     * retyping them breaks reading instances stored earlier.
     */
    private String _uuid;
    private boolean _temporary;
    private String _xmiid;

    public void setUuid(String uuid) {
        _uuid = uuid;
    }

    public void setXmiid(String xmiid) {
        _xmiid = xmiid;
    }

    /** Creates a MDFScopeRoot with given UUID and XMIID
     * 
     * @param uuid UUID
     * @param xmiid XMIID
     * @param isTemporary Whether scope root should be added temporary
     */
    public MDFScopeRoot(String uuid, String xmiid, boolean isTemporary) {
        _temporary = isTemporary;
        // The XMIID is required, but the UUID may be null.
        if (xmiid == null) {
            throw new IllegalArgumentException("xmiid must not be null");
        }
        _uuid = uuid;
        _xmiid = xmiid;
    }

    public MDFScopeRoot(String uuid, String xmiid) {
        this(uuid, xmiid, false);
    }

    public boolean isTemporary() {
        return _temporary;
    }

    /**
     * Liefert die UUID des MDFScopeRoots
     * 
     * @return the UUID
     */
    public String getUuid() {
        return _uuid;
    }

    /**
     * Liefert die Xmiid des MDFScopeRoots
     * 
     * @return The XMI-ID
     */
    public String getXmiid() {
        return _xmiid;
    }

    /**
     * @param mdfScopeRootSet
     *            Set with MDFScopeRoot
     * @return Set of XMIIDs of MDFScopeRoot
     */
    public static Set<String> getXmiids(Set<MDFScopeRoot> mdfScopeRootSet) {
        // Collecting into a set merges duplicates, so the result can hold fewer entries than there
        // are roots.
        return mdfScopeRootSet.stream().map(mdfScopeRoot -> mdfScopeRoot.getXmiid()).collect(Collectors.toSet());
    }

    /**
     * @param mdfScopeRootSet
     *            Set with MDFScopeRoot
     * @return Set of UUIDs of MDFScopeRoot
     */
    public static Set<String> getUuids(Set<MDFScopeRoot> mdfScopeRootSet) {
        return mdfScopeRootSet.stream().map(mdfScopeRoot -> mdfScopeRoot.getUuid()).collect(Collectors.toSet());
    }

    /**
     * Creates MDFScopeRoot
     * 
     * @param mdfObject
     *            MDFObject
     * @param isTemporary
     *            Whether mdf scope root should be added temporary
     * @return Instance of MDFScopeRoot
     */
    public static MDFScopeRoot create(MDFObject mdfObject, boolean isTemporary) {
        return new MDFScopeRoot(mdfObject.getUUID(), mdfObject.getXMIID(), isTemporary);
    }

    /**
     * Creates MDFScopeRoot
     * 
     * @param mdfObjectSet
     *            Set of MDFObjects
     * @param isTemporary
     *            Whether mdf scope roots should be added temporary
     * @return Set with MDFScopeRoot
     */
    public static Set<MDFScopeRoot> create(Collection<? extends MDFObject> mdfObjectSet, boolean isTemporary) {
        // One object with a null XMIID throws and stops the whole set from being built.
        return mdfObjectSet.stream().map(obj -> new MDFScopeRoot(obj.getUUID(), obj.getXMIID(), isTemporary)).collect(Collectors.toSet());
    }

    /** Creates a collection of MDFScopeRoots from array of MDFObjects
     * 
     * @param mdfObjects MDF objects
     * @return MDFScope roots
     */
    public static Set<MDFScopeRoot> create(MDFObject... mdfObjects) {
        // Roots built here are never temporary, and an empty argument list gives an empty set.
        HashSet<MDFScopeRoot> mdfScopeRoot = new HashSet<>();

        for (MDFObject mdfObject : mdfObjects) {
            mdfScopeRoot.add(new MDFScopeRoot(mdfObject.getUUID(), mdfObject.getXMIID()));
        }
        return mdfScopeRoot;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MDFScopeRoot)) {
            return false;
        }
        MDFScopeRoot other = (MDFScopeRoot) obj;
        return Objects.equals(_uuid, other._uuid) && Objects.equals(_xmiid, other._xmiid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_uuid, _xmiid);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String toString() {
        // The temporary flag is not part of this text.
        StringBuilder b = new StringBuilder();
        b.append("[_uuid=");
        b.append(_uuid);
        b.append(", _xmiid=");
        b.append(_xmiid);
        b.append("]");
        return b.toString();
    }
}
