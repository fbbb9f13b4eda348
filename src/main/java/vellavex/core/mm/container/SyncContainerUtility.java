/*
 * Memoizes UUID parsing, per-metaclass association and attribute lookups, and role-name interning
 * in static maps shared by all callers. Each getter checks its map, computes the value on a miss
 * and stores it. cleanCacheMaps drops every cached entry by replacing all four maps.
 */
package vellavex.core.mm.container;

import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;

import ru.jallezo.mdf.ext.MDFObject;

public class SyncContainerUtility {

	private static Map<String, ComposedUUID> _uuid2parsedUUID = new HashMap<String, ComposedUUID>();
	private static Map<String, Collection<Pair<AssociationEnd, AssociationEnd>>> _metaClass2AssociationEndsPairs = new HashMap<String, Collection<Pair<AssociationEnd, AssociationEnd>>>();
	private static Map<String, Collection<Attribute>> _metaClass2Attributes = new HashMap<String, Collection<Attribute>>();
	private static Map<String, String> _pooledNames = new HashMap<String, String>();

	
	public static void cleanCacheMaps(){
		
		_pooledNames = new HashMap<String, String>();
		_uuid2parsedUUID = new HashMap<String, ComposedUUID>();
		_metaClass2Attributes = new HashMap<String, Collection<Attribute>>();
	    _metaClass2AssociationEndsPairs = new HashMap<String, Collection<Pair<AssociationEnd, AssociationEnd>>>();
	}
	
	
	public static ComposedUUID parseUUID(MDFObject mdfObject) {
	
		ComposedUUID parsedUUID = _uuid2parsedUUID.get(mdfObject.getUUID());
		// A null parse result is stored but still reads as a miss, so it is recomputed on each
		// call.
		if (parsedUUID == null){
			parsedUUID = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
			_uuid2parsedUUID.put(mdfObject.getUUID(), parsedUUID);
		}
		
		return parsedUUID;
	}
	
	public static Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEndsPairs(MDFObject mdfObject) {
	
		// Keyed by qualified type name, so all objects of one metaclass share one collection,
		// which is computed from the first object seen for that type.
		Collection<Pair<AssociationEnd, AssociationEnd>> associations = _metaClass2AssociationEndsPairs.get(mdfObject.mdfGetQualifiedType());
		if (associations == null){
			associations = MDFObjectUtil.getAssociationEnds(mdfObject);
			_metaClass2AssociationEndsPairs.put(mdfObject.mdfGetQualifiedType(), associations);
		}
		
		return associations;
	}
	
	public static Collection<Attribute> getAllAttributes(MDFObject mdfObject){
	
		Collection<Attribute> attributes = _metaClass2Attributes.get(mdfObject.mdfGetQualifiedType());
		if (attributes == null){
			attributes = MDFObjectUtil.getAllAttributeMetaObjects(mdfObject);
			_metaClass2Attributes.put(mdfObject.mdfGetQualifiedType(), attributes);
		}
		
		return attributes;
	}
	
	public static String getRoleName(String name) {

		String roleName = _pooledNames.get(name);
		// The interned string is stored as both key and value, so later calls with an equal name
		// return the same instance. For example, two distinct "owner" strings both yield one
		// shared object.
		if(roleName == null) {
	        roleName = name.intern();
	        _pooledNames.put(roleName,roleName);
		}
		
		return roleName;
	}
}
