/*
 * Writes MDF model objects to an ObjectOutputStream as one chunk: an object section, then a
 * trailer of dictionary, container structure, relations and proxies. writeObject emits one record
 * per object, then hands itself to the object's writeAttributes, which calls back into the
 * write*Attribute methods to stream each value. Relations are not written per object; close()
 * walks every object the dictionary registered and asks each to write its relations. A target that
 * was registered is then written as a reference id, and any other target is written inline as a
 * proxy. When a time slice is active, every read goes through a shadow artifact or a held
 * time-slice read lock, which is released after the object's data is written.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.mdf.AbstractMDFObjectProxy;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationWriterConfiguration;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationWriterDictionary;

/**
 * All writeObject calls must precede close(), because close() writes only the objects registered
 * by then and ends the object sequence with a false marker.
 */
public class MDFChunkSerializationWriter extends AbstractDefaultSerialization
    implements IMDFModelSerializationWriter
{
    // -----------------------------------------
    // - Member
    // -----------------------------------------

    private MDFChunkSerializationWriterDictionary _dictionary;
    /**
     * Supplies time-slice state, shadow artifacts, the loaded UUID-to-object map and the
     * reusable-container switch.
     */
    private IInternalMDFOutermostPackage _outermostPackage;
    /**
     * Receives every byte this writer produces; close() writes the trailer but does not close this
     * stream.
     */
    private ObjectOutputStream _objectOutputStream;
    /**
     * Decides whether missing proxies are written, how status flags are filtered and how proxy
     * types are chosen.
     */
    private MDFChunkSerializationWriterConfiguration _config;

    // -----------------------------------------
    // - Construction
    // -----------------------------------------

    public MDFChunkSerializationWriter( IInternalMDFOutermostPackage outermostPackage, ObjectOutputStream outputStream, MDFChunkSerializationWriterConfiguration config )
    {
        super();
        // The dictionary collects reference, branch, container and container-type ids while
        // objects are written, and close() writes it out before the sections that use those ids.
        _dictionary = new MDFChunkSerializationWriterDictionary( outermostPackage );
        _outermostPackage = outermostPackage;
        _objectOutputStream = outputStream;
        _config = config;
    }

    // -----------------------------------------
    // - Manage
    // -----------------------------------------

    public void writeObject( MDFObject objectToStream ) throws IOException
    {
        // Only MDFObjectImpl instances are accepted; any other MDFObject fails here with a
        // ClassCastException.
        MDFObjectImpl object = ( MDFObjectImpl ) objectToStream;
        // A true marker precedes each object record; close() writes false to end the sequence.
        _objectOutputStream.writeBoolean( true );
        _objectOutputStream.writeShort( object.mdfGetClass().mdfGetSerializationClassifier() );
        // Registering the id here is what later puts the object into the relation and container
        // sections and keeps it out of the proxy list.
        _objectOutputStream.writeInt( _dictionary.getOrRegisterReferenceId( object ) );
        internalWriteObject( object );
    }

    /**
     * Writes the XMI id, the UUID and the attributes, reading from the shadow artifact when one
     * exists.
     */
    private void internalWriteObject( MDFObjectImpl object ) throws IOException
    {
        MDFObjectImpl objectImpl = getShadowArtifact( object );

        // The finally block releases the read lock even if writing an attribute throws.
        try
        {
            // Serialize location and identity
            _objectOutputStream.writeUTF( objectImpl.getXMIID() );
            _objectOutputStream.writeUTF( objectImpl.getUUID() );

            // Serialize attribute values
            objectImpl.writeAttributes( this );

            // Register the branch of the object
            _dictionary.registerBranchId( objectImpl.mdfGetBranch() );
        }
        finally
        {
            releaseTimeSliceLock( objectImpl );
        }
    }

    /**
     * With a time slice active, this takes a read lock on the original. If a shadow exists, the
     * lock is dropped and the shadow is returned unlocked; otherwise the original is returned
     * still locked. Without a time slice, the original is returned and no lock is taken.
     */
    private MDFObjectImpl getShadowArtifact( MDFObjectImpl objectImpl )
    {
        if( _outermostPackage.isTimeSliceActive() )
        {
            objectImpl.aquireTimeSliceReadLock();
            MDFObjectImpl shadow = _outermostPackage.getShadowArtifact( objectImpl, false );
            if( shadow != null )
            {
                objectImpl.releaseTimeSliceReadLock();
                return shadow;
            }
        }
        return objectImpl;
    }

    /**
     * Pairs with getShadowArtifact: a shadow returned there holds no lock, so only a non-shadow
     * object is unlocked here, and only while a time slice is active.
     */
    private void releaseTimeSliceLock( MDFObjectImpl objectImpl )
    {
        if( _outermostPackage.isTimeSliceActive() && !objectImpl.isShadowArtifact() )
        {
            objectImpl.releaseTimeSliceReadLock();
        }
    }

    /**
     * No count or terminator is written. Records follow the hash map's iteration order, which is
     * why each one starts with its reference id.
     */
    private void writeRelations()
    {
        TObjectIntHashMap<Object> object2ReferenceId = _dictionary.getObject2ReferenceId();
        TObjectIntIterator<Object> iterator = object2ReferenceId.iterator();
        while( iterator.hasNext() )
        {
            iterator.advance();
            writeRelation( iterator.key(), iterator.value() );
        }
    }

    /**
     * IOException is wrapped in a RuntimeException so the caller needs no checked handling; the
     * method always returns true.
     */
    private boolean writeRelation( Object object, int reference )
    {
        MDFObjectImpl mdfObject = ( MDFObjectImpl ) object;

        try
        {
            _objectOutputStream.writeInt( reference );
            // The reference id is written before the shadow swap, so the record is keyed by the
            // registered object even when the data comes from its shadow.
            mdfObject = getShadowArtifact( mdfObject );
            try
            {
                // Relations are written only here, after every object is registered, so a target
                // anywhere in this chunk is encoded by reference id rather than as an inline
                // proxy.
                mdfObject.writeRelations( this );
            }
            finally
            {
                releaseTimeSliceLock( mdfObject );
            }
        }
        catch( IOException e )
        {
            throw new RuntimeException( e );
        }

        return true;
    }

    /**
     * The order is fixed: end marker, dictionary, container structure, relations, then proxies.
     */
    public void close() throws IOException
    {
        _objectOutputStream.writeBoolean( false );
        _dictionary.writeToStream( _objectOutputStream );
        writeContainerStructure();
        writeRelations();
        writeProxies();
    }

    /**
     * A leading boolean says whether a proxy section follows. Inside it, each entry is preceded by
     * true and the list ends with false.
     */
    private void writeProxies() throws IOException
    {
        if( _config.isWriteMissingProxies() )
        {
            _objectOutputStream.writeBoolean( true );
            Collection<MDFObject> artifacts = _outermostPackage.getLoadedUUID2MDFObject().values();

            for( MDFObject mdfObject : artifacts )
            {
                // Objects already written in full have a reference id and are skipped, so only
                // loaded objects outside this chunk become proxies.
                if( _dictionary.containsObjectReferenceId( mdfObject ) == false )
                {
                    _objectOutputStream.writeBoolean( true );
                    _objectOutputStream.writeShort( _config.getProxyTypeProvider().getProxyType( mdfObject ) );
                    _objectOutputStream.writeUTF( mdfObject.getXMIID() );
                    _objectOutputStream.writeUTF( mdfObject.getUUID() );
                }
            }
            _objectOutputStream.writeBoolean( false );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
        }
    }

    /**
     * This section is written only when the package has reusable container support; otherwise no
     * bytes are added.
     */
    private void writeContainerStructure()
    {
        if( _outermostPackage.hasReusableContainerSupport() )
        {
            TObjectIntHashMap<Object> object2ReferenceId = _dictionary.getObject2ReferenceId();
            TObjectIntIterator<Object> iterator = object2ReferenceId.iterator();
            while( iterator.hasNext() )
            {
                iterator.advance();
                writeContainerInstance( ( MDFObjectImpl ) iterator.key() );
            }
        }
    }

    /**
     * Writes per object its reference id, container instance id, contained size, root flag and an
     * optional parent container id.
     */
    private boolean writeContainerInstance( MDFObjectImpl object )
    {
        MContainer<?> container = object.mdfGetMDFContainer();

        // This is an identity comparison between the container's root and the object's time-slice
        // reference object.
        boolean isRoot = container.mdfGetRoot() == MDFObjectImpl.getReferenceObjectForTimeSlice( object );
        try
        {
            _objectOutputStream.writeInt( _dictionary.getReferenceId( object ) );
            // This id comes from the registration done in writeMDFContainer while the object's
            // attributes were written.
            _objectOutputStream.writeInt( _dictionary.getContainerInstanceId( ( MContainerInstance<?> ) container ) );
            _objectOutputStream.writeInt( container.mdfGetContainedSize() );
            _objectOutputStream.writeBoolean( isRoot );

            MContainerInstance<?> parentContainer = ( MContainerInstance<?> ) container.mdfGetParentContainer();
            // The parent id is written only when a parent exists and was itself registered; in
            // every other case a false flag stands in.
            if( ( container.mdfGetParentContainer() != null ) && _dictionary.hasContainerInstanceId( parentContainer ) )
            {
                _objectOutputStream.writeBoolean( true );
                _objectOutputStream.writeInt( _dictionary.getContainerInstanceId( parentContainer ) );
            }
            else
            {
                _objectOutputStream.writeBoolean( false );
            }
        }
        catch( IOException e )
        {
            throw new RuntimeException( e );
        }

        return true;
    }

    @Override
    public void writeMDFContainer( MContainer<?> container, boolean isRoot ) throws IOException
    {
        // Only ids are registered here and no bytes reach the stream; the structure is written by
        // writeContainerStructure in close().
        _dictionary.registerContainerInstanceId( ( MContainerInstance<?> ) container );
        _dictionary.registerContainerTypeId( container.mdfGetContainerType() );
        // The container structure itself is written in close()
    }

    @Override
    public void writeStringAttribute( String value ) throws IOException
    {
        // A flags byte always comes first. Null and empty strings both yield a flags byte of 0, so
        // the two are not told apart.
        byte stringFlags = 0;
        if(( value == null ) || value.isEmpty() )
        {
            _objectOutputStream.writeByte( stringFlags );
        }
        else
        {
            stringFlags |= STRING_SET;
            // writeUTF may use up to 3 bytes per char, so 20000 chars needs at most 60000 bytes,
            // within its 65535-byte limit. Longer strings go through Java serialization instead.
            if( value.length() > 20000 ) // long strings may exceed the 64KB limit of writeUTF
            {
                stringFlags |= STRING_AS_OBJECT;
                _objectOutputStream.writeByte( stringFlags );
                _objectOutputStream.writeObject( value );
            }
            else
            {
                _objectOutputStream.writeByte( stringFlags );
                _objectOutputStream.writeUTF( value );
            }
        }
    }

    @Override
    public void writeByteAttribute( byte value ) throws IOException
    {
        // The primitive writers emit fixed-width values with no presence flag.
        _objectOutputStream.writeByte( value );
    }

    @Override
    public void writeIntAttribute( int value ) throws IOException
    {
        _objectOutputStream.writeInt( value );
    }

    @Override
    public void writeLongAttribute( long value ) throws IOException
    {
        _objectOutputStream.writeLong( value );
    }

    @Override
    public void writeShortAttribute( short value ) throws IOException
    {
        _objectOutputStream.writeShort( value );
    }

    @Override
    public void writeFloatAttribute( float value ) throws IOException
    {
        _objectOutputStream.writeFloat( value );
    }

    @Override
    public void writeDoubleAttribute( double value ) throws IOException
    {
        _objectOutputStream.writeDouble( value );
    }

    @Override
    public void writeEnumAttribute( RefEnum value ) throws IOException
    {
        // A boolean presence flag precedes the value, and the value itself is written by Java
        // serialization.
        if( value != null )
        {
            _objectOutputStream.writeBoolean( true );
            _objectOutputStream.writeObject( value );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
        }
    }

    @Override
    public void writeMDFDateAttribute( byte part1, byte part2, byte part3, byte part4, byte part5 ) throws IOException
    {
        // The five parts are written as raw bytes in argument order, with no presence flag.
        _objectOutputStream.writeByte( part1 );
        _objectOutputStream.writeByte( part2 );
        _objectOutputStream.writeByte( part3 );
        _objectOutputStream.writeByte( part4 );
        _objectOutputStream.writeByte( part5 );
    }

    @Override
    public void writeSimpleDateAttribute( SimpleDate date ) throws IOException
    {
        if( date != null )
        {
            _objectOutputStream.writeBoolean( true );
            // The date is stored as epoch milliseconds from getTime.
            _objectOutputStream.writeLong( date.getTime() );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
        }
    }

    @Override
    public void writeLazyDateAttribute( Date date ) throws IOException
    {
        if( date != null )
        {
            _objectOutputStream.writeBoolean( true );
            _objectOutputStream.writeLong( date.getTime() );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
        }
    }

    @Override
    public void writeRichTextAttribute( MDFRichText richText ) throws IOException
    {
        // The flags byte tells the reader which optional fields follow; the fields are written in
        // the order the flags are checked.
        byte richTextFlags = 0;

        if( richText != null )
        {
            richTextFlags |= RICHTEXT_SET;
            if( richText._checkSum != null )
            {
                richTextFlags |= RICHTEXT_HAS_CHECKSUM;
            }
            if( richText._fileId != null )
            {
                richTextFlags |= RICHTEXT_HAS_FILE_ID;
            }
            // The compressed flag adds no data of its own; it only describes the plain-text bytes.
            if( richText._plainTextCompressed )
            {
                richTextFlags |= RICHTEXT_PLAINTEXT_COMPRESSED;
            }
            if( richText._plainTextBytes != null )
            {
                richTextFlags |= RICHTEXT_PLAINTEXT_AS_BYTES;
            }

            _objectOutputStream.writeByte( richTextFlags );
            _objectOutputStream.writeUTF( richText._uuid );
            if( richText._checkSum != null )
            {
                _objectOutputStream.writeUTF( richText._checkSum );
            }
            if( richText._fileId != null )
            {
                _objectOutputStream.writeUTF( richText._fileId );
            }
            // The uncompressed length is always written, but the byte array appears only with a
            // length prefix when it is present.
            _objectOutputStream.writeInt( richText._plainTextUncompressedLength );
            if( richText._plainTextBytes != null )
            {
                _objectOutputStream.writeInt( richText._plainTextBytes.length );
                _objectOutputStream.write( richText._plainTextBytes );
            }
        }
        else
        {
            _objectOutputStream.writeByte( richTextFlags );
        }
    }

    @Override
    public void writeBigIntegerAttribute( BigInteger value ) throws IOException
    {
        if( value != null )
        {
            _objectOutputStream.writeBoolean( true );
            _objectOutputStream.writeObject( value );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
        }
    }

    @Override
    public void writeBigDecimalAttribute( BigDecimal value ) throws IOException
    {
        if( value != null )
        {
            _objectOutputStream.writeBoolean( true );
            _objectOutputStream.writeObject( value );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
        }
    }

    @Override
    public void writeBoxedValueAttribute( Object value ) throws IOException
    {
        if( value != null )
        {
            _objectOutputStream.writeBoolean( true );
            _objectOutputStream.writeObject( value );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
        }
    }

    /**
     * Writes no bytes; identity is carried by the reference id, XMI id and UUID written in
     * writeObject.
     */
    @Override
    public void writeObjectID( Object object ) throws IOException
    {
    }

    /**
     * Writes no bytes in this format.
     */
    @Override
    public void writeSerialVersionID( long serialVersionID ) throws IOException
    {
    }

    @Override
    public void writeSingleRelation( MDFObjectImpl sourceObject, Object targetObject ) throws IOException
    {
        // The source object plays no part in the encoding.
        writeSingleRelation( targetObject );
    }

    /**
     * A presence boolean precedes the encoded target.
     */
    private void writeSingleRelation( Object targetObject ) throws IOException
    {
        if( targetObject != null )
        {
            _objectOutputStream.writeBoolean( true );
            internalWriteRelation( targetObject );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
        }
    }

    /**
     * A registered target becomes true plus its relation reference id. Any other target becomes
     * false plus a proxy type, XMI id and UUID, read from an MDFObject or else from an
     * AbstractMDFObjectProxy cast.
     */
    private void internalWriteRelation( Object targetObject ) throws IOException
    {
        if( _dictionary.containsObjectReferenceId( targetObject ) )
        {
            _objectOutputStream.writeBoolean( true );
            _objectOutputStream.writeInt( _dictionary.getRelationReferenceId( targetObject ) );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
            if( targetObject instanceof MDFObject )
            {
                MDFObject mdfObject = ( MDFObject ) targetObject;
                _objectOutputStream.writeShort( _config.getProxyTypeProvider().getProxyType( mdfObject ) );
                _objectOutputStream.writeUTF( mdfObject.getXMIID() );
                _objectOutputStream.writeUTF( mdfObject.getUUID() );
            }
            else
            {
                AbstractMDFObjectProxy proxy = ( AbstractMDFObjectProxy ) targetObject;
                _objectOutputStream.writeShort( proxy.getSerializationIdentifier() );
                _objectOutputStream.writeUTF( proxy.getXmiid() );
                _objectOutputStream.writeUTF( proxy.getUuid() );
            }
        }
    }

    @Override
    public void writeMultiRelation( Collection<?> collection ) throws IOException
    {
        if( collection == null )
        {
            _objectOutputStream.writeBoolean( false );
            return;
        }

        _objectOutputStream.writeBoolean( true );

        // The collection must be an MDFListImpl, and its internal list is what gets written.
        Collection<?> objects = ( ( MDFListImpl ) collection ).internalGetList();
        // The element count is followed by one encoded relation per element, with no per-element
        // presence flag.
        _objectOutputStream.writeInt( objects.size() );

        for( Object object : objects )
        {
            internalWriteRelation( object );
        }
    }

    @Override
    public void writeObjectStatusFlags(MDFObject mdfObject, int objectStatusFlags ) throws IOException
    {
        // In this mode the object's own flags are ignored. A fixed base value is written, with
        // only the hidden-children-changed flag added when the object reports it.
        if( _config.isSaveOnlyDefaultStatusFlags() )
        {
            int defaultflags = 96;
            
			// The cast requires every object passed in this mode to be a GMDObject.
			if ( ((GMDObject)mdfObject).hasHiddenChildrenChanged()) {
				defaultflags = ObjectStatusFlagsUtil.setFlags( defaultflags, GMDObject.FLAG_HIDDEN_CHILDREN_CHANGED);
			}
			
			_objectOutputStream.writeInt(defaultflags);
			
        }
        else
        {

            int objectStatusFlagsToWrite = objectStatusFlags;
            ISerializationObjectFlagProvider serializationObjectFlagProvider = _config.getSerializationObjectFlagProvider();
            // When a provider is configured, its answers replace the invisible-reuse and has-reuse
            // bits, whether they were set or clear.
            if( serializationObjectFlagProvider != null )
            {
                boolean invisibleReuseFlag = serializationObjectFlagProvider.getInvisibleReuseFlag( mdfObject );
                boolean hasReuse = serializationObjectFlagProvider.getHasReuseFlag( mdfObject );

                objectStatusFlagsToWrite = ObjectStatusFlagsUtil.setFlag( objectStatusFlagsToWrite, GMDObject.FLAG_INVISIBLE_REUSE, invisibleReuseFlag );
                objectStatusFlagsToWrite = ObjectStatusFlagsUtil.setFlag( objectStatusFlagsToWrite, GMDObject.FLAG_HAS_REUSE, hasReuse );
            }

            // The shadow-artifact bit and every configured ignored bit are cleared before writing,
            // so they never reach the stream.
            objectStatusFlagsToWrite = ObjectStatusFlagsUtil.clearFlags( objectStatusFlagsToWrite,
                GMDObject.FLAG_SHADOW_ARTIFACT | _config.getObjectFlagsToIgnore() );

            _objectOutputStream.writeInt( objectStatusFlagsToWrite );
        }
    }

    @Override
    public void writeParentRelation( Object parent, MDFRelationInfo parentRelationInfo ) throws IOException
    {
        // A presence flag comes first, then the parent relation, then the relation's name, written
        // with writeUTF.
        if( parent != null )
        {
            _objectOutputStream.writeBoolean( true );
            internalWriteRelation( parent );
            _objectOutputStream.writeUTF( parentRelationInfo.getName() );
        }
        else
        {
            _objectOutputStream.writeBoolean( false );
        }
    }

    /**
     * Writes no bytes in this format.
     */
    @Override
    public void writeInstanceArtifactsOfMDFClass( MDFClass mdfClass ) throws IOException
    {
    }

    /**
     * Writes no bytes; proxies are written by writeProxies in close().
     */
    @Override
    public void writeRelationsOfArtifactsOfProxyClass( MDFClass mdfClass ) throws IOException
    {
    }

    /**
     * Writes no bytes in this format.
     */
    @Override
    public void writeWriterConfiguration() throws IOException
    {
    }
}
