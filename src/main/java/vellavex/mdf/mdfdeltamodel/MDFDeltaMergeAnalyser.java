/*
 * Reads a binary delta and decides, per delta object, whether it is connected to the main model
 * held by the outermost package. analyseCompositeRelations reads the string table and object infos
 * through MDFDeltaMergeHelper, then calculate walks every relation to set parents and connection
 * flags, optionally forcing kept types and their ancestors to be added. The query methods read
 * those flags afterwards and return empty lists if analysis never reached calculate. The expected
 * order is construct, analyseCompositeRelations, queries, then finish to release the reader.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.uuid.ComposedUUIDParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.RunStates;

public class MDFDeltaMergeAnalyser {

    private final IBinaryReader _deltaModelReader;
    private final MDFOutermostPackage _outermostPackage;
    private final IMDFModelBridge<?, ?, ?> _bridge;

    private final MDFDeltaMergeHelper _deltaMergeHelper;
    private Map<String, DeltaObjectInfo> _deltaObjects;

    private final Collection<String> _typesToKeep;
    

    public MDFDeltaMergeAnalyser( final IBinaryModelWrapper binaryDeltaModelWrapper,
                                  final IOutermostPackage<MDFObject> outermostPackage, final Collection<String> typesToKeep ) throws IOException {

        // The reader is created here, so an IOException from createReader fails construction.
        this._deltaModelReader = binaryDeltaModelWrapper.createReader();
        this._deltaMergeHelper = new MDFDeltaMergeHelper( _deltaModelReader );

        this._outermostPackage = (MDFOutermostPackage)outermostPackage;
        this._bridge = this._outermostPackage.getBridge();
        this._deltaObjects = null;

        this._typesToKeep = typesToKeep;
    }

    /**
     * Reads the binary delta and determines which of the contained objects
     * are connected to the main model.
     */
    public void analyseCompositeRelations() throws Exception {

        final List<RunStates> states = new ArrayList<>();
        states.add( RunStates.AUTHORITY_MANAGMENT_DISABLED );
        states.add( RunStates.DISABLED_DYNAMIC_LOAD );

        ((MDFOutermostPackageImpl)this._outermostPackage).runWithStates( new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    // The string table, the object infos and the relations are consumed from the
                    // same reader in this order.
                    _deltaModelReader.readStringsByteArray(); // read strings for convenience
                    Map<String, DeltaObjectInfo> deltaObjects = _deltaMergeHelper.readContainedObjectsFromDelta();
                    calculate( deltaObjects );

                } catch ( IOException e ) {
                    // IOException is logged and rethrown here; other exceptions propagate. A
                    // failure inside calculate leaves the flags partly computed.
                    Log.logException( "unexpected error while reading/analizing binary-delta", e );
                    throw e;
                }
                return null;
            }
        }, states, Collections.emptyMap() );
    }

    private void calculate( final Map<String, DeltaObjectInfo> deltaObjects ) throws IOException {

        this._deltaObjects = deltaObjects;

        // -2 marks a relation that is read completely by readNextRelation()
        int code = _deltaModelReader.readNextRelationBegin();
        // Codes -2 and >= 0 continue reading; any other negative code ends the loop.
        for ( ; code == -2 || code >= 0; code = _deltaModelReader.readNextRelationBegin() ) {
            if ( code == -2 ) {
                _deltaModelReader.readNextRelation();
            } else if ( code >= 0 ) {
                _deltaModelReader.readNextRelationContinue( code );
            }

            // Null when the relation target exists only in the delta or nowhere.
            final MDFObject mdfTargetObject = _outermostPackage.getElementByXmiId( _deltaModelReader.getRelationObject() );
            final String refObjName = _deltaModelReader.getRelationName();
            final boolean isOppositeComposite = _bridge.isOppositeComposite( refObjName );

            DeltaObjectInfo objInfo = deltaObjects.get( _deltaModelReader.getSourceObject() );
            if ( objInfo != null ) {
                if ( isOppositeComposite ) {
                    // The parent is null when the target is not a delta object, and a later
                    // opposite-composite relation of the same source replaces a parent set
                    // earlier.
                    DeltaObjectInfo parent = deltaObjects.get( _deltaModelReader.getRelationObject() );
                    objInfo.setParent( parent );
                }

                // Objects that are never the source of a relation are not visited here and stay
                // unconnected.
                if ( !objInfo.hasRefenceToModel() ) {
                    MContainerInstance<?> containerInstance =
                        _outermostPackage.getReusedContainerByUUID( ComposedUUIDParser.parseComposedUUID( objInfo.getUuid() ).getContextUUID() );
                    if ( containerInstance != null ) {
                        objInfo.hasRefenceToModel( true );
                    }
                }

                // A delta object whose opposite-composite relation points at an element already in
                // the package becomes connected.
                if ( mdfTargetObject != null && isOppositeComposite ) {
                    objInfo.hasRefenceToModel( true );
                }
            }
        }

        // Without types to keep, unconnected objects are left as they are.
        if(this._typesToKeep == null || this._typesToKeep.isEmpty()){
            return;
        }
        
        Collection<DeltaObjectInfo> values = this._deltaObjects.values();
        for ( DeltaObjectInfo deltaObjectInfo : values ) {
            if(deltaObjectInfo.hasRefenceToModel()){
                continue;
            }
            
            // Class names are lowercased before the lookup, so only lowercase entries in
            // _typesToKeep can match.
            if(!this._typesToKeep.contains( deltaObjectInfo.getClassName().toLowerCase() )){
                continue;
            }
            deltaObjectInfo.hasRefenceToModel( true );
            deltaObjectInfo.setAddInsteadOfChanged( true );
            
            // Walks up the parent chain until an already connected ancestor or the top; for a
            // chain A (kept type) -> B (not in package) -> C (connected), A and B become connected
            // and add-instead-of-change, and the walk stops at C.
            DeltaObjectInfo parent = deltaObjectInfo.getParent();
            while(parent != null && !parent.hasRefenceToModel()){
                MDFObject mdfTargetObject = _outermostPackage.getElementByXmiId( parent.getXmiid() );
                if(mdfTargetObject == null){
                    parent.setAddInsteadOfChanged( true );
                }
                parent.hasRefenceToModel( true );
                parent = parent.getParent();
            }
        }

    }

    /**
     * _deltaObjects is null until calculate has started.
     */
    public Collection<String> getXmiIdsOfObjectsWithoutRelationsToMainModel() {
        if(this._deltaObjects == null){
            return Collections.emptyList();
        }
        
        List<String> result = new ArrayList<>();
        for ( DeltaObjectInfo objInfo : this._deltaObjects.values() ) {
            if(!objInfo.hasRefenceToModel()){
                result.add( objInfo.getXmiid() );
            }
        }
        return result;
    }

    public Collection<DeltaObjectInfo> getObjectsWithoutRelationsToMainModel() {
        if(this._deltaObjects == null){
            return Collections.emptyList();
        }
        
        List<DeltaObjectInfo> result = new ArrayList<>();
        for ( DeltaObjectInfo objInfo : this._deltaObjects.values() ) {
            if(!objInfo.hasRefenceToModel()){
                result.add( objInfo );
            }
        }
        return result;

    }
    
    public Collection<? extends String> getAddInsteadOfChange() {
        if(this._deltaObjects == null){
            return Collections.emptyList();
        }
        
        List<String> result = new ArrayList<>();
        for ( DeltaObjectInfo objInfo : this._deltaObjects.values() ) {
            if(objInfo.getAddInsteadOfChange()){
                result.add( objInfo.getXmiid() );
            }
        }
        return result;

    }

    public void finish() {
        if ( this._deltaModelReader == null ) {
            return;
        }
        try {
            this._deltaModelReader.finish();
        } catch ( IOException e ) {
            // An IOException while finishing is logged and not passed on.
            Log.logException( "",e );
        }
    }
}
