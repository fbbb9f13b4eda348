/*
 * Prunes the clone environment's open-association map in place, dropping each relation name whose
 * relation info is not multiple on the source side, so only those association ends stay open.
 */
package com.elredor.generalStore.utilities.mofmodel;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Default filter implementation which keeps only those open association ends that are multiple on the source side.
 */
public class MultipleAssociationsEndFilter implements IAssociationFilter {

	@Override
	public void filterAssociationsEnd(MDFOutermostPackage outermostPackage, CloneEnvironment cloneEnvironment) {

		// Entries are edited in place; a key is kept even when all its relation names are removed,
		// leaving an empty set.
		Set<Map.Entry<MDFObject, Set<String>>> entrySet = cloneEnvironment._openAssociationMap.entrySet();
		for (Map.Entry<MDFObject, Set<String>> next : entrySet) {
			MDFObject mdfObject = next.getKey();
			Set<String> relationNames = next.getValue();
			Iterator<String> iterRelationNames = relationNames.iterator();
			while(iterRelationNames.hasNext()) {
				String nextRelationName = iterRelationNames.next();
				MDFRelationInfo mdfRelationInfo = mdfObject.mdfGetClass().mdfGetRelationInfo(nextRelationName);
				boolean isToSourceMultiple = mdfRelationInfo.isToSourceMultiple();
				if(!isToSourceMultiple) {
					// Removing through the iterator avoids the ConcurrentModificationException
					// that removing from the set directly during iteration would raise.
					iterRelationNames.remove();
				}
			}
		}
	}

}
