package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link Aliases} between Import (end "importer") and Namespace (end "imported"). The links are held by the
 * linked objects themselves.
 */
public class MOFAliasesImpl extends MDFAssociationImpl implements Aliases {

	public MOFAliasesImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected String mdfGetMofName() {
		return "Aliases";
	}

	public Class mdfGetInterfaceClass() {
		return Aliases.class;
	}

	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		return (javax.jmi.reflect.RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	public final boolean exists(Import importer, Namespace imported) {
		return ((MOFObjectImpl) importer).mofGetEnd("imported") == imported;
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

	private void link(Object importer, Object imported, boolean add) {
		List list = (List) ((MOFObjectImpl) imported).mofGetEnd("importer");
		if (add) {
			list.add(importer);
		} else {
			list.remove(importer);
		}
	}

	public final boolean refLinkExists(Object endOne, Object endTwo) {
		if (endOne instanceof Import && endTwo instanceof Namespace) {
			return exists((Import) endOne, (Namespace) endTwo);
		}
		return false;
	}

	public final void refAddLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Import) || !(endTwo instanceof Namespace)) {
			throw new TypeMismatchException(null, null, null);
		}
		add((Import) endOne, (Namespace) endTwo);
	}

	public final void refRemoveLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Import) || !(endTwo instanceof Namespace)) {
			throw new TypeMismatchException(null, null, null);
		}
		remove((Import) endOne, (Namespace) endTwo);
	}

	public final Collection refQuery(Object queryEnd, Object queryObject) {
		if (checkQualifiedName(queryEnd, "Model", "Aliases", "importer")) {
			return refQuery("importer", queryObject);
		}
		if (checkQualifiedName(queryEnd, "Model", "Aliases", "imported")) {
			return refQuery("imported", queryObject);
		}
		throw new InvalidCallException(null);
	}

	public final Collection refQuery(String queryEnd, Object queryObject) {
		if ("importer".equals(queryEnd)) {
			if (!(queryObject instanceof Namespace)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getImporter((Namespace) queryObject);
		}
		if ("imported".equals(queryEnd)) {
			if (!(queryObject instanceof Import)) {
				throw new TypeMismatchException(null, null, null);
			}
			return Collections.singletonList(getImported((Import) queryObject));
		}
		throw new InvalidCallException(null);
	}
}
