package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.data.IBinaryModelWrapper;

import java.util.Collection;

/**
 * Interface to provide info for the revert process
 * 
 */
public interface IRevertInfo {

    /**
     * Plain holder with public, mutable fields. It has no equals or hashCode, so collections of it
     * compare by identity and do not merge equal values.
     */
    static class ObjectInfo {

        public String _pathToRoot;
        public String _name;
        public String _uuid;
        public String _xmiid;

        /**
         * Values are stored exactly as given; none is checked for null.
         */
        public ObjectInfo( final String pathToRoot, final String name, final String uuid, final String xmiid ) {
            this._pathToRoot = pathToRoot;
            this._name = name;
            this._uuid = uuid;
            this._xmiid = xmiid;
        }
    }

    /**
     * Returns the containing binary model wrapper or null otherwise
     */
    IBinaryModelWrapper getBinaryModelWrapper();

    /**
     * If {@code true} even context attributes will be overwritten, otherwise
     * only model attribute will.
     * 
     * @return
     *         if {@code true} overwrite everything - for real old history revert
     *         if {@code false} overwrite only PVM attributes
     *         - for suggested revert in case that changes of reverted CRs added
     *         other objects in other CRs
     */
    boolean isOverwriteContextAttributes();

    /**
     * Setter for {@link #isOverwriteContextAttributes()}
     * 
     * @param overwriteContextAttributes
     *            the overwriteContextAttributes to set
     */
    void setOverwriteContextAttributes( final boolean overwriteContextAttributes );

    /**
     * Returns a set of {@link ObjectInfo}s holding path to root (not included) and Name of objects within
     * the pvm that are not newest and reused.
     * The Set could be empty but not null.
     */
    Collection<ObjectInfo> getReusesInHead();

    /**
     * Returns a set of {@link ObjectInfo}s holding path to root (not included) and Name of objects contained in
     * delta that are not the current head version or name of objects contained
     * in delta that are children of reused objects
     * In suggested revert new version will be created for these objects
     * In real revert an exception will be thrown
     * The Set could be empty but not null.
     */
    Collection<ObjectInfo> getChildOrTypeReusesInHead();

    /**
     * Returns a set of {@link ObjectInfo}s holding path to root (not included) and Name of objects contained in
     * delta that are children of reused objects and not the current head version and are additionally checked out
     * In suggested revert new version will be created for these objects and their checked out versions will be discarded
     * In real revert an exception will be thrown
     * The Set could be empty but not null.
     */
    Collection<ObjectInfo> getChildOrTypeNotNewestAndCheckedOut();

    /**
     * Returns the list of reuse-then-change array XMI ID entries in case real rivert is required
     * and the binary model wrapper contains re-used artifacts
     * fires an error in all other cases
     */
    Collection<String> getTypedRelationEndXmiids();

}
