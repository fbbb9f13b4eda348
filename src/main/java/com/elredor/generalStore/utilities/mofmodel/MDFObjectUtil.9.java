package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IModelBridge;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Static helpers that work on MDF objects, their containers and reuse UUIDs,
 * and that update object attributes from string values.
 */
@Keep
@SuppressWarnings({"UnusedDeclaration","rawtypes","unchecked"})
public class MDFObjectUtil {

    @SuppressWarnings("serial")
    private static final Set<Class<?>> BOXING_TYPES = new HashSet<>(Arrays.asList(
          new Class<?>[] {Byte.class,Short.class,Integer.class,Long.class,
                          Float.class,Double.class,Boolean.class,Character.class,Void.class}));

	// Collects the contained objects of every instance of the reusable container for the previous
	// revision. The result is empty when the revision is null, relative or zero, or when no such
	// container exists.
	public static Set<MDFObject> getGetAllPredecessorReuses(MDFOutermostPackage outermost,ComposedUUID uuid) {
		Set<MDFObject> result= new HashSet<MDFObject>();
		// Only an absolute revision above zero has a predecessor. The given uuid is changed in
		// place: revision 3 becomes revision 2 before the version ID is read for the lookup.
		if (!uuid.isRevisionNullOrRelativeRevision()&&!uuid.isRelativeRevision()&&uuid.getRevisionAsNumber()>0) {
			uuid.setRevision(String.valueOf(uuid.getRevisionAsNumber()-1));
			String versionID =uuid.getVersionID();
			MContainerType<?> rootContainerByUUID =  outermost.getReusableContainerByUUID(versionID);
			if (rootContainerByUUID!=null) {
				Collection<?> mdfGetInstances = rootContainerByUUID.mdfGetInstances();
				for (Object object : mdfGetInstances) {
					MContainerInstance<?> instance = (MContainerInstance<?>)object;
					result.addAll(instance.mdfGetContained());
				}
				return result;
			}
		}
		return result;
	}

    // Maps each parent container to the reuses of the object found under it. An entry for the
    // object's own parent container is always added last.
    public static <T_Result extends MDFObject> Map<MContainer<?>,Set<T_Result>> getReusesOfObjectContextSensitive(T_Result mdfObject) {
        HashMap<MContainer<?>, Set<T_Result>> result = new HashMap<MContainer<?>,Set<T_Result>>();
        if(isReUsed(mdfObject)) {
	    	ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
            // check all container instances for contained element with the same type uuid
            MContainer<?> container = mdfObject.mdfGetMDFContainer();
            Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
            for (Object object : instances) {
                // The object's own container instance is skipped so the object is not found as its
                // own reuse.
                if(object instanceof MContainerInstance && !container.equals(object)) {
                    MContainerInstance<?> instance = (MContainerInstance<?>) object;
                    MDFObject element = instance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
                    if(element!=null && isInSameContext(mdfObject,element)) {
                        MContainer<?> parentContainer = element.mdfGetMDFContainer().mdfGetParentContainer();
                        if(!result.containsKey(parentContainer)) {
                            result.put(parentContainer,new HashSet<T_Result>());
                        }
						((Set) result.get(parentContainer)).add((MDFObject) mdfObject.mdfGetInterfaceClass().cast(element));
                    }
                }
            }
        }
        // This overwrites any set found for the same parent, so the object's own parent always
        // maps to an immutable set holding only the object.
        result.put(mdfObject.mdfGetMDFContainer().mdfGetParentContainer(), Collections.singleton(mdfObject));
        return result;
    }

    public static Collection<MDFObject> getReusesByUUID(String uuid,MDFOutermostPackage outermost) {
		Collection<MDFObject> result = new HashSet<MDFObject>();
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
		String versionID = composedUUID.getVersionID();
		MContainerType<?> rootContainerByUUID = outermost.getReusableContainerByUUID(versionID);
		if (rootContainerByUUID!=null) {
			for (MContainerInstance<?> instance : rootContainerByUUID.mdfGetInstances()) {
				int lrs = instance.mdfGetLocalReuseSequence();
				String contextUuid = instance.getUUID();
				// The composed UUID is reused across iterations, and both fields are overwritten
				// for each instance. Only root objects carry the instance's local reuse sequence;
				// all others get -1.
				composedUUID.setLocalReuseSequence(composedUUID.isRoot()?lrs:-1);
				composedUUID.setContextUUID(contextUuid);
				MDFObject reuse = outermost.getElementByUUID(composedUUID.toString());
				if (reuse!=null) {
					result.add(reuse);
				}
			}
			return result;
		}
		return result;
	}

	// Returns the objects in all instances of the given container type that share the version ID
	// of uuid. The object whose UUID equals uuid exactly is left out.
	public static Collection<MDFObject> getReUsesByUuid(String uuid,String containerUuid,MDFOutermostPackage outermost) {
		Collection<MDFObject> result = new HashSet<MDFObject>();
		String extractVersionID = ComposedUUIDParser.extractVersionID(uuid);

		MContainerType<?> containerType = outermost.getReusableContainerByUUID(containerUuid);
		if (containerType==null) {
			return result;
		}
		for (MContainerInstance<?> instance : containerType.mdfGetInstances()) {
			Collection<MDFObject> mdfGetContained = instance.mdfGetContained();
			for (MDFObject mdfObject : mdfGetContained) {
				if (extractVersionID.equals(ComposedUUIDParser.extractVersionID(mdfObject.getUUID()))
					&&!uuid.equals(mdfObject.getUUID())) {
					result.add(mdfObject);
				}
			}
		}
		return result;
	}

	/**
	 * @param mdfObject the object which reuses has to be changed
	 * @param attribute the reused attribute which value should be synchronized
	 */
	public static void changeAttributeForAllReusesOfObjects(MDFObject mdfObject, String attribute) {
		// Reads the object's current value and passes false for the object itself, so the value is
		// copied to the other reuses.
		changeAttributeForAllReusesOfObjects(mdfObject, attribute, mdfObject.mdfGetValue(attribute), false);
	}

	/**
	 * @param mdfObject the object which reuses has to be changed
	 * @param attribute the reused attribute which value should be changed
	 * @param value the new value to set for all reuses of {@link MDFObject mdfObject}, including {@link MDFObject mdfObject} itself
	 */
	public static void changeAttributeForAllReusesOfObjects(MDFObject mdfObject, String attribute, Object value) {
		changeAttributeForAllReusesOfObjects(mdfObject, attribute, value, true);
	}

	/**
	 * @param mdfObject the object which reuses has to be changed
	 * @param attribute the reused attribute which value should be changed
	 * @param value the new value to set
	 * @param changeObjectForHimself indicates if the mdfObject itself should be changed
	 */
	public static void changeAttributeForAllReusesOfObjects(MDFObject mdfObject, String attribute, Object value, boolean changeObjectForHimself) {
		Set<MDFObject> reUsesOfObject = getReUsesOfObject(mdfObject,changeObjectForHimself);
		for (MDFObject reuse : reUsesOfObject) {
			reuse.mdfSetValue(attribute, value);
		}
	}

    @Deprecated
	public static boolean isCheckedOut(ICheckoutable object) {
        return object.isCheckedout();
	}

    @Deprecated
	public static boolean isCheckedIn(ICheckoutable object) {
		return !isCheckedOut(object);
	}

	public static boolean isNewObject(RefObject object) {
		return isNewObject(object.getXMIID());
	}

	// A XMI ID that starts with a letter marks a new object. An empty ID makes charAt throw
	// StringIndexOutOfBoundsException.
	public static boolean isNewObject(String xmiId) {
		return Character.isLetter(xmiId.charAt(0));
	}

	// Returns true only when some user holds a lock and that user is not the current one. A null
	// element gives false.
	public static boolean isLockedByOtherUser(RefObject elementToDelete) {
		if (elementToDelete!=null&&
			elementToDelete.refIsLockedByAnyUser()) {
			return !(elementToDelete.refIsLockedByCurrentUser());
		}
		return false;
	}

	public static boolean isInSameContext(MDFObject firstObject,MDFObject secondObject) {
		return isInSameContext(firstObject,secondObject,false);
	}

	// Returns false when the local reuse sequences differ, when both objects share one parent
	// container, or when a container, parent or parent type is missing. Returns true only for two
	// different parents of the same container type.
	public static boolean isInSameContext(MDFObject firstObject,MDFObject secondObject,boolean considerContextOfVersionObjectRoot) {
		//non-root parts of a reusable structure are checked directly,
		//root parts (or all parts, depending on the parameter) are checked via their parent containers
		if(!considerContextOfVersionObjectRoot&&!firstObject.mdfIsMDFContainerRoot()&&!secondObject.mdfIsMDFContainerRoot()) {
			return isReuse(firstObject, secondObject);
		}

        MContainer<?> firstObjectContainer = firstObject.mdfGetMDFContainer();
		if(firstObjectContainer!=null) {
			MContainer<?> firstObjectParent = firstObjectContainer.mdfGetParentContainer();
			if(firstObjectParent!=null) {
				MContainer<?> secondObjectContainer = secondObject.mdfGetMDFContainer();
				if(secondObjectContainer!=null) {
					if(secondObjectContainer.mdfGetLocalReuseSequence()!=firstObjectContainer.mdfGetLocalReuseSequence()) {
						//different local reuse sequence
					   return false;
					}
					MContainer<?> secondObjectParent = secondObjectContainer.mdfGetParentContainer();
					if(firstObjectParent.equals(secondObjectParent)) {
						return false;
					}
					if(secondObjectParent!=null) {
						MContainerType<?> firstObjectParentContainerType = firstObjectParent.mdfGetContainerType();
                        return firstObjectParentContainerType!=null
								&&firstObjectParentContainerType.equals(secondObjectParent.mdfGetContainerType());
					}
				}
			}
		}
		return false;
	}

	// An object held directly by a container type, rather than by an instance, counts as a
	// prototype.
	public static boolean isPrototype(MDFObject mdf) {
		MContainer<?> container = mdf.mdfGetMDFContainer();
		if(container instanceof MContainerType) {
			return true;
		}
		return false;
	}

	// Writes attributeValue converted to the feature type, mostly only when it differs from the
	// stored value. SimpleDate, BigInteger, BigDecimal, collection values and the "*" Integer
	// value are written without that check.
	public static void compareAndUpdateAttributeValue(MDFObject objectToBeUpdated,
		final String attributeName, String attributeValue,IModelBridge bridge) {

        Class c;
		try {
			c = ((MDFFeaturedImpl) objectToBeUpdated)
				.mdfGetFeatureType(attributeName);
		} catch (IllegalArgumentException e) {
			// An unknown feature is ignored only for "oldFlags" on these two created-instance
			// classes. Any other unknown feature name is rethrown.
			if ("oldFlags".equals(attributeName)&&("vi.mm.deltamof.MMofCreatedClassInstance".equals(objectToBeUpdated.mdfGetInterfaceClass().getName())
			||"vi.mm.deltamof.MMofCreatedFileInstance".equals(objectToBeUpdated.mdfGetInterfaceClass().getName()))) {
				return;
			}
			throw e;
		}
        MDFOutermostPackage outermostPackage = objectToBeUpdated.mdfGetOutermostPackage();
        // The stored value is read with authority management disabled, so the comparison is done
        // against the value actually held.
        Object attValueMDF = ((MDFOutermostPackageImpl)outermostPackage).runAuthorityManagementDisabled(new ICallable<Object, RuntimeException>() {
            @Override
            public Object call() {
                return objectToBeUpdated.refGetValue(attributeName);
            }
        });
        boolean isEqual;
        // A null stored value equals only a null input.
        if (attValueMDF == null) {
            isEqual = attributeValue == null;
        } else if (isPrimitive(c)) {
            // Primitive, boxed and String types compare by string form, so "1" equals a stored
            // Integer 1. For a stored Float 1.0, the input "1" differs from "1.0" and is written
            // again.
            isEqual = ObjectUtils.equalsSafely(attributeValue, attValueMDF.toString());
        } else if (Date.class.isAssignableFrom(c)) {
            Date attributeValueAsDate = convertToDate(attributeValue);
            isEqual = ObjectUtils.equalsSafely(attributeValueAsDate, attValueMDF);
        } else if (MDFRichText.class.isAssignableFrom(c)) {
            // Rich text, collections and enums always count as changed and are written.
            isEqual = false; //todo: intelligent comparison!
        } else if (Collection.class.isAssignableFrom(c)) {
            isEqual = false; //todo: intelligent comparison!
        } else if (RefEnum.class.isAssignableFrom(c)) {
            isEqual = false; //todo: intelligent comparison!
        } else {
            // Any other type is logged here and then handled in the metamodel branch below.
            Log.errorMessage("unknown feature-type {0}",new Object[]{c});
            isEqual = false;
        }
        try {
			if (c == String.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						attributeValue);
				}
			} else if (c == Boolean.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Boolean.valueOf(attributeValue):false);
				}
			} else if (c == Byte.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Byte.valueOf(attributeValue):(byte)0);
				}
			} else if (c == Short.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Short.valueOf(attributeValue):(short)0);
				}
			} else if (c == Integer.class) {
				if ("*".equals(attributeValue)) {
					objectToBeUpdated.mdfSetValue(attributeName,
						Integer.valueOf(attributeValue));
				}else {
				    if (!isEqual) {
					    objectToBeUpdated.mdfSetValue(attributeName,
						    (attributeValue!=null)?Integer.parseInt(attributeValue):0);
				    }
				}
			} else if (c == Long.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Long.parseLong(attributeValue):0L);
				}
			} else if (c == Float.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Float.valueOf(attributeValue):0F);
				}
			} else if (c == Double.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Double.valueOf(attributeValue):0D);
				}
			} else if (c == Date.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						convertToDate(attributeValue));
				}
			} else if (c == MDFRichText.class) {
				if (!isEqual) {
					// A null input clears the rich text value.
					MDFRichText richText = (attributeValue!=null)?MDFInputOutputUtils.convertExpressionToRichText(attributeValue):null;
					objectToBeUpdated.mdfSetValue(attributeName, richText);
				}
			} else if (c == SimpleDate.class) {
				objectToBeUpdated.mdfSetValue(attributeName,
					SimpleDate.create(attributeValue));
			} else if (c == BigInteger.class) {
				objectToBeUpdated.mdfSetValue(attributeName, (attributeValue!=null)?new BigInteger(attributeValue):new BigInteger("0"));
			} else if (c == BigDecimal.class) {
				objectToBeUpdated.mdfSetValue(attributeName, (attributeValue!=null)?new BigDecimal(attributeValue):new BigDecimal(0));
			} else if(c==Collection.class || c ==List.class){
				List list = (List) objectToBeUpdated.mdfGetValue(attributeName);
				if (list==null) {
					list = copyCollectionAttributes(attributeValue);
				}
				else if (list.size() != 0) {
					int i = 0;
					StringTokenizer t = new StringTokenizer(attributeValue, ",");
					while (t.hasMoreTokens()) {
						String nextToken = t.nextToken();
						isEqual = nextToken.equals(list.get(i).toString());
						if (!isEqual) {
							break;
						}
					}

					if (!isEqual){
						copyCollectionAttributes(attributeValue);
					}

				}
				objectToBeUpdated.mdfSetValue(attributeName,attributeValue);
			} else {

                // Other types are resolved through the metamodel attribute, and a new value is
                // built by the bridge from the type name. Without a matching attribute the value
                // is only logged.
                Collection<Attribute> attribs = getMetaClassInformation(objectToBeUpdated, Attribute.class, attributeName);

                if (attribs.size() > 0) {
                    if (!isEqual) {
                        if (attributeValue != null) {
                            Attribute attrib = attribs.iterator().next();
                            Classifier type = attrib.getType();
                            String name = type.getName();
                            Object newMDFOb = bridge.createKindMDFObject(name,attributeValue);
                            objectToBeUpdated.mdfSetValue(attributeName, newMDFOb);
                        } else {
                            objectToBeUpdated.mdfSetValue(attributeName,null);
                        }
                    }
                } else {
                    Log.errorMessage("unhandled type {0}: ob {1} name{2} value {3}",
                      new Object[]{c,objectToBeUpdated,attributeName,attributeValue});
                }
            }
		} catch (java.lang.IllegalStateException ex) {
			Log.errorMessage(com.elredor.generalStore.model.transfer.Messages.getString("GDBCacheModelManager.the_element_with_uuid{0}_has_the_error_{1}.text"), new Object[] {objectToBeUpdated.mdfGetUUID(), ex.getMessage()}); //$NON-NLS-1$
		}
	}

    // True for Java primitives, String and its subtypes, and the boxing types, including Void.
    public static boolean isPrimitive(Class c) {
        return c.isPrimitive()||String.class.isAssignableFrom(c)||BOXING_TYPES.contains(c);
    }

    // Splits at commas. StringTokenizer drops empty tokens, so "a,,b" gives [a, b].
    private static List copyCollectionAttributes(String attributeValue) {
		List value = new ArrayList();
		StringTokenizer t = new StringTokenizer(attributeValue, ",");
		while (t.hasMoreTokens()){
			value.add(t.nextToken());
		}
		return value;
	}


	// If parsing fails, the exception is logged and the given string is returned unchanged.
	public static String getVersionLessUUID(String uuid){
		try {
			return ComposedUUIDParser.extractVersionLessUUIDWithoutLRS(uuid);
		} catch (Exception e) {
			Log.logException("exception by parsing of uuid {1}: {0}", e, new Object[]{uuid});
			return uuid;
		}
	}

	// Tries the exact UUID first. Otherwise it resolves the context container instance and looks
	// up the object's type UUID inside it.
	public static MDFObject getObjectByVersionLessUUID(MDFOutermostPackage repository, String uuid){
		MDFObject mdfObject = repository.getElementByUUID(uuid);
		if(mdfObject==null){
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
			MContainerInstance<?> containerInstance = repository.getReusedContainerByUUID(composedUUID.getContextUUID());
			if(containerInstance!=null) {
				mdfObject = containerInstance.mdfGetElementByTypeUUID(composedUUID.getObjectUUID());
			}
		}
		return mdfObject;
	}

	public static void createNewReusageUUIDs(MDFOutermostPackage repository){
		Collection<MContainerInstance<?>> reusedContainers = repository.getReusedContainers();
		// The array copy is needed because setUUIDForContainer removes and re-adds each instance
		// in the repository's collection.
		MContainerInstance<?>[] containerInstances = reusedContainers.toArray(new MContainerInstance<?>[reusedContainers.size()]);
		for (MContainerInstance<?> containerInstance : containerInstances) {
			setUUIDForContainer(repository, containerInstance, UUIDFactory.createUUID(), false);
		}
	}

	public static void createNewUUIDs(MDFOutermostPackage repository) {
		// Copied because the loop removes and re-adds the container types at the repository.
		Collection<MContainerType<?>> reusableContainer = new ArrayList<MContainerType<?>>(repository.getReusableContainer());
		createNewUUIDsForGivenContainerTypes(repository, reusableContainer);
	}

	/**
	 * Gives each of the given container types and all of its container instances new UUIDs.
	 * Branch and revision of the types are reset, and the types and instances are
	 * registered again at the repository under their new UUIDs.
	 */
	public static void createNewUUIDsForGivenContainerTypes(
			MDFOutermostPackage repository,
			Collection<MContainerType<?>> reusableContainer) {
		for (MContainerType<?> containerType : reusableContainer) {
			// Removed before the UUID changes and added afterwards, so the repository registers
			// the type under its new UUID.
			repository.removeReusableContainer(containerType);
			containerType.mdfSetBranch(null);
			containerType.mdfSetRevision(null);
			containerType.mdfUpdateUUIDForContainerType(UUIDFactory.createUUID(), true);
			repository.addReusableContainer(containerType);
			// Copied before iterating, because setUUIDForContainer removes and re-adds each
			// instance.
			Collection<MContainerInstance<?>> containerInstances = new ArrayList<MContainerInstance<?>>(containerType.mdfGetInstances());
			for (MContainerInstance<?> containerInstance : containerInstances) {
				setUUIDForContainer(repository, containerInstance, UUIDFactory.createUUID(),true);
			}
		}
	}

	private static void setUUIDForContainer(MDFOutermostPackage repository,
			MContainerInstance<?> containerInstance, String uuid,boolean updateType) {
		// The instance must be removed before its UUID changes, so the repository drops the entry
		// under the old UUID.
		repository.removeReusedContainer(containerInstance);
		// change UUID to the given one
		containerInstance.setUUID(uuid);
		// add container to repository again
		repository.addReusedContainer(containerInstance);
		// update the UUIDs of the contained elements
		for (MDFObject object : containerInstance.mdfGetContained()) {
			((MDFObjectImpl)object).mdfUpdateUUIDForContainer(updateType);
		}
	}

	// Returns every object contained in any instance of the reusable container for the version ID
	// of uuid. The result is empty when there is no such container.
	public static Collection<MDFObject> getAllInstancesForUUID(
			MDFOutermostPackage outermostPackage, String uuid) {
		Collection<MDFObject> retVal = new ArrayList<MDFObject>();
		String extractVersionID = ComposedUUIDParser.extractVersionID(uuid);
		MContainerType<?> reusableContainerByUUID = outermostPackage.getReusableContainerByUUID(extractVersionID);
		if(reusableContainerByUUID!=null){
			Collection<?> mdfGetInstances = reusableContainerByUUID.mdfGetInstances();
			for (Object object : mdfGetInstances) {
				if(object instanceof MContainerInstance<?>){
					MContainerInstance<?> instance = (MContainerInstance<?>)object;
					Collection<MDFObject> instances = instance.mdfGetContained();
					for (MDFObject mdfInstance : instances) {
						retVal.add(mdfInstance);
					}
				}
			}
			return retVal;
		}
		return retVal;
	}

	// Walks all contents recursively and only traces containers that have no type. It does nothing
	// when reusable containers are not supported. The recursion depth follows the nesting depth.
	public static void checkContainer(MDFObject root){
		if(!root.mdfGetOutermostPackage().hasReusableContainerSupport()){
			return;
		}
		Set<MDFObject> mdfGetElementContents = root.mdfGetElementContents();
		for (MDFObject mdfObject : mdfGetElementContents) {
			if(mdfObject.mdfGetMDFContainer().mdfGetContainerType()==null){
				Log.trace("{0} has container without type, UUID {1}",
						new Object[]{mdfObject,mdfObject.getUUID()});
			}
			checkContainer(mdfObject);
		}
	}
}
