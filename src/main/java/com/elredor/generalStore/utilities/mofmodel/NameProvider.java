package com.elredor.generalStore.utilities.mofmodel;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.utilities.OSGiServiceIterable;

import java.util.Iterator;

import ru.jallezo.mdf.ext.IMDFNameProvider;

/**
 * Finds name providers registered as OSGi services under IMDFNameProvider.SERVICE_NAME.
 */
public class NameProvider {

	/**
	 * Determines a name provider for the passed artifact.
	 * @param object an artifact
	 * @return a name provider which is responsible for the passed artifact. This might be null if no adequate name provider was found. 
	 */
	public static IMDFNameProvider getNameProvider(IM2MModelElement object) {
		IMDFNameProvider retVal = null;
		OSGiServiceIterable<IMDFNameProvider> nameProviderIter = new OSGiServiceIterable<IMDFNameProvider>(IMDFNameProvider.class, IMDFNameProvider.SERVICE_NAME);
		Iterator<IMDFNameProvider> iterator = nameProviderIter.iterator();
		// The first provider that accepts the object wins, in service iteration order. If none
		// accepts it, null is returned.
		while(iterator.hasNext()) {
			IMDFNameProvider nameProvider = iterator.next();
			boolean canDetermineNameFor = nameProvider.canDetermineNameFor(object);
			if(canDetermineNameFor) {
				retVal = nameProvider;
				break;
			}
		}
		return retVal;
	}

}
