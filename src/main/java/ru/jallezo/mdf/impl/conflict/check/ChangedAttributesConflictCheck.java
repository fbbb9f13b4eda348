/*
 * Detects attributes changed both by the incoming update and by local edits. build reduces the
 * local attribute change lists to a map: for each xmiid, each changed attribute's value before
 * local editing. The check compares every incoming attribute value of a locally changed object
 * against that stored old value and reports the object's xmiid when they differ.
 */
package ru.jallezo.mdf.impl.conflict.check;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;

public class ChangedAttributesConflictCheck implements IUpdateConflictCheck{

	/**
	 * Xmiid to attribute name to the attribute's value before any local change. A null old value
	 * is stored as a null entry, which containsKey still finds.
	 */
	private Map<String, Map<String, Object>> _locallyChangedAttributes = new HashMap<String, Map<String, Object>>();
	
	private ChangedAttributesConflictCheck(
			Map<String, Map<String, Object>> changedAttributes) {
		_locallyChangedAttributes = changedAttributes;
	}




	@Override
	public void executeConflictCheck(UpdateDifference difference, UpdateConflictResult conflictResult) {
		handleChangedAttributes(difference, conflictResult);
		
	}
	private void handleChangedAttributes(UpdateDifference difference,
			UpdateConflictResult result) {
		
		Set<Entry<String,Map<String,Object>>> changedObjectsXmiToAttribute = difference.getChangedObjectsXmiToAttribute().entrySet();
		for(Entry<String, Map<String, Object>> entry : changedObjectsXmiToAttribute)
		{
			Map<String, Object> locallyChangedAttributes = _locallyChangedAttributes.get(entry.getKey());
			// Objects with no local attribute changes are skipped, so edits made only remotely
			// never conflict here.
			if(locallyChangedAttributes == null) continue;
			Map<String, Object> attributesToValue =  entry.getValue();
			for(Entry<String, Object> attributeNameToValue : attributesToValue.entrySet())
			{
				if(locallyChangedAttributes.containsKey(attributeNameToValue.getKey()))
				{
					Object oldValue = locallyChangedAttributes.get(attributeNameToValue.getKey());
					if(oldValue != null)
					{
						// Rich text is compared with its own equals, while other old values are
						// compared as text. Because String.equals is used, a non-String incoming
						// value never matches a non-null old value and always reports a conflict.
						if(oldValue instanceof MDFRichText)
						{
							if(!oldValue.equals(attributeNameToValue.getValue()))
							{
								result.addConflictAttributeChanged(entry.getKey());
							}
						}
						else
						{
							if(!oldValue.toString().equals(attributeNameToValue.getValue()))
							{
								result.addConflictAttributeChanged(entry.getKey());
							}
						}
					}
					else
					{
						// an empty string counts the same as an unset (null) value
						if(attributeNameToValue.getValue() instanceof String)
						{
							if(!((String)(attributeNameToValue.getValue())).isEmpty())
							{
								result.addConflictAttributeChanged(entry.getKey());
							}
						}
						else if(attributeNameToValue.getValue() != null)
						{
							result.addConflictAttributeChanged(entry.getKey());
						}
					}
				}
			}
		}
		
	}



	public static ChangedAttributesConflictCheck build(
			Map<MDFObjectWrapper, List<IAttributeValue>> changeAttributes) {
		Map<String, Map<String, Object>> changedAttributes = new HashMap<String, Map<String,Object>>();
		 Set<Entry<MDFObjectWrapper, List<IAttributeValue>>> changedAttributesEntrySet = changeAttributes.entrySet();
		 for(Entry<MDFObjectWrapper, List<IAttributeValue>> entry : changedAttributesEntrySet)
		 {
			 // Wrappers with the same xmiid share one inner map, so their changes merge.
			 Map<String, Object> map = changedAttributes.get(entry.getKey().getXmiid());
			 if(map == null)
			 {
				 map = new HashMap<String, Object>();
				 changedAttributes.put(entry.getKey().getXmiid(), map);
			 }
			 
			 List<IAttributeValue> attributeChanges = entry.getValue();
			 // walk backwards so the earliest old value of an attribute is the one kept
			 for (ListIterator<IAttributeValue> listIterator = attributeChanges.listIterator(attributeChanges.size()); listIterator.hasPrevious();) {
				IAttributeValue value = listIterator.previous();
				map.put(value.getAttributeName(), value.getAttributeOldValue());
			}
		 }
		 return new ChangedAttributesConflictCheck(changedAttributes);
	}
}
