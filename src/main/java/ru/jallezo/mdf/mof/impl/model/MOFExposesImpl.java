package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link Exposes} between Reference (end "referrer") and AssociationEnd (end "exposedEnd"). It is derived:
 * no linked object holds its links.
 */
public class MOFExposesImpl extends MOFAssociationProxyImpl implements Exposes {

	public MOFExposesImpl(MDFOutermostPackageImpl r) {
		super(r, "referrer", Reference.class, "exposedEnd", AssociationEnd.class);
	}

	protected String mdfGetMofName() {
		return "Exposes";
	}

	public Class mdfGetInterfaceClass() {
		return Exposes.class;
	}
}
