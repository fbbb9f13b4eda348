package vellavex.mdf.bridge;

import vellavex.utilities.Pair;

import java.util.Collection;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Storage of information that depends on the metamodel of a bridge, e.g. cached association ends of
 * meta classes.
 */
public interface IMDFMetaModelInfo {

	/**
	 * @return the pairs of (own, opposite) association ends of the meta class, null if none are stored
	 */
	public Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(MofClass mofClass);

	/**
	 * @return the fully qualified name of the relation opposite to the relation of the object
	 */
	public String getOppositeRelationName(MDFObject mdfObject, String relationName);
}
