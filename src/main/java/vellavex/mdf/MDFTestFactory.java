/*
 * Creates test model elements in a given outermost package and gives each a newly composed UUID
 * and an XMI ID. Roots also get a context UUID. Unless branch and revision IDs are ignored, roots
 * also get revision "0" and, outside the two-tier setup read from a system property, a branch
 * UUID. setPersistentRoot adds branch and revision to an existing root later.
 */
package vellavex.mdf;

import vellavex.mdf.util.UUIDFactory;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import javax.jmi.model.Reference;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Factory to create model elements and {@link MDFOutermostPackage}-s.
 *
 */
public class MDFTestFactory implements IMDFTestModelFactory {

    private boolean _createObjectsAsPersistent;
    /**
     * When true, roots get neither a branch UUID nor a revision, though the context UUID is still
     * set.
     */
    private boolean _ignoreBranchRevisionIDs = false;

    public MDFTestFactory() {
        _createObjectsAsPersistent = false;
    }

    /**
     * This constructor sets the flag whether created objects get a persistent XMI ID.
     *
     * @param createObjectsAsPersistent
     */
    public MDFTestFactory(final boolean createObjectsAsPersistent) {
        _createObjectsAsPersistent = createObjectsAsPersistent;
    }

    @Override
    public void setIgnoreBranchRevisionIDs(final boolean ignoreBranchRevisionIDs) {
        _ignoreBranchRevisionIDs = ignoreBranchRevisionIDs;
    }

    @Override
    public <T extends MDFObject> T createModelElement(final MDFOutermostPackage outermostPackage, final Class<T> mdfInterfaceClass) {
        final MDFObject mdfObject = outermostPackage.create(mdfInterfaceClass);

        final boolean isRoot = mdfObject.mdfIsMDFContainerRoot();
        final ComposedUUID uuid = new ComposedUUID();
        uuid.setObjectUUID(UUIDFactory.createUUID());
        uuid.setRoot(isRoot);
        if (isRoot) {
            uuid.setContextUUID(UUIDFactory.createUUID());
            if (!_ignoreBranchRevisionIDs) {
                // no branch UUID in the two-tier configuration
                if (is2TierConfiguration() == false) {
                    // The branch UUID reuses the object UUID and is registered in the package
                    // under the name "-".
                    uuid.setBranchUUID(uuid.getObjectUUID());
                    outermostPackage.addBranchUuid2Name(uuid.getBranchUUID(), "-");
                }
                uuid.setRevision("0");
            }
        }

        mdfObject.setUUID(uuid.toString());

        // An XMI ID already set by create is kept; only a missing one is generated.
        if (mdfObject.getXMIID() == null) {
            mdfObject.setXMIID(outermostPackage.generateXmiId());
        }

        // Drops the first character of the XMI ID and appends "0", so "a7" becomes "70"; this
        // needs a non-empty ID and an MDFObjectImpl instance.
        if (_createObjectsAsPersistent) {
            ((MDFObjectImpl) mdfObject).mdfInternalSetXmiId(mdfObject.getXMIID().substring(1) + "0");
        }

        return mdfInterfaceClass.cast(mdfObject);
    }

    @Override
    public <T extends MDFObject> T createAndAddChildToParent(final MDFObject parent, final Class<T> clazz) {
        final T mdfObject = createModelElement(parent.mdfGetOutermostPackage(), clazz);
        // The reference is found from the child and parent pair, so the child must exist first; it
        // is then added under that reference's name.
        final Reference parentChildReference = MDFObjectUtil.getParentChildReference(mdfObject, parent);
        final String immediateCompositeAttribute = parentChildReference.getName();
        parent.refAddToReference(immediateCompositeAttribute, mdfObject);
        return mdfObject;
    }

    @Override
    public void setPersistentRoot(final MDFOutermostPackage outermostPackage) {
        // Uses the first root the package returns, so at least one root must exist; branch and
        // revision are set regardless of the two-tier setup or the ignore flag.
        final MDFObjectImpl root = (MDFObjectImpl) outermostPackage.getRoots().iterator().next();
        final ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(root.getUUID());
        uuid.setRevision("0");
        uuid.setBranchUUID(uuid.getObjectUUID());
        root.mdfInternalSetUUID(uuid.toString());
        outermostPackage.addBranchUuid2Name(uuid.getBranchUUID(), "-");
    }

    @Override
    public MDFOutermostPackage createOutermostPackage() {
        return null;
    }

    public static boolean is2TierConfiguration() {
        // the system property "testConfiguration" is "TWOTIER" when tests run in the two-tier setup
        final String config = System.getProperty("testConfiguration");
        // Only the exact, case-sensitive value "TWOTIER" gives true; a missing, empty or other
        // value gives false.
        if (config == null || config.isEmpty()) {
            return false;
        }
        else if ("TWOTIER".equals(config))
            return true;
        else
            return false;
    }

}
