package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.exception.MDFReuseRelativeRevisionNotAllowedException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.ComposedUUIDUtilMDF;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.model.MDFOwnershipViolationException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.OwnershipUtilMdf;
import ru.jallezo.mdf.ownership.impl.AttributeOwnershipValidationInfo;
import ru.jallezo.mdf.ownership.impl.OwnershipEvaluator;
import ru.jallezo.mdf.ownership.impl.OwnershipRangeCalculator;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject, Cloneable {
   /** The owner of the model element */
   protected       Object           _mdfElementOwner              = null;
   /** The owner relation information.
    */
   protected       MDFRelationInfo _mdfElementOwnerRelationInfo = null;
   /** The container of this object. */
   protected        MContainer<?>    _mdfContainer;

   @Override
   public boolean mdfCanBeContextFreezingPoint() {
      return false;
   }

   @Override
   public boolean mdfIsContextFreezingPoint() {
      return mdfIsModelRoot();
   }

   @Override
   public void mdfSetContextFreezingPoint(boolean contextFreezingPoint) {
      throw new UnsupportedOperationException("Context Freezing Point can not be set on artifact with UUID " + getUUID());
   }

   @Override
   public boolean mdfIsContextFreezingPointAttribute(final String attributeName) {
      return false;
   }

   @Override
   public MDFClass mdfGetClass() {
      return (MDFClass)refGetClass();
   }

   @Override
   public String mdfGetFeatureOfContextNameAttribute() {
      return null;
   }

   @Override
   public String mdfGetContextName() {
      return null;
   }

   @Override
   public String mdfGetName() {
      return refGetElementName();
   }

   @Override
   public MDFOwnershipEnum getOwnershipRecursive() {
      final MDFObject ownershipDefiningArtifact = getOwnershipDefiningArtifact();

      final MDFOwnershipEnum ownershipRecursive = getOwnershipRecursive(ownershipDefiningArtifact);

      return ownershipRecursive;
   }

   public static MDFOwnershipEnum getOwnershipRecursive(final MDFObject ownershipDefiningArtifact) {
      MDFOwnershipEnum artifactOwnershipEnum = MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP;

      if (ownershipDefiningArtifact != null) {
         artifactOwnershipEnum = ownershipDefiningArtifact.mdfGetArtifactOwnership();
      }
      return artifactOwnershipEnum;
   }

   @Override
   public MDFObject getOwnershipDefiningArtifact() {
      final MDFObject ownershipDefiningArtifact = OwnershipRangeCalculator.getOwnershipDefiningArtifact(this, getOwnershipEvaluator());

      return ownershipDefiningArtifact;
   }

   @Override
   public boolean isInOwnershipScope() {
      final MDFObject mdfObject = getOwnershipDefiningArtifact();
      if (mdfObject == null) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * @return the ownership evaluator of the outermost package of this instance.
    */
   private IDetailedOwnershipEvaluator getOwnershipEvaluator() {
      final IDetailedOwnershipEvaluator ownershipEvaluator = mdfGetOutermostPackage().getOwnershipEvaluator();
      return ownershipEvaluator;
   }

   @Override
   public boolean mdfArtifactIsChangeableBecauseOfOwnership() {
      return mdfArtifactIsChangeableBecauseOfOwnership(null);
   }

   @Override
   public boolean mdfArtifactIsChangeableBecauseOfOwnership(final String featureName) {
      if (!this.repository.isCheckAccess() || this.repository.getOwnershipEvaluator() == null || this.refIsRemoved()) {
         return true;
      }

      final MDFObject ownershipDefiningArtifact = OwnershipUtilMdf.getOwnershipDefiningArtifact(this);
      final MDFOwnershipEnum artifactOwnershipEnum = getOwnershipRecursive(ownershipDefiningArtifact);

      final AttributeOwnershipValidationInfo validate = new AttributeOwnershipValidationInfo(this, featureName, artifactOwnershipEnum);
      final OwnershipEvaluator evaluator = new OwnershipEvaluator(validate);
      final boolean evaluate = evaluator.evaluate();
      return evaluate;
   }


   /**
    * Reports the missing ownership of the given mdfObject.
    * If the repository ignores check-in states and locks, the missing ownership is recorded there,
    * otherwise a MDFOwnershipViolationException is thrown.
    * 
    * @param objectToCheck
    * @param mdfFeature the feature to be checked
    * @throws MDFOwnershipViolationException
    */
   public static void mdfReportMissingOwnership(final MDFOutermostPackageImpl outermostPackage, final MDFObject objectToCheck,
         final String mdfFeature) {
      MDFObject ownershipDefiningArtifact = objectToCheck.getOwnershipDefiningArtifact();
      if (ownershipDefiningArtifact == null) {         
         Log.warning("Ownership defining artifact not found for: " + objectToCheck.getUUID());
         ownershipDefiningArtifact = objectToCheck;
      }
      if (outermostPackage.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
         outermostPackage.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(MDFObjectWrapper.wrap(ownershipDefiningArtifact),
               ModifiableState.OWNERSHIP);
      } else {
         throw new MDFOwnershipViolationException(MessageFormat.format("This application has not the ownership of the mdfObject with uuid {0}",
               objectToCheck.getUUID()), objectToCheck);
      }
   }

   @Override
   public MDFOwnershipEnum mdfGetArtifactOwnership() {
      return getOwnership();
   }

   protected String getStringValue(final Object object) {
      return MDFObjectUtil.getStringValue(object);
   }

   @Override
   public void mdfGetAttributes(final Map<String, String> attributes) {
      if (mdfGetOutermostPackage().hasQuickAttributeAccess()) {
         attributes.put("ru.jallezo.mdf.ext.MDFObject.nameUniquenessSuffix", getNameUniquenessSuffix());
      } else {
         try {
            attributes.putAll(((XMI11WriterSAX2) mdfGetOutermostPackage().getBridge().getXMIWriter()).getAttributes(this));
         } catch (final SAXException e) {
            Log.logException("", e);
         }
      }
   }

   protected void logArtifactReused() {
      if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
         this.repository._ignoreCheckInStatedAndLocksResult.addReusedArtefact(this);
      }
      checkReuseAllowed();
   }

   private void checkReuseAllowed() {
      final IMDFModelAccess<?, ?> db = this.repository.getDB();
      if (db == null) {
         return;
      }
      if (ComposedUUIDUtilMDF.isRelativeRevision(this)) {
         final boolean isRelativeRevisionReuseAllowed = db.getDatabaseSupportKnowledge().isRelativeRevisionReuseAllowed();
         if (isRelativeRevisionReuseAllowed) {
            // allowed
            return;
         }
         if (this.repository.isReuseRelativeRevisionNotAllowedExceptionDisabled()) {
            return;
         }
         final MDFReuseRelativeRevisionNotAllowedException exception = MDFReuseRelativeRevisionNotAllowedException.buildException(this);
         throw exception;
      }
   }

   @Override
   public void logArtifactReusedOnReplace() {
      logArtifactReused();
   }

   @Deprecated
   protected void writeArtifact(ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
      // unused entry, always false
      outputStream.writeBoolean(false);

      // Write the nameUniquenessSuffix
      if (this.repository.mdfSupportsNameUniquenessSuffix()) { // only if supported
         String nameUniquenessSuffix = mdfGetNameUniquenessSuffix();

         if (nameUniquenessSuffix != null) {
            outputStream.writeBoolean(true);
            outputStream.writeUTF(nameUniquenessSuffix);
         } else {
            outputStream.writeBoolean(false);
         }
      }

      // Write container information when the model supports a container architecture
      if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
         outputStream.writeInt(saveEnvironment.getContainerID(this._mdfContainer));
         outputStream.writeInt(this._mdfContainer.mdfGetContainedSize());

         outputStream.writeBoolean(this._mdfContainer.mdfGetRoot() == this);

         // Write information about the parent container
         final MContainer<?> parentContainer = this._mdfContainer.mdfGetParentContainer();
         if (parentContainer != null) {
            outputStream.writeBoolean(true);
            outputStream.writeInt(saveEnvironment.getContainerID(parentContainer));
         } else {
            outputStream.writeBoolean(false);
         }
      }

      if (saveEnvironment.isSaveOnlyDefaultStatusFlags()) {
         outputStream.writeInt(96);
      } else {
         // Get ObjectStatus flags
         int objectStatusFlags = getObjectStatusFlags();
         if (saveEnvironment.getSerializationObjectFlagProvider() != null) {
            boolean invisibleReuseFlag = saveEnvironment.getSerializationObjectFlagProvider().getInvisibleReuseFlag(this);
            if (invisibleReuseFlag) {
               objectStatusFlags = ObjectStatusFlagsUtil.setFlags(objectStatusFlags, 2097152);
            } else {
               objectStatusFlags = ObjectStatusFlagsUtil.clearFlags(objectStatusFlags, 2097152);
            }
         }

         // Write flags
         outputStream.writeInt(objectStatusFlags);
      }
   }

   /**
    * Writes all object attributes: the global working directory, the name uniqueness suffix
    * (if supported), the container (if supported) and the object status flags.
    *
    * @param writer the writer
    */
   protected void writeAttributes(IMDFModelSerializationWriter writer) throws IOException {
      writer.writeStringAttribute(mdfGetGlobalWorkingDirectory());

      if (this.repository.mdfSupportsNameUniquenessSuffix()) { // only if supported
         writer.writeStringAttribute(mdfGetNameUniquenessSuffix());
      }

      // Write container information when the model supports a container architecture
      if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
         if (this._mdfContainer == null) {
            throw new NullPointerException("Container is not set. Type: " + mdfGetClass() + " - UUID: " + mdfGetUUID() + " - XMIID: " + mdfGetXMIID());
         }

         final boolean isRoot = this._mdfContainer.mdfGetRoot() == getReferenceObjectForTimeSlice(this);
         writer.writeMDFContainer(this._mdfContainer, isRoot);
      }

      // Write flags
      writer.writeObjectStatusFlags(this, this._objectStatusFlags);
   }

   /**
    * Writes the owner relation.
    * 
    * @param outputStream the stream which stores the data
    * @param saveEnvironment the serialization environment
    * @throws IOException this exception must be handled by the caller
    */
   @Deprecated
   protected void writeRelations(ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
      if (this._mdfElementOwner != null) {
         outputStream.writeBoolean(true);
         if (!saveEnvironment.containsObjectID(this._mdfElementOwner)) {
            final MDFObject mdfObject = (MDFObject)this._mdfElementOwner;
            outputStream.writeBoolean(true);
            outputStream.writeShort(saveEnvironment.getProxyTypeProvider().getProxyType(mdfObject));
            outputStream.writeUTF(mdfObject.getUUID());
            outputStream.writeUTF(mdfObject.getXMIID());
         } else {
            outputStream.writeBoolean(false);
            outputStream.writeInt(saveEnvironment.getObjectID(this._mdfElementOwner));
         }

         outputStream.writeUTF(this._mdfElementOwnerRelationInfo.getName());
      } else {
         outputStream.writeBoolean(false);
      }

   }

   protected void writeRelations(IMDFModelSerializationWriter writer) throws IOException {
      writer.writeParentRelation(this._mdfElementOwner, this._mdfElementOwnerRelationInfo);
   }

   /**
    * Reads all object attributes in the order written by writeAttributes: the global working
    * directory, the name uniqueness suffix (if supported), the container (if supported) and
    * the object status flags.
    *
    * @param reader the reader
    * @throws IOException this exception must be handled by the caller
    */
   protected void readAttributes(IMDFModelSerializationReader reader) throws IOException {
      // the global working directory is read but not used
      reader.readStringAttribute();

      if (this.repository.mdfSupportsNameUniquenessSuffix()) { // only if supported
         final String nameUniquenessSuffix = reader.readStringAttribute();
         if (nameUniquenessSuffix != null) {
            final MDFVolatileMap map = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
            map.silentPut(this, nameUniquenessSuffix);
         }
      }

      // Read container information when the model supports a container architecture
      if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
         reader.readMDFContainer(this);
      }

      // register this object as a root if it is one
      if (mdfIsModelRoot()) {
         this.repository.addRoot(getReferenceObjectForTimeSlice(this));
      }

      this._objectStatusFlags = reader.readObjectStatusFlags(this._objectStatusFlags);
   }

   protected void readRelations(IMDFModelSerializationReader reader) throws IOException {
      reader.readParentRelation(this);
   }

   @Deprecated
   protected void readRelations(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream) throws IOException {
      if (inputStream.readBoolean()) {
         if (inputStream.readBoolean()) {
            short identifier = inputStream.readShort();
            String uuid = inputStream.readUTF();
            String xmiid = inputStream.readUTF();

            Object object = repository.getLoadedXMIID2MDFObject().get(xmiid);

            if (object == null) {
               // the owner is not loaded in the repository, so a proxy is used
               this._mdfElementOwner = MDFOutermostPackageImpl.buildProxy(identifier, uuid, xmiid, this.repository);
            }
         } else {
            this._mdfElementOwner = serializationEnvironment.getObjectForID(inputStream.readInt());
         }

         this._mdfElementOwnerRelationInfo = mdfGetClass().mdfGetRelationInfo(inputStream.readUTF());

         if (this._mdfElementOwner instanceof MDFObject) {
            serializationEnvironment.fireRelationCreated(this._mdfElementOwnerRelationInfo._featureName, getXMIID(),
                  ((MDFObject)this._mdfElementOwner).getXMIID(), -1);
         }
      }
   }

   @Deprecated
   protected void internalWriteMultiRelation(Collection<?> collection, ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment)
         throws IOException {
      if (collection != null) {
         Collection<?> objects = null;

         if (this.repository.isVisibleObjectsFilterActive()) {
            objects = collection;
         } else {
            objects = ((MDFListImpl<?>)collection).internalGetList();
         }

         outputStream.writeBoolean(true);
         outputStream.writeInt(objects.size());
         for (final Object object : objects) {

            if (object instanceof AbstractMDFObjectProxy) {
               final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)object;
               outputStream.writeBoolean(true);
               outputStream.writeShort(proxy.getSerializationIdentifier());
               outputStream.writeUTF(proxy.getUuid());
               outputStream.writeUTF(proxy.getXmiid());
            } else if (!saveEnvironment.containsObjectID(object)) {
               final MDFObject mdfObject = (MDFObject)object;
               outputStream.writeBoolean(true);
               outputStream.writeShort(saveEnvironment.getProxyTypeProvider().getProxyType(mdfObject));
               outputStream.writeUTF(mdfObject.getUUID());
               outputStream.writeUTF(mdfObject.getXMIID());
            } else {
               outputStream.writeBoolean(false);
               outputStream.writeInt(saveEnvironment.getObjectID(object));
            }
         }
      } else {
         outputStream.writeBoolean(false);
      }
   }

   @Deprecated
   protected void internalWriteSingleRelation(final Object targetObject, final ObjectOutputStream outputStream,
         final MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
      Object object = null;

      if (this.repository.isVisibleObjectsFilterActive()) {
         if (targetObject != null && isObjectVisible(targetObject)) {
            object = targetObject;
         }
      } else {
         object = targetObject;
      }

      if (object != null) {
         outputStream.writeBoolean(true);
         if (object instanceof AbstractMDFObjectProxy) {
            final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)object;
            outputStream.writeBoolean(true);
            outputStream.writeShort(proxy.getSerializationIdentifier());
            outputStream.writeUTF(proxy.getUuid());
            outputStream.writeUTF(proxy.getXmiid());
         } else if (!saveEnvironment.containsObjectID(object)) {
            final MDFObject mdfObject = (MDFObject)object;
            outputStream.writeBoolean(true);
            outputStream.writeShort(saveEnvironment.getProxyTypeProvider().getProxyType(mdfObject));
            outputStream.writeUTF(mdfObject.getUUID());

            outputStream.writeUTF(mdfObject.getXMIID());
         } else {
            outputStream.writeBoolean(false);
            outputStream.writeInt(saveEnvironment.getObjectID(object));
         }
      } else {
         outputStream.writeBoolean(false);
      }
   }

   @Deprecated
   protected Object internalReadSingleRelation(ObjectInputStream inputStream, MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment)
         throws IOException {
      if (inputStream.readBoolean()) {
         if (inputStream.readBoolean()) {
            return MDFOutermostPackageImpl.buildProxy(inputStream.readShort(), inputStream.readUTF(), inputStream.readUTF(), this.repository);
         }
         return serializationEnvironment.getObjectForID(inputStream.readInt());
      } else {
         return null;
      }
   }

   @Deprecated
   protected Object internalReadSingleRelation(ObjectInputStream inputStream, final String roleName, final String oppositeRoleName,
         MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment) throws IOException {
      if (inputStream.readBoolean()) {
         if (inputStream.readBoolean()) {
            short identifier = inputStream.readShort();
            String uuid = inputStream.readUTF();
            String xmiid = inputStream.readUTF();

            Object object = this.repository.getLoadedXMIID2MDFObject().get(xmiid);

            if (object == null) {
               // a proxy may already be stored in the repository
               object = this.repository.getProxy(xmiid);
               if (object == null) {
                  object = MDFOutermostPackageImpl.buildProxy(identifier, uuid, xmiid, this.repository);
                  serializationEnvironment.fireRelationCreated(roleName, xmiid, getXMIID(), -1);
               }
            } else {
               // update the opposite role
               final MDFObject mdfObject = (MDFObject)object;
               final Object value = mdfObject.mdfGetValue(oppositeRoleName);
               if (value instanceof MDFFeatureListImpl<?>) {
                  if (!((MDFFeatureListImpl<?>)value).contains(this)) {
                     ((MDFFeatureListImpl<Object>)value).add(this);
                     serializationEnvironment.fireRelationCreated(oppositeRoleName, xmiid, getXMIID(), -1);
                  }
               } else {
                  mdfObject.mdfSetValue(oppositeRoleName, this);
                  serializationEnvironment.fireRelationCreated(oppositeRoleName, xmiid, getXMIID(), -1);
               }
            }
            return object;
         }
         final Object object = serializationEnvironment.getObjectForID(inputStream.readInt());
         final String xmiid;
         if (object instanceof AbstractMDFObjectProxy) {
            xmiid = ((AbstractMDFObjectProxy)object).getXmiid();
         } else {
            xmiid = ((MDFObject)object).getXMIID();
         }
         serializationEnvironment.fireRelationCreated(roleName, getXMIID(), xmiid, -1);
         return object;
      } else {
         return null;
      }
   }

   @Deprecated
   protected static void internalWriteString(final String string, final ObjectOutputStream outputStream) throws IOException {
      if (string.length() > 20000) {
         outputStream.writeBoolean(true);
         outputStream.writeObject(string);
      } else {
         outputStream.writeBoolean(false);
         outputStream.writeUTF(string);
      }
   }

   @Deprecated
   protected static String internalReadString(final ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
      final String result;
      if (inputStream.readBoolean()) {
         result = (String)inputStream.readObject();
      } else {
         result = inputStream.readUTF();
      }

      return result.intern();
   }

   @Deprecated
   protected static void internalWriteMDFRichText(final MDFRichText richText, final ObjectOutputStream outputStream) throws IOException {
      outputStream.writeUTF(richText._uuid);
      if (richText._checkSum == null) {
         outputStream.writeShort(0);
      } else {
         outputStream.writeShort(1);
         outputStream.writeUTF(richText._checkSum);
      }
      if (richText._fileId == null) {
         outputStream.writeShort(0);
      } else {
         outputStream.writeShort(1);
         outputStream.writeUTF(richText._fileId);
      }
      outputStream.writeBoolean(richText._plainTextCompressed);
      outputStream.writeInt(richText._plainTextUncompressedLength);
      if (richText._plainTextBytes == null) {
         outputStream.writeShort(0);
      } else {
         outputStream.writeShort(1);
         outputStream.writeInt(richText._plainTextBytes.length);
         outputStream.write(richText._plainTextBytes);
      }
   }

   protected static MDFRichText internalReadMDFRichText(final ObjectInputStream inputStream) throws IOException {
      final MDFRichText richText = new MDFRichText();
      richText._uuid = inputStream.readUTF().intern();
      final short hasChecksum = inputStream.readShort();
      if (hasChecksum == 1) {
         richText._checkSum = inputStream.readUTF().intern();
      }
      final short hasFileID = inputStream.readShort();
      if (hasFileID == 1) {
         richText._fileId = inputStream.readUTF().intern();
      }
      richText._plainTextCompressed = inputStream.readBoolean();
      richText._plainTextUncompressedLength = inputStream.readInt();
      final short hasPlainText = inputStream.readShort();
      if (hasPlainText == 1) {
         final int plainTextByteLength = inputStream.readInt();
         final byte[] plainTextBytes = new byte[plainTextByteLength];
         inputStream.readFully(plainTextBytes, 0, plainTextByteLength);
         richText._plainTextBytes = plainTextBytes;
      }
      return richText;
   }

}
