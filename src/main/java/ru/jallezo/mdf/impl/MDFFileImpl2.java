/*
 * Holds the file attributes of a model object on top of MDFFileImpl: identifier, original name,
 * size, checksum, inferred identity, creation time and last-modification time. They are exposed
 * through typed getters and setters, by-name and metamodel accessors, cloning, serialization and
 * shadow commit. Inside an active time slice, the typed getters and setters of a non-shadow object
 * hand the call to its shadow artifact. Otherwise each setter runs a fixed sequence: access check,
 * operation bracket, undo log, change log, container sync, change stamp and event. Dates are kept
 * as five bytes each, and UUID or container changes also move the object's resource file on disk.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Abstract, so subclasses supply the concrete model type. The private fields are written either
 * through the setters, with undo and events, or directly by readAttributes and internalCommit,
 * which bypass that machinery.
 */
public abstract class MDFFileImpl2 extends MDFFileImpl implements
		MDFFile2 {

	/**
	 * setFileID stores the result of handleEmptyString rather than the raw argument.
	 */
	private String _fileID = null;
	/**
	 * Reflective handle of setFileID, resolved once at class load by method name and parameter
	 * type and passed to logPropertySet when a change must be undoable; it must be kept in step
	 * with the setter's name and parameter type.
	 */
	private static final Method _fileID_setMethod = mdfGetMethod1(
			MDFFileImpl2.class, "setFileID", String.class);
	private String _origFileName = null;
	private static final Method _origFileName_setMethod = mdfGetMethod1(
			MDFFileImpl2.class, "setOrigFileName", String.class);
	/**
	 * Defaults to 0, the same value mdfGetInitialValue reports and cleanup resets to.
	 */
	private long _fileSize = (long) 0;
	private static final Method _fileSize_setMethod = mdfGetMethod1(
			MDFFileImpl2.class, "setFileSize", long.class);
	/**
	 * Changing this value can mark the file as changed in the outermost package, see setCheckSum.
	 */
	private String _checkSum = null;
	private static final Method _checkSum_setMethod = mdfGetMethod1(
			MDFFileImpl2.class, "setCheckSum", String.class);
	/**
	 * Stays null until set; internalPostXmiIdChange and cloning fill it from the database's
	 * derivation of an XMI id.
	 */
	private String _inferredIdentity = null;
	private static final Method _inferredIdentity_setMethod = mdfGetMethod1(
			MDFFileImpl2.class, "setInferredIdentity", String.class);
	/**
	 * The creation time is stored as five separate bytes instead of a Date. getDateFromByte and
	 * getByteFromDate convert between the two forms, and every reader and writer of these fields
	 * (cleanup, serialization, internalCommit) handles all five together.
	 */
	private byte _fileCreationTime_0 = 0;
	private byte _fileCreationTime_1 = 0;
	private byte _fileCreationTime_2 = 0;
	private byte _fileCreationTime_3 = 0;
	private byte _fileCreationTime_4 = 0;
	private static final Method _fileCreationTime_setMethod = mdfGetMethod1(
			MDFFileImpl2.class, "setFileCreationTime", Date.class);
	/**
	 * Same five-byte encoding for the last-modification time.
	 */
	private byte _fileLastModificationTime_0 = 0;
	private byte _fileLastModificationTime_1 = 0;
	private byte _fileLastModificationTime_2 = 0;
	private byte _fileLastModificationTime_3 = 0;
	private byte _fileLastModificationTime_4 = 0;
	private static final Method _fileLastModificationTime_setMethod = mdfGetMethod1(
			MDFFileImpl2.class, "setFileLastModificationTime", Date.class);
	/**
	 * Collects UUID pairs while a UUID change is observed. It is created lazily in
	 * setUuidAndListenOnUuidChangeAndMoveAfectedFiles and set back to null after the affected
	 * files were moved, so getUUIDMapping may return null.
	 */
	private Map<String, String> _refUuidNew2OldMapping;

/**
 * Read-only name-to-type table of the seven file attributes. Names and types agree with
 * mdfGetFeatureType, and fileSize is listed as Long, the boxed form generic access uses.
 */
public static final Map<String, Class<?>> FILE_INTERNAL_ATTRIBUTES ;
	static {
		Map<String, Class<?>> fileInternalAttributes = new HashMap<String, Class<?>>();
		fileInternalAttributes.put("checkSum", String.class);
		fileInternalAttributes.put("fileLastModificationTime", Date.class);
		fileInternalAttributes.put("fileCreationTime", Date.class);
		fileInternalAttributes.put("fileSize", Long.class);
		fileInternalAttributes.put("origFileName", String.class);
		fileInternalAttributes.put("fileID", String.class);
		fileInternalAttributes.put("inferredIdentity", String.class);

		// Wrapped so callers cannot change the shared static table.
		FILE_INTERNAL_ATTRIBUTES = Collections.unmodifiableMap(fileInternalAttributes );
	}
/**
 * The constructors only forward to MDFFileImpl; all file attributes start at their field defaults.
 */
public MDFFileImpl2(MDFOutermostPackageImpl mdf) {
	super(mdf);
}

@Deprecated
public MDFFileImpl2(MDFOutermostPackageImpl pkg, MContainerType<?> type,
		boolean base, boolean create) {
	super(pkg, type, base, create);
}

protected MDFFileImpl2(MDFOutermostPackageImpl pkg, MContainerType<?> type,
		boolean base, String uuid) {
	super(pkg, type, base, uuid);
}

protected MDFFileImpl2(MDFOutermostPackageImpl pkg, String uuid,
		String xmiid) {
	super(pkg, uuid, xmiid);
}

/**
 * Name-based read for the seven file attributes; every other feature falls through to the
 * superclass. Each branch goes through the public getter, so time slice redirection and
 * read-access checks apply, and fileSize comes back autoboxed as a Long.
 */
@Override
public Object mdfGetValue(String feature) {
	if ("checkSum".equals(feature))
		return getCheckSum();
	if ("origFileName".equals(feature))
		return getOrigFileName();
	if ("fileID".equals(feature))
		return getFileID();
	if ("fileSize".equals(feature))
		return getFileSize();
	if ("fileCreationTime".equals(feature))
		return getFileCreationTime();
	if ("fileLastModificationTime".equals(feature))
		return getFileLastModificationTime();
	if ("inferredIdentity".equals(feature))
		return getInferredIdentity();
	return super.mdfGetValue(feature);
}

/**
 * Resets each attribute that differs from its initial value through its setter, so the reset is
 * undoable and fires events; untouched attributes skip the setter. A date counts as set when any
 * of its five bytes is non-zero. The superclass runs last.
 */
@Override
protected void cleanup() {
	if (this._checkSum != null)
		setCheckSum(null);
	if (this._origFileName != null)
		setOrigFileName(null);
	if (this._fileID != null)
		setFileID(null);
	if (this._fileSize != (long) 0)
		setFileSize((long) 0);
	if (this._inferredIdentity != null)
		setInferredIdentity(null);
	if (this._fileCreationTime_0 != 0 
			|| this._fileCreationTime_1 != 0 
			|| this._fileCreationTime_2 != 0 
			|| this._fileCreationTime_3 != 0 
			|| this._fileCreationTime_4 != 0)
		setFileCreationTime(null);
	if (this._fileLastModificationTime_0 != 0 
			|| this._fileLastModificationTime_1 != 0 
			|| this._fileLastModificationTime_2 != 0 
			|| this._fileLastModificationTime_3 != 0 
			|| this._fileLastModificationTime_4 != 0)
		setFileLastModificationTime(null);
	super.cleanup();
}

/**
 * Name-based write mirroring mdfGetValue. The value is cast to the attribute's type, so a wrong
 * type throws ClassCastException and a null fileSize throws NullPointerException on unboxing.
 * Unknown names go to the superclass.
 */
@Override
public void mdfSetValue(String feature, Object value) {
	if 
		("checkSum".equals(feature))
			setCheckSum((String) value);
	 else if("fileLastModificationTime".equals(feature))
			setFileLastModificationTime((Date) value);
	 else if("fileCreationTime".equals(feature))
			setFileCreationTime((Date) value);
	 else if("fileSize".equals(feature))
			setFileSize(((Long) value).longValue());
	 else if("origFileName".equals(feature))
			setOrigFileName((String) value);
	 else if("fileID".equals(feature))
			setFileID((String) value);
	 else if("inferredIdentity".equals(feature))
     		setInferredIdentity((String) value);
	 else
		super.mdfSetValue(feature, value);
}

/**
 * Guarded variant: the date is set only when checkGuard accepts the guard object; otherwise the
 * call does nothing and reports nothing.
 */
public void mdfSetFileLastModificationTime(Date date, Object guard) {
	if (checkGuard(guard))
		setFileLastModificationTime(date);
}

public Date mdfGetFileLastModificationTime() {
	return getFileLastModificationTime();
}

/**
 * Guarded counterpart for the creation time, with the same silent no-op when the guard is
 * rejected.
 */
public void mdfSetFileCreationTime(Date date, Object guard) {
	if (checkGuard(guard))
		setFileCreationTime(date);
}

public Date mdfGetFileCreationTime() {
	return getFileCreationTime();
}

/**
 * Metamodel-based read. Each branch uses checkQualifiedName to match the feature against package
 * commoncore, class AbstractFile and the attribute name. Unlike mdfGetValue, fileSize comes back
 * through getFileSizeObject.
 */
@Override
public Object refGetValue(RefObject feature) {
	if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "fileID"))
		return getFileID();
	if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "origFileName"))
		return getOrigFileName();
	if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "fileSize"))
		return getFileSizeObject();
	if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "checkSum"))
		return getCheckSum();
	if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "fileCreationTime"))
		return getFileCreationTime();
	if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "fileLastModificationTime"))
		return getFileLastModificationTime();
	if (MDFBaseObjectImpl.checkQualifiedName(feature,
		"commoncore", "AbstractFile", "inferredIdentity"))
		return getInferredIdentity();
	return super.refGetValue(feature);
}

/**
 * Metamodel-based write mirroring refGetValue. fileSize goes through the Long overload of
 * setFileSize, which throws NullPointerException for a null value.
 */
@Override
public void refSetValue(RefObject feature, Object value) {
	if (MDFBaseObjectImpl.checkQualifiedName(feature,
	  	"commoncore", "AbstractFile", "fileID"))
		setFileID((String) value);
	else if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "origFileName"))
		setOrigFileName((String) value);
	else if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "fileSize"))
		setFileSize((Long) value);
	else if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "checkSum"))
		setCheckSum((String) value);
	else if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "fileCreationTime"))
		setFileCreationTime((Date) value);
	else if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "fileLastModificationTime"))
		setFileLastModificationTime((Date) value);
	else if (MDFBaseObjectImpl.checkQualifiedName(feature,
			"commoncore", "AbstractFile", "inferredIdentity"))
		setInferredIdentity((String) value);
	else
		super.refSetValue(feature, value);
}

/**
 * Getter pattern shared by all seven attributes. Inside an active time slice, a non-shadow object
 * takes the time slice read lock; if a shadow artifact already exists (false means none is
 * requested to be created), the answer comes from the shadow.
 */
public final String getFileID() {
    if (repository.isTimeSliceActive()) {
        checkTimeSliceTransaction(false); // check the current time slice transaction
        if (!isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFFile2 shadowArtifact = getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                // Released explicitly because this return happens before the try block whose
                // finally would otherwise release the lock.
                releaseTimeSliceReadLock();
                return shadowArtifact.getFileID();
            }
        }
    }
    try {
	checkExists();
	// Returns null rather than throwing when the caller lacks read access to this attribute.
	if (!hasReadAccess("fileID"))
		return null;
	return this._fileID;
    }
    finally {
        releaseTimeSliceReadLock();
    }
}

/**
 * Setter pattern shared by the string, long and date attributes. Inside an active time slice, a
 * non-shadow object forwards the value to its shadow artifact, requested with true, and leaves its
 * own field untouched.
 */
public final void setFileID(String value) {
    if (repository.isTimeSliceActive() && !isShadowObject()) {
        checkTimeSliceTransaction(true); // check the current time slice transaction
        MDFFile2 shadowArtifact = getShadowArtifact(this, true);
        shadowArtifact.setFileID(value);
    } else {
        // Normalized with handleEmptyString before comparing, so the equality test and the stored
        // value use the same form.
        String newValue = handleEmptyString(value);
        // Without write access the call returns silently: no exception and no operation bracket.
        if (!hasWriteAccess("fileID"))
            return;
        String oldValue = this._fileID;
        // operationStarted4Attribute receives the attribute info and both values. When it returns
        // false nothing changes, and operationFinished is only paired with a successful start.
        if (operationStarted4Attribute(MDFClassImpl.FILE_ID_ATTRIBUTE_INFO, oldValue, newValue)) {
            try {
                // Only a real change proceeds; setting the current value again records no undo,
                // change log or event.
                if (!equalsSafely(this._fileID, newValue)) {
                    this._fileID = newValue;
                    // After the field is written, the follow-up steps run in a fixed order: undo
                    // record, change log, container sync, stamping of lastModificationTime and
                    // lastModificationUser, then the property event. Each step is gated by its own
                    // flag.
                    if (needUndo()) {
                        logPropertySet(_fileID_setMethod, oldValue, newValue);
                    }
                    if(mdfNeedChangeLog()){
                    	mdfChangeLogAttributeChange(this, "fileID", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(needContainerSync()){
                    	syncAttributeChange(this, "fileID", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationTime","systime");
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationUser","os.login");
                    }
                    if (needEvent())
                        firePropertySet("fileID", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                }
            } finally {
                // Always closes the bracket opened by operationStarted4Attribute, even if a log
                // step or listener throws.
                operationFinished();
            }
        }
    }
}

/**
 * Same time slice and read-access pattern as getFileID.
 */
public final String getOrigFileName() {
    if (repository.isTimeSliceActive()) {
        checkTimeSliceTransaction(false); // check the current time slice transaction
        if (!isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFFile2 shadowArtifact = getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.getOrigFileName();
            }
        }
    }
    try {
		checkExists();
		if (!hasReadAccess("origFileName"))
			return null;
		return this._origFileName;
    }
    finally {
        releaseTimeSliceReadLock();
    }
}

/**
 * Follows the setFileID sequence; the parameter is reassigned with its normalized form before use.
 */
public final void setOrigFileName(String newValue) {
    if (repository.isTimeSliceActive() && !isShadowObject()) {
        checkTimeSliceTransaction(true); // check the current time slice transaction
        MDFFile2 shadowArtifact = getShadowArtifact(this, true);
        shadowArtifact.setOrigFileName(newValue);
    } else {
        newValue = handleEmptyString(newValue);
        if (!hasWriteAccess("origFileName"))
            return;
        String oldValue = this._origFileName;
        if (operationStarted4Attribute(MDFClassImpl.ORIG_FILE_NAME_ATTRIBUTE_INFO, this._origFileName, newValue)) {
            try {
                if (!equalsSafely(this._origFileName, newValue)) {
                    this._origFileName = newValue;
                    if (needUndo()) {
                        logPropertySet(_origFileName_setMethod, oldValue, newValue);
                    }
                    if(mdfNeedChangeLog()){
                    	mdfChangeLogAttributeChange(this, "origFileName", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(needContainerSync()){
                    	syncAttributeChange(this, "origFileName", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationTime","systime");
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationUser","os.login");
                    }
                    if (needEvent())
                        firePropertySet("origFileName", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                }
            } finally {
                operationFinished();
            }
        }
    }
}

public final long getFileSize() {
    if (repository.isTimeSliceActive()) {
        checkTimeSliceTransaction(false); // check the current time slice transaction
        if (!isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFFile2 shadowArtifact = getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.getFileSize();
            }
        }
    }
    try {
	checkExists();
	// Returns 0 rather than null when read access is denied, because the result is a primitive.
	if (!hasReadAccess("fileSize"))
		return 0;
	return this._fileSize;
    }
    finally {
        releaseTimeSliceReadLock();
    }
}

/**
 * Boxed form used by refGetValue; checkExists runs here and again inside getFileSize.
 */
public final Long getFileSizeObject() {
    checkExists();
    return Long.valueOf(getFileSize());
}

/**
 * There is no empty-string normalization here. The values are boxed for operationStarted4Attribute
 * and the event, while the undo log, change log and sync receive the primitive longs.
 */
public void setFileSize(long newValue) {
    if (repository.isTimeSliceActive() && !isShadowObject()) {
        checkTimeSliceTransaction(true); // check the current time slice transaction
        MDFFile2 shadowArtifact = getShadowArtifact(this, true);
        shadowArtifact.setFileSize(newValue);
    } else {
        if (!hasWriteAccess("fileSize"))
            return;
        long oldValue = this._fileSize;
        if (operationStarted4Attribute(MDFClassImpl.FILE_SIZE_ATTRIBUTE_INFO, Long.valueOf(this._fileSize), Long.valueOf(newValue))) {
            try {
                if (this._fileSize != newValue) {
                    this._fileSize = newValue;
                    if (needUndo()) {
                        logPropertySet(_fileSize_setMethod, oldValue, newValue);
                    }
                    if(mdfNeedChangeLog()){
                    	mdfChangeLogAttributeChange(this, "fileSize", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(needContainerSync()){
                    	syncAttributeChange(this, "fileSize", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationTime","systime");
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationUser","os.login");
                    }
                    if (needEvent())
                        firePropertySet("fileSize", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, Long.valueOf(oldValue), Long.valueOf(newValue));
                }
            } finally {
                operationFinished();
            }
        }
    }
}

/**
 * Long overload used by refSetValue; it rejects null explicitly before unboxing.
 */
public final void setFileSize(Long newValue) {
    if (newValue == null) throw new NullPointerException();
    setFileSize(newValue.longValue());
}

public final String getCheckSum() {
    if (repository.isTimeSliceActive()) {
        checkTimeSliceTransaction(false); // check the current time slice transaction
        if (!isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFFile2 shadowArtifact = getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.getCheckSum();
            }
        }
    }
    try {
	checkExists();
	if (!hasReadAccess("checkSum"))
		return null;
	return this._checkSum;
    }
    finally {
        releaseTimeSliceReadLock();
    }
}

/**
 * Same sequence as setFileID plus one extra step: before the field changes, the outermost package
 * may be told that this file changed.
 */
public final void setCheckSum(String newValue) {
    if (repository.isTimeSliceActive() && !isShadowObject()) {
        checkTimeSliceTransaction(true); // check the current time slice transaction
        MDFFile2 shadowArtifact = getShadowArtifact(this, true);
        shadowArtifact.setCheckSum(newValue);
    } else {
        newValue = handleEmptyString(newValue);
        if (!hasWriteAccess("checkSum"))
            return;
        String oldValue = this._checkSum;
        if (operationStarted4Attribute(MDFClassImpl.CHECK_SUM_ATTRIBUTE_INFO, this._checkSum, newValue)) {
            try {
                if (!equalsSafely(this._checkSum, newValue)) {
                	
		    // The dynamic load service is looked up only when the package has a database; without
		    // one, only the non-null rule below can mark the file.
		    IDynamicLoadService dls = null;
		    if (mdfGetOutermostPackage().getDB()!= null) {
			dls = mdfGetOutermostPackage().getDB().getDynamicLoadService();
		    }
		    // mark the file as changed when a new non-null value is set or while loading dynamically
                    if (
			    (!ObjectUtils.equalsSafely(oldValue, newValue)
		      && newValue != null) || 
		      (dls != null && dls.isDynamicLoadActive(null)))
                	((MDFOutermostPackageImpl) mdfGetOutermostPackage())
                	    .markFileAsChanged(this);
                    // markFileAsChanged runs before this assignment. Example: changing the
                    // checksum from "a" to "b" marks the file, while clearing it from "a" to null
                    // marks it only while dynamic load is active.
                    this._checkSum = newValue;
                    if (needUndo()) {
                        logPropertySet(_checkSum_setMethod, oldValue, newValue);
                    }
                    if(mdfNeedChangeLog()){
                    	mdfChangeLogAttributeChange(this, "checkSum", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(needContainerSync()){
                    	syncAttributeChange(this, "checkSum", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationTime","systime");
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationUser","os.login");
                    }
                    if (needEvent())
                        firePropertySet("checkSum", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                }
            } finally {
                operationFinished();
            }
        }
    }
}

public String getInferredIdentity() {
    if (repository.isTimeSliceActive()) {
        checkTimeSliceTransaction(false); // check the current time slice transaction
        if (!isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFFile2 shadowArtifact = getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.getInferredIdentity();
            }
        }
    }
    try {
	checkExists();
	if (!hasReadAccess("inferredIdentity"))
		return null;
	return this._inferredIdentity;
    }
    finally {
        releaseTimeSliceReadLock();
    }
}

/**
 * Same as setCheckSum, including the change marking. The change log, container sync and event use
 * CONFIGURATION_ATTRIBUTE, matching getFileAttributeKind for inferredIdentity.
 */
@Override
public void setInferredIdentity(String newValue) {
    if (repository.isTimeSliceActive() && !isShadowObject()) {
        checkTimeSliceTransaction(true); // check the current time slice transaction
        MDFFile2 shadowArtifact = getShadowArtifact(this, true);
        shadowArtifact.setInferredIdentity(newValue);
    } else {
        newValue = handleEmptyString(newValue);
        if (!hasWriteAccess("inferredIdentity"))
            return;
        String oldValue = this._inferredIdentity;
        if (operationStarted4Attribute(MDFClassImpl.INFERRED_IDENTITY_ATTRIBUTE_INFO, this._inferredIdentity, newValue)) {
            try {
                if (!equalsSafely(this._inferredIdentity, newValue)) {
                	
		    IDynamicLoadService dls = null;
		    if (mdfGetOutermostPackage().getDB()!= null) {
			dls = mdfGetOutermostPackage().getDB().getDynamicLoadService();
		    }
		    // mark the file as changed when a new non-null value is set or while loading dynamically
                    if (
			    (!ObjectUtils.equalsSafely(oldValue, newValue)
		      && newValue != null) || 
		      (dls != null && dls.isDynamicLoadActive(null)))
                	((MDFOutermostPackageImpl) mdfGetOutermostPackage())
                	    .markFileAsChanged(this);
                    this._inferredIdentity = newValue;
                    if (needUndo()) {
                        logPropertySet(_inferredIdentity_setMethod, oldValue, newValue);
                    }
                    if(mdfNeedChangeLog()){
                    	mdfChangeLogAttributeChange(this, "inferredIdentity", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(needContainerSync()){
                    	syncAttributeChange(this, "inferredIdentity", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationTime","systime");
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationUser","os.login");
                    }
                    if (needEvent())
                        firePropertySet("inferredIdentity", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, newValue);
                }
            } finally {
                operationFinished();
            }
        }
    }
}

/**
 * Gives a file its first inferred identity when its XMI id changes. All of these must hold: both
 * ids are present, the old id does not belong to a new object, the repository has not disabled
 * this handling, and no identity exists yet. Example: a stored object renamed from id A to B gets
 * a value derived from A; a later rename from B to C keeps that value, since the identity is then
 * non-null.
 */
@Override
protected void internalPostXmiIdChange(String oldId, String newId) 
{
    if (oldId != null && newId != null && 
    	!this.repository.getDB().isNewObject(oldId)) 
    { // not when converting a new object 
	if (!this.repository.isDisabledInferredIdentityHandling()) 
	{
	    String inferredIdentity = getInferredIdentity();
	    if (inferredIdentity == null) 
	    {
		String inferredIdentityValue = 
			    createInferredIdentityValue(oldId);
		setInferredIdentity(inferredIdentityValue);
	    }
	}
    }
}

/**
 * Delegates to the database of the outermost package, which derives the inferred identity value
 * from the given XMI id.
 */
private String createInferredIdentityValue(String oldId) {
	return this.mdfGetOutermostPackage().getDB().
	    createInferredIdentityValue(oldId);
}

/**
 * The Date is decoded from the five stored bytes on each call via getDateFromByte.
 */
public final Date getFileCreationTime() {
    if (repository.isTimeSliceActive()) {
        checkTimeSliceTransaction(false); // check the current time slice transaction
        if (!isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFFile2 shadowArtifact = getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.getFileCreationTime();
            }
        }
    }
    try {
	checkExists();
	if (!hasReadAccess("fileCreationTime"))
		return null;
	return getDateFromByte(_fileCreationTime_0, _fileCreationTime_1, _fileCreationTime_2, _fileCreationTime_3, _fileCreationTime_4);
    }
    finally {
        releaseTimeSliceReadLock();
    }
}

/**
 * Date setter: the old value is decoded from the bytes. Change detection compares the new Date
 * directly against the stored bytes with compareDateWithByteDate instead of comparing two Dates.
 */
public final void setFileCreationTime(Date newValue) {
    if (repository.isTimeSliceActive() && !isShadowObject()) {
        checkTimeSliceTransaction(true); // check the current time slice transaction
        MDFFile2 shadowArtifact = getShadowArtifact(this, true);
        shadowArtifact.setFileCreationTime(newValue);
    } else {
        if (!hasWriteAccess("fileCreationTime"))
            return;
        Date oldValue = getDateFromByte(_fileCreationTime_0, _fileCreationTime_1, _fileCreationTime_2, _fileCreationTime_3, _fileCreationTime_4);
        if (operationStarted4Attribute(MDFClassImpl.FILE_CREATION_TIME_ATTRIBUTE_INFO, oldValue, newValue)) {
            try {
                if (!compareDateWithByteDate(newValue, _fileCreationTime_0, _fileCreationTime_1, _fileCreationTime_2, _fileCreationTime_3, _fileCreationTime_4)) {
                    byte[] bytearr;
                    // All five fields are written from the encoded array. The null passed by
                    // cleanup also reaches this encoding when it differs from the stored bytes.
                    bytearr = getByteFromDate(newValue);
                    this._fileCreationTime_0 = bytearr[0];
                    this._fileCreationTime_1 = bytearr[1];
                    this._fileCreationTime_2 = bytearr[2];
                    this._fileCreationTime_3 = bytearr[3];
                    this._fileCreationTime_4 = bytearr[4];
                    if (needUndo()) {
                        logPropertySet(_fileCreationTime_setMethod, oldValue, newValue);
                    }
                    if(mdfNeedChangeLog()){
                    	mdfChangeLogAttributeChange(this, "fileCreationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(needContainerSync()){
                    	syncAttributeChange(this, "fileCreationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationTime","systime");
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationUser","os.login");
                    }
                    if (needEvent())
                        firePropertySet("fileCreationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                }
            } finally {
                operationFinished();
            }
        }
    }
}

/**
 * Same pattern as getFileCreationTime, applied to the last-modification bytes.
 */
public final Date getFileLastModificationTime() {
    if (repository.isTimeSliceActive()) {
        checkTimeSliceTransaction(false); // check the current time slice transaction
        if (!isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFFile2 shadowArtifact = getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.getFileLastModificationTime();
            }
        }
    }
    try {
	checkExists();
	if (!hasReadAccess("fileLastModificationTime"))
		return null;
	return getDateFromByte(_fileLastModificationTime_0, _fileLastModificationTime_1, _fileLastModificationTime_2, _fileLastModificationTime_3, _fileLastModificationTime_4);
    }
    finally {
        releaseTimeSliceReadLock();
    }
}

/**
 * Mirror of setFileCreationTime for the last-modification bytes.
 */
public final void setFileLastModificationTime(Date newValue) {
    if (repository.isTimeSliceActive() && !isShadowObject()) {
        checkTimeSliceTransaction(true); // check the current time slice transaction
        MDFFile2 shadowArtifact = getShadowArtifact(this, true);
        shadowArtifact.setFileLastModificationTime(newValue);
    } else {
        if (!hasWriteAccess("fileLastModificationTime"))
            return;
        Date oldValue = getDateFromByte(_fileLastModificationTime_0, _fileLastModificationTime_1, _fileLastModificationTime_2, _fileLastModificationTime_3, _fileLastModificationTime_4);
        if (operationStarted4Attribute(MDFClassImpl.FILE_LAST_MODIFICATION_TIME_ATTRIBUTE_INFO, oldValue, newValue)) {
            try {
                if (!compareDateWithByteDate(newValue, _fileLastModificationTime_0, _fileLastModificationTime_1, _fileLastModificationTime_2, _fileLastModificationTime_3, _fileLastModificationTime_4)) {
                    byte[] bytearr;
                    bytearr = getByteFromDate(newValue);
                    this._fileLastModificationTime_0 = bytearr[0];
                    this._fileLastModificationTime_1 = bytearr[1];
                    this._fileLastModificationTime_2 = bytearr[2];
                    this._fileLastModificationTime_3 = bytearr[3];
                    this._fileLastModificationTime_4 = bytearr[4];
                    if (needUndo()) {
                        logPropertySet(_fileLastModificationTime_setMethod, oldValue, newValue);
                    }
                    if(mdfNeedChangeLog()){
                    	mdfChangeLogAttributeChange(this, "fileLastModificationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(needContainerSync()){
                    	syncAttributeChange(this, "fileLastModificationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationTime","systime");
                    }
                    if(mdfNeedChangeDocumentation()){
                    	mdfSetAutoValueLastModification("lastModificationUser","os.login");
                    }
                    if (needEvent())
                        firePropertySet("fileLastModificationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                }
            } finally {
                operationFinished();
            }
        }
    }
}

/**
 * Declared Java type of each file attribute for generic access. fileSize is reported as Long,
 * matching the boxing in mdfGetValue and the cast in mdfSetValue.
 */
@Override
public Class<?> mdfGetFeatureType(String feature) {
	if ("checkSum".equals(feature)) {
				return String.class;
	}
	if ("fileLastModificationTime".equals(feature)) {
				return Date.class;
	}
	if ("fileCreationTime".equals(feature)) {
				return Date.class;
	}
	if ("fileSize".equals(feature)) {
				return Long.class;
	}
	if ("origFileName".equals(feature)) {
				return String.class;
	}
	if ("fileID".equals(feature)) {
				return String.class;
	}
	if ("inferredIdentity".equals(feature)) {
				return String.class;
	}
	return super.mdfGetFeatureType(feature);
}

/**
 * Copies data from another object after the superclass has copied its part. File attributes are
 * taken only when the source is an MDFFile2 and the target meta class is MDFFile2 or a subtype.
 * inferredIdentity is not among the copied values, so this object keeps its own.
 */
@Override
public void mdfReplaceData(MDFObject object, Class<?> metaClass) {
	super.mdfReplaceData(object, metaClass);
	if (object instanceof MDFFile2 && MDFFile2.class.isAssignableFrom(metaClass)) {
		MDFFile2 src = (MDFFile2) object;
                setFileID(src.getFileID());
                setOrigFileName(src.getOrigFileName());
                setFileSize(src.getFileSize());
                setCheckSum(src.getCheckSum());
                setFileCreationTime(src.getFileCreationTime());
                setFileLastModificationTime(src.getFileLastModificationTime());
	}
}

/**
 * getInternalAttributeKind is asked first; the superclass answers only when it returns null.
 */
@Override
public AttributeKind mdfGetAttributeKind(String feature) {
	AttributeKind attributeKind = getInternalAttributeKind(feature);
	if (attributeKind != null) {
		return attributeKind;
	}
	return super.mdfGetAttributeKind(feature);
}

	/**
	 * Static kind table for the seven file attributes: inferredIdentity is
	 * CONFIGURATION_ATTRIBUTE, the rest are NON_FINALIZABLE_VERSION_ATTRIBUTE, and any other name
	 * yields null. The setters pass the same kinds to the change log, sync and events.
	 */
	public static AttributeKind getFileAttributeKind(String feature) {
		if ("checkSum".equals(feature))
		return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
		if ("fileLastModificationTime".equals(feature))
		return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
		if ("fileCreationTime".equals(feature))
		return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
		if ("fileSize".equals(feature))
		return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
		if ("fileID".equals(feature))
		return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
		if ("origFileName".equals(feature))
		return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
		if ("inferredIdentity".equals(feature))
			return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
		return null;
	}

/**
 * Copies the file attributes onto the destination through its public setters, so the destination's
 * own time slice, access and undo handling apply; only MDFFileImpl2 destinations receive them.
 * Inferred identity follows the clone environment rules, and then the superclass copies its part.
 */
@Override
protected void cloneAttributes(MDFObject destination,
        CloneEnvironment cloneEnvironment)
{
    if (destination instanceof MDFFileImpl2) 
    {
		((MDFFileImpl2) destination).setCheckSum(getCheckSum());
		((MDFFileImpl2) destination).setFileLastModificationTime(getFileLastModificationTime());
		((MDFFileImpl2) destination).setFileCreationTime(getFileCreationTime());
		((MDFFileImpl2) destination).setFileSize(getFileSize());
		((MDFFileImpl2) destination).setOrigFileName(getOrigFileName());
		((MDFFileImpl2) destination).setFileID(getFileID());
		cloneInferredIdentityAttribute(destination, cloneEnvironment);
	}
	super.cloneAttributes(destination, cloneEnvironment);
}

/**
 * Decides whether inferred identity is cloned. Into a foreign outermost package it is copied only
 * under the useInferredIdentity strategy; within the same package it is always handled. The reuse
 * flag is read up front for the rule applied later.
 */
protected void cloneInferredIdentityAttribute(MDFObject destination,
        CloneEnvironment cloneEnvironment)
{
    boolean reuseClone = cloneEnvironment.isReuse(this);
    if (cloneEnvironment._foreignDestinationOutermostPackage) 
    {
	    CloneEnvironment.FileCloningStrategy fileCloneStrategy = 
		cloneEnvironment._fileCloningStrategy;
	    switch (fileCloneStrategy) 
	    {
	    case useInferredIdentity:
                internalCloneInferredIdentityAttribute(destination, 
                        reuseClone);
		break;

	    default:
			break;
		}
	} else 
	{
	    internalCloneInferredIdentityAttribute(destination, reuseClone);
	}
}

/**
 * An existing inferred identity is copied as is. Without one, and only when a file resource
 * exists, the destination gets a fresh value derived from this object's XMI id if the resource has
 * no local copy or the clone is reused; otherwise the destination's identity is left as it was.
 * The cast relies on cloneAttributes having checked the destination type.
 */
protected void internalCloneInferredIdentityAttribute(MDFObject destination,
        boolean isReuseClone)
{
    if (getInferredIdentity() != null) 
    {
	((MDFFileImpl2) destination).setInferredIdentity(
		getInferredIdentity());
    } else if (getFile() != null) 
    {
	if (!getFile().hasLocalCopy() || isReuseClone) 
	{
	    // by default new identity value
	    ((MDFFileImpl2) destination).setInferredIdentity(
		    createInferredIdentityValue(this.mdfGetXMIID()));
	}
    }
}

/**
 * Adds each file attribute under its fully qualified key, converted with getStringValue, before
 * the superclass adds its own. Values come through the getters, so time slices and read access
 * affect them.
 */
@Override
public void mdfGetAttributes(Map<String,String> attributes) {
	attributes.put("vellavex.mm.commoncore.AbstractFile.fileID", getStringValue(getFileID()));
	attributes.put("vellavex.mm.commoncore.AbstractFile.origFileName", getStringValue(getOrigFileName()));
	attributes.put("vellavex.mm.commoncore.AbstractFile.fileSize", getStringValue(getFileSize()));
	attributes.put("vellavex.mm.commoncore.AbstractFile.checkSum", getStringValue(getCheckSum()));
	attributes.put("vellavex.mm.commoncore.AbstractFile.fileCreationTime", getStringValue(getFileCreationTime()));
	attributes.put("vellavex.mm.commoncore.AbstractFile.fileLastModificationTime", getStringValue(getFileLastModificationTime()));
	attributes.put("vellavex.mm.commoncore.AbstractFile.inferredIdentity", getStringValue(getInferredIdentity()));
	super.mdfGetAttributes(attributes);
}

/**
 * Binary layout: each string is a presence boolean followed by writeUTF when non-null, dates are
 * their five raw bytes, and size is a long. The order is checkSum, last-modification, creation,
 * size, origFileName, fileID, inferredIdentity, then superclass data, and any reader must follow
 * it. writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
 */
@Deprecated
@Override
protected void writeArtifact(ObjectOutputStream writer, 
                        MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) 
                                                    throws IOException 
{
        if (_checkSum != null) {
                writer.writeBoolean(true);
                writer.writeUTF(_checkSum);
        } else { writer.writeBoolean(false); }
        writer.writeByte(_fileLastModificationTime_0);
        writer.writeByte(_fileLastModificationTime_1);
        writer.writeByte(_fileLastModificationTime_2);
        writer.writeByte(_fileLastModificationTime_3);
        writer.writeByte(_fileLastModificationTime_4);
        writer.writeByte(_fileCreationTime_0);
        writer.writeByte(_fileCreationTime_1);
        writer.writeByte(_fileCreationTime_2);
        writer.writeByte(_fileCreationTime_3);
        writer.writeByte(_fileCreationTime_4);
        writer.writeLong(_fileSize);
        if (_origFileName != null) {
                writer.writeBoolean(true);
                writer.writeUTF(_origFileName);
        } else { writer.writeBoolean(false); }
        if (_fileID != null) {
                writer.writeBoolean(true);
                writer.writeUTF(_fileID);
        } else { writer.writeBoolean(false); }
        if (_inferredIdentity != null) {
                writer.writeBoolean(true);
                writer.writeUTF(_inferredIdentity);
        } else { writer.writeBoolean(false); }
        super.writeArtifact(writer, saveEnvironment);
}

/**
 * Writes the raw fields in the same order readAttributes consumes them: checkSum,
 * last-modification, creation, size, origFileName, fileID, inferredIdentity, then superclass
 * attributes. Adding or reordering an attribute requires changing both methods together.
 */
@Override
protected void writeAttributes(IMDFModelSerializationWriter writer)
		throws IOException {
	writer.writeStringAttribute(_checkSum);
	writer.writeMDFDateAttribute(_fileLastModificationTime_0, _fileLastModificationTime_1, _fileLastModificationTime_2, _fileLastModificationTime_3, _fileLastModificationTime_4);
	writer.writeMDFDateAttribute(_fileCreationTime_0, _fileCreationTime_1, _fileCreationTime_2, _fileCreationTime_3, _fileCreationTime_4);
	writer.writeLongAttribute(_fileSize);
	writer.writeStringAttribute(_origFileName);
	writer.writeStringAttribute(_fileID);
	writer.writeStringAttribute(_inferredIdentity);
	super.writeAttributes(writer);
}

/**
 * Assigns fields directly, bypassing the setters. Loading therefore records no undo, change log or
 * events, and skips access checks and time slice forwarding.
 */
@Override
protected void readAttributes(IMDFModelSerializationReader reader)
		throws IOException {
	_checkSum = reader.readStringAttribute();
	byte[] bytearr;
	// Each date attribute arrives as a byte array whose first five entries fill the five fields.
	bytearr = reader.readMDFDateAttribute();
	_fileLastModificationTime_0 = bytearr[0];
	_fileLastModificationTime_1 = bytearr[1];
	_fileLastModificationTime_2 = bytearr[2];
	_fileLastModificationTime_3 = bytearr[3];
	_fileLastModificationTime_4 = bytearr[4];
	bytearr = reader.readMDFDateAttribute();
	_fileCreationTime_0 = bytearr[0];
	_fileCreationTime_1 = bytearr[1];
	_fileCreationTime_2 = bytearr[2];
	_fileCreationTime_3 = bytearr[3];
	_fileCreationTime_4 = bytearr[4];
	_fileSize = reader.readLongAttribute();
	_origFileName = reader.readStringAttribute();
	_fileID = reader.readStringAttribute();
	_inferredIdentity = reader.readStringAttribute();
	super.readAttributes(reader);
}

// Moves the resource file along when the container switch changes the UUID
@Override
public void mdfSwitchToMDFContainer(MContainer<?> toContainer) {
	// The resource file and UUID are captured before the superclass switch, because getFile and
	// getUUID are read again afterwards to find the destination.
	boolean moveFile = false;
	File fromResourceFile = null;
	IMDFResource fromResource = getFile();
	if (fromResource != null)
		fromResourceFile = fromResource.getFile();
	String uuid = getUUID();
	super.mdfSwitchToMDFContainer(toContainer);
	// A move is needed only when a regular file existed before and the UUID changed. Example: with
	// UUID u1 and an existing file, a switch that changes the UUID to u2 renames the file to the
	// path getFile reports after the switch.
	moveFile = fromResourceFile != null && fromResourceFile.isFile()
			&& !getUUID().equals(uuid);
	if (!moveFile)
		return;
	File toResourceFile = null;
	IMDFResource toResource = getFile();
	if (toResource != null)
		toResourceFile = toResource.getFile();
	// Each failure below is logged and ends the method without throwing, so the caller is not told
	// that the file stayed in place.
	if (toResourceFile == null) {
		Log.log(new Status(IStatus.WARNING, "vellavex.mdf", Messages
				.getString(
						"MDFFileImpl2.warning.missingResourceAfterUuuidChange", //$NON-NLS-1$
						this.getUUID())));
		return;
	}
	if (toResourceFile.equals(fromResourceFile))
		return;
	// Missing parent folders are created first; if that fails, the method stops before any rename.
	if (!toResourceFile.getParentFile().isDirectory())
		if (!toResourceFile.getParentFile().mkdirs()) {
			Log
					.log(new Status(IStatus.ERROR, "vellavex.mdf", Messages
							.getString(
									"MDFFileImpl2.error.folderCreation", //$NON-NLS-1$
									toResourceFile.getParent(), this.getUUID())));
			return;
		}
	// File.renameTo returns false instead of throwing when the move fails; that outcome is logged
	// here.
	if (fromResourceFile == null || !fromResourceFile.renameTo(toResourceFile)) {
		Log
				.log(new Status(IStatus.ERROR, "vellavex.mdf", Messages
						.getString(
								"MDFFileImpl2.error.movingFile", //$NON-NLS-1$
								getUUID(), fromResourceFile, toResourceFile)));
		return;
	}
	// Even after a successful rename, the target is checked to be a regular file and an error is
	// logged otherwise.
	if (!toResourceFile.isFile())
		Log
				.log(new Status(IStatus.ERROR, "vellavex.mdf", Messages
						.getString(
								"MDFFileImpl2.error.missginFile", //$NON-NLS-1$
								toResourceFile, this.getUUID())));
}

/**
 * Initial values agree with the field defaults: 0 as a long for fileSize and null for the rest;
 * other names go to the superclass.
 */
@Override
public Object mdfGetInitialValue(String attr) {
	switch (attr) {
	case "checkSum":
		return null;
	case "fileLastModificationTime":
		return null;
	case "fileCreationTime":
		return null;
	case "fileSize":
		return (long) 0;
	case "origFileName":
		return null;
	case "fileID":
		return null;
	case "inferredIdentity":
		return null;
	default:
		break;
	}
	return super.mdfGetInitialValue(attr);
}

/**
 * After the superclass commit, copies every raw field from the shadow artifact into this object,
 * bypassing the setters, so no undo, change log or event is produced. The cast requires the shadow
 * to be an MDFFileImpl2.
 */
@Override
protected void internalCommit(IShadowableObject shadowArtifact) {
    super.internalCommit(shadowArtifact);
    MDFFileImpl2 avoidShadowArtifact = (MDFFileImpl2) shadowArtifact;
    this._checkSum = avoidShadowArtifact._checkSum;
    this._fileCreationTime_0 = avoidShadowArtifact._fileCreationTime_0;
    this._fileCreationTime_1 = avoidShadowArtifact._fileCreationTime_1;
    this._fileCreationTime_2 = avoidShadowArtifact._fileCreationTime_2;
    this._fileCreationTime_3 = avoidShadowArtifact._fileCreationTime_3;
    this._fileCreationTime_4 = avoidShadowArtifact._fileCreationTime_4;
    this._fileLastModificationTime_0 = avoidShadowArtifact._fileLastModificationTime_0;
    this._fileLastModificationTime_1 = avoidShadowArtifact._fileLastModificationTime_1;
    this._fileLastModificationTime_2 = avoidShadowArtifact._fileLastModificationTime_2;
    this._fileLastModificationTime_3 = avoidShadowArtifact._fileLastModificationTime_3;
    this._fileLastModificationTime_4 = avoidShadowArtifact._fileLastModificationTime_4;
    this._fileSize = avoidShadowArtifact._fileSize;
    this._origFileName = avoidShadowArtifact._origFileName;
    this._fileID = avoidShadowArtifact._fileID;
    this._inferredIdentity = avoidShadowArtifact._inferredIdentity;
}

/**
 * Runs a UUID change with dynamic loading and scoping disabled, then moves the files whose UUIDs
 * changed. The delta purpose key includes this object's hashCode.
 */
void setUuidAndListenOnUuidChangeAndMoveAfectedFiles(ICallable<Void, Exception> internallSetUUIDCallable) throws Exception {
    String deltaPurpose = MDFObjectImpl.class.getSimpleName() + 
    	"#uuid_changes_set_internal_uuid#" + this.hashCode();
    // Created lazily; it also stays in place between calls when the last run collected nothing.
    if (_refUuidNew2OldMapping == null) 
    {
	_refUuidNew2OldMapping = new HashMap<String, String>();
    }

    // Both guards are closed in reverse order when the block ends, even after an exception.
    try (MDFOutermostPackageImpl.MDFAutoCloseable dynamicLoadAutoCloseable = 
        this.repository.execWithDynamicLoadDisabled();
        MDFOutermostPackageImpl.MDFAutoCloseable scopedIDAutoCloseable =
        repository.getMdfScopeHandler().execWithDisabledScope();)
    {
	try {
	    // With no delta registered under this purpose, the helper receives the purpose, the
	    // mapping to fill and the callable; with one present, the callable runs directly.
	    if (this.repository.getDelta(deltaPurpose) == null)
	    {
		FileExportImportHelper.runListenOnUUIDChangesOnFileArtifacts(
			this.repository, deltaPurpose, _refUuidNew2OldMapping,
			internallSetUUIDCallable);
	    } else 
	    {
		internallSetUUIDCallable.call();
	    }
	} finally {
	    // Checked again after the call, even on failure. Files are moved only when no delta under
	    // this purpose remains and the mapping has entries, after which the mapping is dropped.
	    if (this.repository.getDelta(deltaPurpose) == null) 
	    {
		if (!_refUuidNew2OldMapping.isEmpty()) 
		{
		    moveFileOnUUIDChange(_refUuidNew2OldMapping);
		    // reset for the next UUID change
		    _refUuidNew2OldMapping = null; 
		}
	    }
	}
    }
}

/**
 * When moving files on UUID change is disabled, the superclass sets the UUID directly. Otherwise
 * the superclass call is wrapped in a callable so that it runs inside the listening and moving
 * logic of setUuidAndListenOnUuidChangeAndMoveAfectedFiles.
 */
@Override
protected void mdfInternalSetUUID(final String elementUuid, 
	final boolean autoExtractContainerInformation, final MDFObjectImpl referencedObj, 
	final String uuid) 
{
    if (this.repository.isMovingOfFileOnUuidChangeDisabled())
    {
	super.mdfInternalSetUUID(elementUuid, autoExtractContainerInformation, referencedObj,
		uuid);
	return;
    }
    try  
    {
	ICallable<Void, Exception> internallSetUUIDCallable = 
	    new ICallable<Void, Exception> () 
        {
	    public Void call() throws Exception 
	    {
		// The qualified super call reaches MDFFileImpl's implementation from inside the anonymous
		// class instead of recursing into this override.
		MDFFileImpl2.super.mdfInternalSetUUID(elementUuid, autoExtractContainerInformation, 
			referencedObj, uuid);
		return null;
	    }
	};
	setUuidAndListenOnUuidChangeAndMoveAfectedFiles( 
		internallSetUUIDCallable);
    } catch (Exception e) 
    {
	// Any exception, checked or unchecked, leaves this method wrapped in a RuntimeException.
	throw new RuntimeException(e);
    }
}

/**
 * Returns the live map, not a copy; it is null before the first UUID change and after files were
 * moved.
 */
@Override
public Map<String, String> getUUIDMapping() 
 {
    return this._refUuidNew2OldMapping;
}
}
