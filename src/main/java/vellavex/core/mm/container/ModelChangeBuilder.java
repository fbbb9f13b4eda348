/*
 * Builds relation-change records for one link removed from, or inserted into, a role of a model
 * object at a given position. Both builders fill the same fields: source, UUIDs, role names,
 * position and the intermediate flag. They differ only in which opposite, old or new, carries the
 * affected object and which is left null.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public class ModelChangeBuilder {
	
	
	public static MDFRelationChange<Object> buildRelationChangeRemoveAt(MDFObject objectWithRelationChanged, String objectRoleName,
                                                                         String linkedRoleName, MDFObject linksAffected, int indexId,
                                                                         boolean isIntermediate) {

        MDFRelationChange<Object> relationChanged = new MDFRelationChange<Object>();

        // Both the changed object and the affected object must be non-null, since getUUID is
        // called on each.
        relationChanged._source = MDFObjectImpl.getReferenceObjectForTimeSlice(objectWithRelationChanged);
		relationChanged._uuid = objectWithRelationChanged.getUUID();
				
		relationChanged._sourceRoleName = objectRoleName;
		relationChanged._oppositeRoleName = linkedRoleName;

		relationChanged._oldOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(linksAffected);
		relationChanged._oldOppositeUUID = linksAffected.getUUID();

		// A null new opposite with a non-null old opposite marks this record as a removal; the
		// insert builder below mirrors this with the old side null.
		relationChanged._newOpposite = null;
		relationChanged._newOppositeUUID = null;

        // indexId is stored unchanged as the position within the role; no range check is made
        // here.
        relationChanged._position = indexId;

        relationChanged._intermediate = isIntermediate;

        return relationChanged;
	}

	public static MDFRelationChange<Object> buildRelationChangeInsertAt(MDFObject objectWithRelationChanged, String objectRoleName,
                                                                        String linkedRoleName, MDFObject linksAffected, int indexId,
                                                                        boolean isIntermediate) {
		
		MDFRelationChange<Object> relationChanged = new MDFRelationChange<Object>();

		relationChanged._source = MDFObjectImpl.getReferenceObjectForTimeSlice(objectWithRelationChanged);
		relationChanged._uuid = objectWithRelationChanged.getUUID();
				
		relationChanged._sourceRoleName = objectRoleName;
		relationChanged._oppositeRoleName = linkedRoleName;

		relationChanged._oldOpposite = null;
		relationChanged._oldOppositeUUID = null;

		relationChanged._newOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(linksAffected);
		relationChanged._newOppositeUUID = linksAffected.getUUID();

        relationChanged._position = indexId;
        
        relationChanged._intermediate = isIntermediate;

        return relationChanged;
	}
}
