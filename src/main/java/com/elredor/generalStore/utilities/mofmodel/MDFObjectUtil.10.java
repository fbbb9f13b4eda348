package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.collections.Ref;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

/**
 * Utility functions for MDFObjects.
 */
@Keep
public class MDFObjectUtil
{

    /**
     * Traces, once per type, the elements below the given one whose container has no parent container.
     * 
     * @param refObj
     *           the element whose subtree is checked
     * @param alreadyLoggedTypes
     *           the types already traced
     */
    public static void checkContainerHierarchy(final MDFObject refObj, final Set<RefObject> alreadyLoggedTypes)
    {
        // Without reusable container support nothing is traced and the subtree is not visited.
        if (!refObj.mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return;
        }

        Set<MDFObject> elementContents = refObj.mdfGetElementContents();
        for (MDFObject mdfObject : elementContents) {
            if ((mdfObject.mdfGetMDFContainer().mdfGetParentContainer() == null)
                    && (!alreadyLoggedTypes.contains(mdfObject.refMetaObject()))) {
                // The type is recorded even when the element cannot be a container root. Later
                // elements of that type are therefore never traced, even if they could be.
                alreadyLoggedTypes.add(mdfObject.refMetaObject());
                if (mdfObject.mdfIsPossibleMDFContainerRoot()) {
                    Log.trace("{0} has container without parent, UUID {1}, Type: {2}, Parent: {3}", mdfObject, //$NON-NLS-1$
                            mdfObject.getUUID(), mdfObject.refNLSName(), mdfObject.refImmediateComposite()
                                    .refGetElementName());
                }
            }
            // Recursion continues into every child, including ones already traced, so the whole
            // subtree is always visited.
            checkContainerHierarchy(mdfObject, alreadyLoggedTypes);
        }
    }

    /**
     * Walks the composite subtree of refObj iteratively, using an explicit stack instead of
     * recursion. It checks each element's composed UUID against the root of its container.
     * Problems found on non-root elements are logged and also returned; an empty list means none
     * were found. The relative-revision problem on root elements is only logged, never returned.
     */
    public static List<String> checkConsistencyOfUUIDs(final MDFObject refObj)
    {
        Stack<MDFObject> stack = new Stack<MDFObject>();
        stack.push(refObj);

        List<String> foundErrors = new ArrayList<String>();

        EnumSet<MDFReferenceIteratorKind> enumSetCompositeChildren = EnumSet
                .of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
        while (!stack.isEmpty()) {
            MDFObject current = stack.pop();
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(current.getUUID());
            // Root elements carry their own version identity, so only the relative-revision flag
            // is checked for them.
            if (composedUUID.isRoot()) {
                if (composedUUID.isRelativeRevision() && !current.refIsNewObject()) {
                    Log.errorMessage("Element with relative Revision but no new flag, Class: {0}, UUID: {1}", //$NON-NLS-1$
                            current.refGetType(), composedUUID.toString());
                }
            } else {
                Object rootOfContainer = current.mdfGetMDFContainer().mdfGetRoot();
                if (rootOfContainer == null) {
                    Log.errorMessage("UUID", current, composedUUID.toString()); //$NON-NLS-1$
                } else {
                    if (rootOfContainer instanceof MDFObject) {
                        ComposedUUID rootComposedUUID = ComposedUUIDParser
                                .parseComposedUUID(((MDFObject) rootOfContainer).getUUID());
                        // Context, revision and branch form an else-if chain, so at most one of
                        // these three mismatches is reported per element. A null value on the root
                        // skips that comparison.
                        if ((rootComposedUUID.getContextUUID() != null)
                                && !rootComposedUUID.getContextUUID().equals(composedUUID.getContextUUID())) {
                            String message = MessageFormat
                                    .format("Context UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", //$NON-NLS-1$
                                            current.refGetType(), composedUUID.toString(),
                                            rootComposedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        } else if (rootComposedUUID.getRevision() != null
                                && !rootComposedUUID.getRevision().equals(composedUUID.getRevision())) {
                            String message = MessageFormat
                                    .format("Revision UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", //$NON-NLS-1$
                                            current.refGetType(), composedUUID.toString(),
                                            rootComposedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        } else if (rootComposedUUID.getBranchUUID() != null
                                && !rootComposedUUID.getBranchUUID().equals(composedUUID.getBranchUUID())) {
                            String message = MessageFormat
                                    .format("Branch not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", //$NON-NLS-1$
                                            current.refGetType(), composedUUID.toString(),
                                            rootComposedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        }

                        if (composedUUID.isRelativeRevision() && !current.refIsNewObject()) {
                            String message = MessageFormat
                                    .format("Element with relative Revision but no new flag, Class: {0}, UUID: {1}, UUID of Root: {2}", //$NON-NLS-1$
                                            current.refGetType(), composedUUID.toString(),
                                            rootComposedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        }

                        MDFObject nearestVersionParent = getNearestVersionElementParent(current);
                        if (nearestVersionParent == null) {
                            String message = MessageFormat.format(
                                    "Non-version element is not contained inside a version element, uuid: {0}", //$NON-NLS-1$
                                    composedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        } else if (nearestVersionParent != rootOfContainer) {
                            String message = MessageFormat
                                    .format("Non-Version Element not contained inside its Version Element, non-version uuid: {0}, version element uuid: {1}, contained version element: {2} ", //$NON-NLS-1$
                                            composedUUID.toString(), rootComposedUUID.toString(),
                                            nearestVersionParent.getUUID());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        }
                    }
                }
            }

            Iterator<MDFReference> referenceIterator = current.mdfCreateReferenceIterator(enumSetCompositeChildren);
            while (referenceIterator.hasNext()) {
                MDFReference next = referenceIterator.next();
                for (MDFObject nextObject : next) {
                    stack.add(nextObject);
                }
            }
        }
        return foundErrors;
    }

    /**
     * Starts at the immediate composite, so the element itself is never returned even if it is a
     * version element. Returns null when no ancestor has a root UUID.
     */
    private static MDFObject getNearestVersionElementParent(MDFObject current)
    {
        MDFObject parent = current.refImmediateComposite();
        while (parent != null) {
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(parent.getUUID());
            if (composedUUID.isRoot()) {
                return parent;
            }
            parent = parent.refImmediateComposite();
        }
        return null;
    }

    /**
     * Searches the given relation name in the reference-interface of the given source-object and returns true, if the
     * referenced end is composite, that means that the given source-Object is part of the reverse composite
     * relation.
     * 
     * @param sourceObject
     *           , the Source-Object to search the reference from.
     * @param relationName
     *           , the composite relation to look for.
     * @return <tt>true</tt> , if the given relation is composite in reverse direction. / <tt>false</tt> , otherwise
     */
    public static boolean isOppositeCompositeRelation(MDFObject sourceObject, String relationName)
    {
        Reference reference = getReferenceByName(sourceObject, relationName);
        // A composite aggregation on the referenced end means the referenced object owns the
        // source, so the source is the part. isCompositeRelation checks the opposite end instead.
        AssociationEnd associationEnd = reference.getReferencedEnd();
        boolean isComposite = associationEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE);
        return isComposite;

    }

    /**
     * Searches the given relation name in the reference-interface of the given source-object and returns if the
     * reference is ordered.
     * 
     * @param sourceObject
     *           , the Source-Object to search the reference from.
     * @param relationName
     *           , the name of the reference to look for.
     * @return <tt>true</tt> if reference is ordered.
     */
    public static boolean isReferenceOrdered(MDFObject sourceObject, String relationName)
    {
        Reference reference = getReferenceByName(sourceObject, relationName);
        return reference.getMultiplicity().isOrdered();
    }

    /**
     * Searches the given composite relation name in the reference-interface of the given source-object and returns if
     * this is composite or not.
     * 
     * @param sourceObject
     *           , the Source-Object to search the reference from.
     * @param relationName
     *           , the composite relation to look for.
     * @return <tt>true</tt> , if the given relation is composite. / <tt>false</tt> , otherwise.
     */
    public static boolean isCompositeRelation(MDFObject sourceObject, String relationName)
    {
        Reference reference = getReferenceByName(sourceObject, relationName);
        AssociationEnd associationEnd = reference.getReferencedEnd();
        // Here the end opposite the referenced one is tested, so true means the source object is
        // the composite owner of the referenced objects.
        AssociationEnd oppositeAssociationEnd = getOppositeAssociationEnd(associationEnd);
        boolean isComposite = AggregationKindEnum.COMPOSITE.equals(oppositeAssociationEnd.getAggregation());
        return isComposite;
    }

    /**
     * Checks if the given relationName is a composite reference of the given MDFObject, for normal Composite and
     * reverse Composite references
     * 
     * @param sourceObject
     *           The MDFObject in which to search the relation
     * @param relationName
     *           The relation to look on
     * @return true if relation is composite or reverse composite, false otherwise
     */
    public static boolean isCompositeOrOppositeCompositeRelation(MDFObject sourceObject, String relationName)
    {
        if ((isCompositeRelation(sourceObject, relationName)) || (isOppositeCompositeRelation(sourceObject, relationName))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Composes the UUID of a new object in the given container.
     * 
     * @param container
     *           the container of the new Object
     * @param newRevision
     *           <tt>true</tt>, if the object is the new root of the container, <tt>false</tt>, if not.
     * @param typeUUID
     *           the type UUID
     * @return The composed UUID-string
     */
    public static String composeUUID(MContainer<?> container, boolean newRevision, String typeUUID)
    {
        String contextUUID;
        // Only a container instance contributes a context UUID. For any other container the
        // composed UUID has no context part.
        if (container instanceof MContainerInstance<?>) {
            contextUUID = container.getUUID();
        } else {
            contextUUID = null;
        }

        MContainerType<?> containerType = container.mdfGetContainerType();
        String revision = (containerType == null) ? null : containerType.mdfGetRevision();
        String branch = (containerType == null) ? null : containerType.mdfGetBranch();

        // The local reuse sequence is used only for a new revision root. Every other element is
        // composed with sequence 0.
        return ComposedUUIDParser.composeUUID(contextUUID, newRevision, typeUUID, revision, branch, newRevision
                ? container.mdfGetLocalReuseSequence()
                : 0);

    }

    /**
     * Converts a date object to an a String representation
     * 
     * @param date
     *           Date value to be converted
     * @return String representation
     */
    public static final synchronized String convertToString(Date date)
    {
        if (date == null) {
            return null;
        }

        String formatString = DATE_TIME_FORMATTER.get().format(date);

        return formatString;
    }

    /*
     * fallback formats for older date strings
     */
    private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER_OLD_DATE = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm"); //$NON-NLS-1$
        }

    };
    private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER_OLD_DATE2 = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$
        }

    };
    public static final String CALENDAR_CACHE = "calendarCache"; //$NON-NLS-1$

    /**
     * Converts the String representation to a date object.
     * 
     * @param theDateasString
     *           Date to convert
     * @return Date object
     */
    public static final Date convertToDate(String theDateasString)
    {
        if (theDateasString == null || theDateasString.isEmpty()) {
            return null;
        }

        // The fallback order matters: first the fixed fast format, then DATE_TIME_FORMATTER, then
        // "dd.MM.yyyy HH:mm", then "dd.MM.yyyy". The date-only pattern comes last because
        // SimpleDateFormat would also accept the longer strings and drop their time. Only null or
        // empty input yields null; unparsable text yields the epoch Date(0).
        try {
            return parseDate(theDateasString);
        } catch (Exception parseEx) {
            try {
                return DATE_TIME_FORMATTER.get().parse(theDateasString);
            } catch (ParseException e) {
                // fall back to older formats
                try {
                    return DATE_TIME_FORMATTER_OLD_DATE.get().parse(theDateasString);
                } catch (ParseException e1) {
                    try {
                        return DATE_TIME_FORMATTER_OLD_DATE2.get().parse(theDateasString);
                    } catch (ParseException e2) {
                        // fall through
                    }
                }
            }
        }
        // if parsing is not possible at all, it is set to 1.1.1970
        return new Date(0);
    }

    /**
     * Specialized date parsing method for a fixed format.
     * 
     * @param date
     *           The date in String format (yyyy-MM-dd HH:mm:ss.SSS +0000)
     * @return a Date object
     * @throws ParseException
     *            if the milliseconds are not followed by a blank or the zone is not +0000.
     */
    public static Date parseDate(final String date) throws ParseException
    {

        // The offsets assume the fixed layout "yyyy-MM-dd HH:mm:ss.SSS +0000": the year sits at
        // 0..3, month at 5..6, day at 8..9, hours at 11..12, minutes at 14..15 and seconds at
        // 17..18. A string that is too short or has non-digits there throws
        // StringIndexOutOfBoundsException or NumberFormatException rather than ParseException,
        // which is why convertToDate catches Exception around this call.
        int year = Integer.parseInt(date.substring(0, 4));
        // Calendar months are zero-based, so "03" becomes 2.
        int month = Integer.parseInt(date.substring(5, 7)) - 1;
        int day = Integer.parseInt(date.substring(8, 10));

        int hours24 = Integer.parseInt(date.substring(11, 13));
        int minutes = Integer.parseInt(date.substring(14, 16));
        int seconds = Integer.parseInt(date.substring(17, 19));

        // The millisecond part may have any length. It ends at the first blank at or after offset
        // 20. indexOf returns -1 when there is none, which fails the check below.
        int posBlank = date.indexOf(" ", 20); //$NON-NLS-1$
        if (posBlank < 20) {
            throw new ParseException(date, 20);
        }
        int millis = Integer.parseInt(date.substring(20, posBlank));

        // Only the UTC offset "+0000" is accepted. Any other zone text, or trailing text after it,
        // is rejected rather than converted.
        if (!("+0000".equals(date.substring(posBlank + 1)))) { //$NON-NLS-1$
            throw new ParseException(date, posBlank);
        }

        // The calendar may be a shared cached instance, so clear() must come first. Without it,
        // fields from an earlier parse, such as milliseconds, would leak into this result.
        GregorianCalendar gc = getCalendar();
        gc.clear();
        gc.setTimeZone(TIMEZONE_UTC);
        gc.set(year, month, day, hours24, minutes, seconds);
        // clear() already zeroed the milliseconds, so skipping a zero value changes nothing.
        if (millis > 0) {
            gc.set(Calendar.MILLISECOND, millis);
        }

        return gc.getTime();
    }

    private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$

    /**
     * When the calendar cache is registered, every call returns the same GregorianCalendar
     * instance, so callers must reset all fields they rely on. Without a cache, each call gets a
     * fresh instance.
     */
    private static GregorianCalendar getCalendar()
    {
        @SuppressWarnings("unchecked")
        Ref<Object> cache = (Ref<Object>) TempCacheRegistry.getInstance().getCache(CALENDAR_CACHE);
        if (cache != null) {
            Object value = cache.getValue();
            if (value == null) {
                value = new GregorianCalendar();
                cache.setValue(value);
            }
            return (GregorianCalendar) value;
        } else { // no cache registered
            return new GregorianCalendar();
        }
    }

    /**
     * Converts a Date to a ISO8601-Date-String.
     * 
     * @param pDate
     *           the date to convert.
     * @return the string which represents the given date in a ISO8601-formatted String.
     */
    public static String convertToISO8601String(final Date pDate)
    {
        if (pDate == null) {
            return null;
        }

        // dateTimeNoMillis drops the milliseconds. A Date converted here and parsed back loses its
        // sub-second part. The offset written is that of the DateTime, which uses the default time
        // zone.
        DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
        try {
            DateTime dt = new DateTime(pDate);
            return dt.toString(parser);
        } catch (Exception e) {
            Log.logException("", e);
            return null;
        }
    }

    /**
     * Converts as ISO8601-Date-String to a Date
     * 
     * @param pString
     *           the string to parse to a date.
     * @return the date which the specified string represents.
     */
    public static Date convertFromISO8601String(final String pString)
    {
        if (pString == null || pString.isEmpty()) {
            return null;
        }

        DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
        // Any parse failure is swallowed and reported as null, the same result as for null or
        // empty input.
        try {
            DateTime dt = parser.parseDateTime(pString);
            return dt.toDate();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Read index of child in composite parent relation.
     * 
     * @param child
     *           the child whose index shall be read
     * @return the index of the child in the parent's collection, or -1 if no parent exists or the value is no list
     */
    public static int getIndexOfChildInParentCompositeRelation(MDFObject child)
    {
        MDFObject parent = child.refImmediateComposite();

        if (parent != null) {
            Object value = parent.mdfGetValue(child.mdfGetImmediateCompositeAttribute());
            if (value instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<MDFObject> list = (List<MDFObject>) value;
                // indexOf also yields -1 when the child is not found in the list.
                return list.indexOf(child);
            }
        }

        return -1;
    }

    /**
     * Filters the given collection so that only one element per container type remains.
     * 
     * @param collectionToFilter
     *           the elements to filter
     * @return the first element found for each container type
     */
    public static <T extends MDFObject> Set<T> filterMultipleReusesFromCollection(Collection<T> collectionToFilter)
    {
        // The result is a HashSet, so the order of the input is not kept. Which element "wins" for
        // a container type depends on the iteration order of the given collection. A null
        // container type counts as one key like any other.
        Set<T> filteredElements = new HashSet<T>();
        Set<MContainerType<?>> allreadyUsedContainerTypes = new HashSet<MContainerType<?>>();
        for (T mdfObject : collectionToFilter) {
            MContainerType<?> containerType = mdfObject.mdfGetMDFContainer().mdfGetContainerType();
            // Check, if container is not already used in filteredElements
            if (allreadyUsedContainerTypes.add(containerType)) {
                filteredElements.add(mdfObject);
            }
        }
        return filteredElements;
    }

    /**
     * Retrieve an MDFObject from outermost Package based on the object uuid.
     * 
     * @param uuid
     *           the uuid (version or reuse)
     * @param outermostPackage
     *           the outermost package
     * @return the MDFObject whose uuid equals the parameter, if it exists, and in general the first reuse.
     */
    public static MDFObject getMDFObjectByContainerAndTypeUUID(String uuid, MDFOutermostPackage outermostPackage)
    {
        // A direct UUID lookup is tried first. Only if it fails is the object searched by object
        // UUID among the contents of the reused container named by the context UUID. The result is
        // null when neither finds it.
        MDFObject result = outermostPackage.getElementByUUID(uuid);
        if (result == null) {
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
            MContainerInstance<?> containerInstance = outermostPackage.getReusedContainerByUUID(composedUUID
                    .getContextUUID());
            if (containerInstance != null) {
                Collection<MDFObject> contained = containerInstance.mdfGetContained();
                // find if object is in a collection
                if (composedUUID.getObjectUUID() != null) {
                    for (MDFObject mdfObject : contained) {
                        ComposedUUID containedUUID = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
                        if (composedUUID.getObjectUUID().equals(containedUUID.getObjectUUID())) {
                            return mdfObject;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Ignores the old revision and always restarts at "0"; it is used when a branch is newly
     * assigned.
     */
    private static final MDFObject.IRevisionIncrementor NEW_BRANCH_REVISION_INCREMENTOR = new MDFObject.IRevisionIncrementor() {
        @Override
        public String incrementRevision(String oldRevision)
        {
            return "0"; //$NON-NLS-1$
        }
    };

    /**
     * Create initial branch and revision for a given (new) artifact. Initial branch is the object UUID of the
     * artifact. Initial revision is "0".
     * 
     * @param artifact
     *           The mdf artifact to be changed.
     * @return status of the operation, see the IStatus interface. The returned status severity is:
     *         <ul>
     *         <li>OK if the branch and revison was written</li>
     *         <li>CANCEL status if the object was null, or was no revisioned object</li>
     *         <li>WARNING status if the object already had branch and revision</li>
     *         </ul>
     */
    public static final IStatus createInitialRevisionAndVariant(MDFObject artifact)
    {
        return createInitialRevisionAndVariant(artifact, "-"); //$NON-NLS-1$
    }

    /**
     * Create initial branch and revision for a given (new) artifact. Initial branch is the object UUID of the
     * artifact. Initial revision is "0".
     * 
     * @param artifact
     *           The mdf artifact to be changed.
     * @param branchName
     *           The display name registered for the new branch. For the default "-", a new artifact takes the name
     *           of its parent's branch, if one is known.
     * @return status of the operation, see the IStatus interface. The returned status severity is:
     *         <ul>
     *         <li>OK if the branch and revison was written</li>
     *         <li>CANCEL status if the object was null, or was not a revisioned object</li>
     *         <li>WARNING status if the object already had branch and revision</li>
     *         </ul>
     */

    public static final IStatus createInitialRevisionAndVariant(MDFObject artifact, String branchName)
    {
        String theBranchName = branchName;

        IStatus checkStatus = checkArtifactForInitialRevisionAndVariant(artifact);

        if (!checkStatus.isOK()) {
            // WARNING means branch and revision already exist. Nothing is morphed; only the UUIDs
            // of the contained objects are refreshed. A CANCEL status is returned untouched.
            if (checkStatus.getSeverity() == IStatus.WARNING) {
                // branch and revision already exist: refresh the UUIDs of the contained objects
                for (MDFObject contained : artifact.mdfGetMDFContainer().mdfGetContained()) {
                    ((MDFObjectImpl) contained).mdfUpdateUUIDForContainer();
                }

                return checkStatus;
            } else {
                return checkStatus;
            }
        }

        // a new artifact with the default branch name takes over the name of its parent's branch
        MDFObject parent = artifact.refImmediateComposite();
        // The parent's branch name is taken only for a new object with the default name "-", and
        // only if that name is known and not itself "-".
        if ((parent != null) && "-".equals(theBranchName)
                && (artifact.refIsNewObject())) { //$NON-NLS-1$
            String branchId = parent.mdfGetBranch();
            if (branchId != null) {
                String newBranchName = (String) artifact.mdfGetOutermostPackage().getBranchesUuid2NameMap()
                        .get(branchId);
                if ((newBranchName != null) && !("-".equals(newBranchName))) { //$NON-NLS-1$
                    theBranchName = newBranchName;
                }
            }
        }

        // the object UUID becomes the initial branch
        String uuid = artifact.getUUID();
        // The initial branch is the artifact's own object UUID, so every branch created here is
        // unique to its artifact.
        String objectUUID = ComposedUUIDParser.extractObjectUUID(uuid);

        String branch = objectUUID;

        // register branch name for this new branch
        artifact.mdfGetOutermostPackage().addBranchUuid2Name(branch, theBranchName);

        // keeps an existing revision, otherwise starts with "0"
        MDFObject.IRevisionIncrementor revisionIncrementor = new MDFObject.IRevisionIncrementor() {
            @Override
            public String incrementRevision(String oldRevision)
            {
                if ((oldRevision == null) || (oldRevision.equals(""))) {
                    return "0"; //$NON-NLS-1$
                }
                return oldRevision;
            }

        };
        artifact.mdfMorphToRevisionBranch(revisionIncrementor, branch, true, false);
        return Status.OK_STATUS;
    }

    /**
     * Create initial revision for a given (new) artifact.
     * 
     * @param artifact
     *           The mdf artifact to be changed.
     */
    public static final IStatus createInitialRevision(MDFObject artifact)
    {
        // Only in case of reusable container support
        if (artifact.mdfGetOutermostPackage().hasReusableContainerSupport()) {
            // Only a container root with no revision yet is morphed; in every case the status
            // returned is OK.
            if (artifact.mdfIsMDFContainerRoot()) {
                ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
                if (composedUUID.getRevision() == null) {
                    artifact.mdfMorphToRevisionBranch(NEW_BRANCH_REVISION_INCREMENTOR, null, true, false);

                }
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * Set initial branch and revision for a given (new) artifact.
     * 
     * @param artifact
     *           The mdf artifact to be changed.
     * @param branchUUID
     *           The UUID of the branch to set.
     * @return status of the operation, see the IStatus interface. The returned status severity is:
     *         <ul>
     *         <li>OK if the branch and revison was written</li>
     *         <li>CANCEL status if the object was null, or was not a revisioned object</li>
     *         <li>WARNING status if the object already had branch and revision</li>
     *         </ul>
     */
    public static final IStatus setInitialRevisionAndVariant(MDFObject artifact, String branchUUID)
    {
        // Unlike createInitialRevisionAndVariant, a WARNING is returned without refreshing
        // contained UUIDs.
        IStatus checkStatus = checkArtifactForInitialRevisionAndVariant(artifact);
        if (!checkStatus.isOK()) {
            return checkStatus;
        }

        // The revision always restarts at "0" here.
        artifact.mdfMorphToRevisionBranch(NEW_BRANCH_REVISION_INCREMENTOR, branchUUID, true, false);
        return Status.OK_STATUS;
    }

    /**
     * CANCEL means null artifact, null UUID or not a container root. WARNING needs a non-empty
     * revision and a branch; a revision with no branch still passes as OK.
     */
    private static IStatus checkArtifactForInitialRevisionAndVariant(MDFObject artifact)
    {
        if ((artifact == null) || (artifact.getUUID() == null)) {
            return Status.CANCEL_STATUS;
        }

        if (!artifact.mdfIsMDFContainerRoot()) {
            return Status.CANCEL_STATUS;
        }

        ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
        // an empty revision counts as missing
        if ((parsedUUID.getRevision() != null) && !(parsedUUID.getRevision().isEmpty())
                && (parsedUUID.getBranchUUID() != null)) {
            return new Status(IStatus.WARNING, "unknown", "initial branch and revision existing"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return Status.OK_STATUS;
    }

    /**
     * Returns a list of all elements, that are context freezing points in the subtree of this given mdfObject.
     * 
     * @param parent
     *           The parent object of the subtree.
     * @return List of elements, that are context freezing points.
     */
    public static List<MDFObject> getCheckedOutContextFreezingPointChildren(MDFObject parent)
    {
        // get all children
        List<MDFObject> children = new ArrayList<MDFObject>();
        getAllChildrenRecursive(parent, children);

        // get all context freezing points
        List<MDFObject> contextFreezingPointChildren = new ArrayList<MDFObject>();
        for (MDFObject mdfObject : children) {
            if (mdfObject.mdfIsContextFreezingPoint()) {
                contextFreezingPointChildren.add(mdfObject);
            }
        }
        return contextFreezingPointChildren;
    }

    /**
     * Returns the parent context freezing point element of this element.
     * 
     * @param child
     *           The child object.
     * @return The parent context freezing point. <tt>null</tt>, if no such parent exists.
     */
    public static MDFObject getContextFreezingPointParent(MDFObject child)
    {
        // get parent element
        MDFObject parent = child.refImmediateComposite();
        // Walks up the composite chain and returns the nearest freezing point above the element.
        while (parent != null) {
            if (parent.mdfIsContextFreezingPoint()) {
                return parent;
            } else {
                parent = parent.refImmediateComposite();
            }
        }
        return null;
    }

    /**
     * Sets the context freezing value of all checked out context freezing point children of the given element.
     * 
     * @param parent
     *           The context freezing point element.
     * @param contextFreezingValue
     *           The context freezing value for the context freezing point children.
     */
    public static void setChildrenContextFreezingPoint(MDFObject parent, boolean contextFreezingValue)
    {
        for (MDFObject contextFreezingPointChild : getCheckedOutContextFreezingPointChildren(parent)) {
            if (contextFreezingPointChild.mdfIsCheckedOut()) {
                contextFreezingPointChild.mdfSetContextFreezingPoint(contextFreezingValue);
            }
        }
    }

    /**
     * Checks, whether attribute changes in this element are allowed with respect to it's parent context freezing
     * points.
     * 
     * @param mdfObject
     *           the element to check with.
     * @param attribute
     *           the attribute to be changed.
     * @return Whether the attribute changes are allowed.
     */
    public static boolean areContextAttributeChangeable(MDFObject mdfObject, String attribute)
    {
        // A freezing-point attribute of an element that is not checked out is never changeable.
        // Otherwise the nearest freezing-point ancestor's checkout decides, and without one the
        // element's own checkout decides.
        if (mdfObject.mdfIsContextFreezingPointAttribute(attribute)) {
            if (mdfObject.mdfIsCheckedOut()) {
                // depends on parent context freezing points
            } else {
                return false;
            }
        }
        MDFObject contextFreezingPointParent = getContextFreezingPointParent(mdfObject);
        if (contextFreezingPointParent != null) {
            return contextFreezingPointParent.mdfIsCheckedOut();
        } else {
            return mdfObject.mdfIsCheckedOut();
        }
    }

}
