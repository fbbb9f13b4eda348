package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link DependsOn} between ModelElement (end "dependent") and ModelElement (end "provider"). It is derived:
 * no linked object holds its links.
 */
public class MOFDependsOnImpl extends MOFAssociationProxyImpl implements DependsOn {

	public MOFDependsOnImpl(MDFOutermostPackageImpl r) {
		super(r, "dependent", ModelElement.class, "provider", ModelElement.class);
	}

	protected String mdfGetMofName() {
		return "DependsOn";
	}

	public Class mdfGetInterfaceClass() {
		return DependsOn.class;
	}
}
