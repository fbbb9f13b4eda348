/*
 * Typed JMI access to the Aliases association, where each method casts its arguments and hands
 * them to linkExists, link or the role values of MOFAssociationProxyImpl. Because getImported
 * reads back one Namespace rather than a list, link falls through to the importer list held on the
 * Namespace.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link Aliases} between Import (end "importer") and Namespace (end "imported"). The links are held by the
 * linked objects themselves.
 */
public class MOFAliasesImpl extends MOFAssociationProxyImpl implements Aliases {

	public MOFAliasesImpl(MDFOutermostPackageImpl r) {
		super(r, "importer", Import.class, "imported", Namespace.class);
	}

	/**
	 * Passed to checkQualifiedName together with Model and an end name when refQuery is given an
	 * end object rather than a name.
	 */
	protected String mdfGetMofName() {
		return "Aliases";
	}

	public Class mdfGetInterfaceClass() {
		return Aliases.class;
	}

	public final boolean exists(Import importer, Namespace imported) {
		return linkExists(importer, imported);
	}

	public final Collection getImporter(Namespace imported) {
		return (List) ((MOFObjectImpl) imported).mofGetEnd("importer");
	}

	public final Namespace getImported(Import importer) {
		return (Namespace) ((MOFObjectImpl) importer).mofGetEnd("imported");
	}

	public final void add(Import importer, Namespace imported) {
		link(importer, imported, true);
	}

	public final void remove(Import importer, Namespace imported) {
		link(importer, imported, false);
	}
}
