package ru.jallezo.mdf.generator.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFListImpl;

/**
 * Emits the generated object's collection-change handlers: one switch case per collection id, for
 * set and list attributes and for non-derived association ends.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {
  
  /*
   * nonvolitile dur op
   */
  protected MofClass thisCls;
  /**
   * Used without a null check when elementRemoved meets a list-set association, so it must be
   * assigned before generation reaches that point.
   */
  protected GenImplListSetAssociation genListSet = null;
  
  
  // --------------------------------------------------------------------------------
  
  private void elementAddedCase( Attribute at ) {
    _jmi.genName( at );
    line( "case " + _jmi.genCollectionId( at ) + " : " );
    sblock();
    line("// GenMMImplObject.elementAddedCase (3)");
    if( JMIUtil.isSet( at ) ) {
      sif("needUndo()"); line( "logItemAdd(_addMethod, _removeMethod, newElement);" ); eif();
      Enum<?> attributeKind = getAttributeKind(at);
      // The attribute kind is written as a fully qualified enum constant, so the generated source
      // needs no import for it.
      sif("mdfNeedChangeLog()"); line("mdfChangeLogAttributeAdd(this, \""+name(at)+"\", "+attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+", newElement);"); eif();
      if (_jmi.isGenerateContainerSupport()) {
          sif("needContainerSync() "); line("syncAttributeAdd(this, \""+getName(at)+"\", "+
                  attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+
                  ", newElement);"); eif();
      }
      generateModificationDocumentation(thisCls);
      
      sif("needEvent() "); line( "fireItemAdd(\"" + getName( at ) + "\", newElement);" ); eif();
      
    } else if( JMIUtil.isList( at ) ) {
      sif("needUndo()"); line( "logItemAddAt(_addAtMethod, _removeAtMethod, newElement, position);" ); eif();
      Enum<?> attributeKind = getAttributeKind(at);
      sif("mdfNeedChangeLog()"); line("mdfChangeLogAttributeInsertAt(this, \""+name(at)+"\", "+attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+", newElement, position);"); eif();
      if (_jmi.isGenerateContainerSupport()) {
          sif("needContainerSync() "); line("syncAttributeInsertAt(this, \""+getName(at)+"\", "+
                  attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+
                  ", newElement, position);"); eif();
      }
      generateModificationDocumentation(thisCls);
      
      sif("needEvent() ");  line( "fireItemAddAt(\"" + getName( at ) + "\", newElement, position);" ); eif();
    }
    eblock();
    line("break;");
  }
  
  // --------------------------------------------------------------------------------
  
  private void elementSetAtCase( Attribute at ) {
    // Replacing an element at a position only exists for ordered collections, so a set attribute
    // here is a generator error.
    assertGen( JMIUtil.isList( at ) );
    _jmi.genName( at );
    line( "case " + _jmi.genCollectionId( at ) + ": " );  sblock();
    sif("needUndo()");  line( "logItemSetAt(_setAtMethod, removed, added, position);" ); eif();
    Enum<?> attributeKind = getAttributeKind(at);
    sif("mdfNeedChangeLog()"); line("mdfChangeLogAttributeSetAt(this, \""+name(at)+"\", "+
            attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+
            ", removed, added, position);"); eif();
    if (_jmi.isGenerateContainerSupport()) {
        sif("needContainerSync() "); line("syncAttributeSetAt(this, \""+getName(at)+"\", "+
                attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+
                ", removed, added, position);"); eif();
    }
    generateModificationDocumentation(thisCls);

    sif("needEvent()"); line( "fireItemSetAt(\"" + getName( at ) + "\", removed, added, position);" ); eif();
    eblock();
    line("break;");
  }

  // --------------------------------------------------------------------------------
  
  private void elementRemoved() {
    // Generates a switch over collectionId. Ids handled here get their own case, and any other id
    // falls through to the superclass.
    line("public void elementRemoved( "+MDFListImpl.class.getCanonicalName()+" list, int collectionId, int position, Object removedObject )");
    sblock();
    line("switch( collectionId )");
    sblock();
    // Java rejects duplicate case labels, so each collection id is emitted once. Later sightings
    // only leave a marker comment in the output.
    Map<String, Object> caseID = new HashMap<>();
    
    // This also covers inherited features, so the same opposite end or attribute can turn up more
    // than once.
    for (Object element : notImpl()) {
      MofClass notImplCls = (MofClass) element;
      for (Object element2 : JMIUtil.elementsByType(notImplCls)) {
        TypedElement ty = (TypedElement) element2;
        if (ty instanceof AssociationEnd) {
          AssociationEnd ae1 = (AssociationEnd) ty;
          AssociationEnd ae2 = JMIUtil.oppositeEnd( ae1 );
          Association asc = (Association) ae1.getContainer();
          // Derived associations get no case and so go to the default branch.
          if( !asc.isDerived() ) {
            String collectionid = _jmi.genCollectionId(ae2);
            if( isListSetAssociation( ae1, ae2 ) ) {
              if (caseID.get(collectionid) == null) {
                caseID.put(collectionid, ae2);
                genListSet.elementRemovedCase( ae1, ae2 );
              } else {
                line( "// ignore elementRemovedCase10 for " + collectionid);
              }
            } else if( JMIUtil.isMultiple( ae2 ) ) {
              if (caseID.get(collectionid) == null) {
                caseID.put(collectionid, ae2);
                this.elementRemovedCase( ae1, ae2 );
              } else {
                line( "// ignore elementRemovedCase11 for " + collectionid);
              }
            }
          }
        }
      }
      // This runs once per outer class, but caseID keeps each attribute case from being emitted
      // more than once.
      for (Iterator i = thisCls.getContents().iterator(); i.hasNext(); ) {
        Object o  = i.next();
        if( o instanceof Attribute && JMIUtil.isMultiple((Attribute)o)) {
          String collectionid = _jmi.genCollectionId(o);
          if (caseID.get(collectionid) == null) {
            caseID.put(collectionid, o);
            this.elementRemovedCase( (Attribute)o );
          } else {
            line( "// ignore elementRemovedCase12 for " + collectionid);
          }
        }
      }
      
    }
    
    // Must stay the last label so it doesn't shadow the cases above.
    line("default: super.elementRemoved( list, collectionId, position, removedObject );");
    eblock();
    eblock();
  }
  
  // --------------------------------------------------------------------------------
  
  private void elementRemovedCase( AssociationEnd te, AssociationEnd oe  ) {
    if (!isOrdered(te)) {

      _jmi.genName( oe );
      line( "case " + _jmi.genCollectionId( oe ) + " : " );
      sblock();

      String refName = getRefName( oe );
      String methName = _jmi.genName( te );
      String oti      = _jmi.implType( oe.getType() );
      line("// GenMMImplObject.elementRemovedCase (1)");
      
      // A real object gets the full back-reference cleanup. A proxy only gets undo and change-log
      // entries, in the else branch below.
      sif( "!(removedObject instanceof "+Constants.ABSTRACT_MDFOBJECT_PROXY+")" );
      // Primitive and enum values hold no reference back to this object, so there is nothing to
      // unlink.
      if (oe.getType() instanceof PrimitiveType) {
          line("// ignore unref if end is a primitive: "+oe.getType().getName());
      } else if (oe.getType() instanceof EnumerationType) {
          line("// ignore unref if end is a enum: "+oe.getType().getName());
      } else {
          genUnrefThis( methName, "((" + oti + ")removedObject)", isComposite( te ), refName );
      }
      generateSetMarkerAttributes(oe);
      
      if( JMIUtil.isSet( oe ) ) {

          sif("needUndo() ");  line( "logItemRemove((" + MDFListImpl.class.getCanonicalName()+")" + JMIUtil.getter(_jmi.genName(oe)) + ",_removeMethod, _addMethod, removedObject);" ); eif();

          sif("mdfNeedChangeLog()"); line("mdfChangeLogRelationRemove(this, \""+getRefName(te)+"\", \""+refName+"\", getMDFObjectOrCreateProxyMDFObject(removedObject), false);"); eif();
          if (_jmi.isGenerateContainerSupport()) {
              sif("needContainerSync(("+MDFObject.class.getCanonicalName()+") removedObject) "); 
              line("syncRelationRemove(this, \""+getRefName(te)+"\", \""+refName+"\", ("+MDFObject.class.getCanonicalName()+") removedObject);"); 
              eif();

              if (isComposite(te)) {
                  // For a composite this-end, the removed part's container link is cleared by
                  // passing null.
                  line("(("+oti+")removedObject).updateMDFContainerFor"+NameUtil.uname(_jmi.genName( te ))+"(null, mdfGetMDFContainer());");
              }
          }
          generateModificationDocumentation(thisCls);

          if (_generator.hasTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK)) {
              Tag t = _generator.getTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK);
              List<?> values = t.getValues();
              this.genereateStrategyCallbackInvokation(values, oe, te, "removedObject");
          }
          
          sif("needEvent() "); line( "fireItemRemove(\"" + refName + "\", removedObject);" ); eif();

      } else if( JMIUtil.isList( oe ) ) {

          sif("needUndo() ");  line( "logItemRemoveAt((" + MDFListImpl.class.getCanonicalName()+")" + JMIUtil.getter(_jmi.genName(oe)) + ",_removeAtMethod, _addAtMethod, removedObject, position);" ); eif();

          sif("mdfNeedChangeLog()"); line("mdfChangeLogRelationRemoveAt(this, \""+getRefName(te)+"\", \""+refName+"\", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);"); eif();
          if (_jmi.isGenerateContainerSupport()) {
              sif("needContainerSync(("+MDFObject.class.getCanonicalName()+") removedObject) "); 
              line("syncRelationRemoveAt(this, \""+getRefName(te)+"\", \""+refName+"\", ("+MDFObject.class.getCanonicalName()+") removedObject, position);"); 
              eif();

              if (isComposite(te)) {
                  line("(("+oti+")removedObject).updateMDFContainerFor"+NameUtil.uname(_jmi.genName( te ))+"(null, mdfGetMDFContainer());");
              }
          }
          generateModificationDocumentation(thisCls);

          if (_generator.hasTag( thisCls.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK )) {
              Tag t = _generator.getTag( thisCls.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK );
              List values = t.getValues();
              this.genereateStrategyCallbackInvokation(values, oe, te, null);
          }
          
          sif("needEvent() "); line( "fireItemRemoveAt(\"" + refName + "\", removedObject, position);" ); eif();

      }

      // Proxy removal. Sets log position -1 because they have no position. A single-valued end
      // only writes a change-log entry, with the flag true instead of false.
      pelse();
      if (JMIUtil.isSet( oe )) {
          sif("needUndo() ");  line( "logProxyRelationRemoved(\"" + getRefName( oe ) + "\", ("+ABSTRACT_MDFOBJECT_PROXY+")removedObject" + ", -1);" ); eif();
          sif("mdfNeedChangeLog()"); line("mdfChangeLogRelationRemove(this, \""+getRefName(te)+"\", \""+refName+"\", getMDFObjectOrCreateProxyMDFObject(removedObject), false);"); eif();
      } else if (JMIUtil.isList( oe ) ) {
          sif("needUndo() ");  line( "logProxyRelationRemoved(\"" + getRefName( oe ) + "\", ("+ABSTRACT_MDFOBJECT_PROXY+")removedObject" + ", position);" ); eif();
          sif("mdfNeedChangeLog()"); line("mdfChangeLogRelationRemoveAt(this, \""+getRefName(te)+"\", \""+refName+"\", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);"); eif();
      } else {
          sif("mdfNeedChangeLog()"); line("mdfChangeLogRelationRemove(this, \""+getRefName(te)+"\", \""+refName+"\", getMDFObjectOrCreateProxyMDFObject(removedObject), true);"); eif();
      }
      
      eif();

      //update scope flag of the removed object
      boolean thisEndIsTypeOf = _generator.hasTag( te, MDFTag.TYPE_OF );
      boolean otherEndIsTypeOf = _generator.hasTag( oe, MDFTag.TYPE_OF );
      line( "mdfInternalUpdateScopeFlagRemovedCase(removedObject," + 
          isComposite( oe ) + "," + 
          isComposite( te ) + "," +
          otherEndIsTypeOf + "," +
          thisEndIsTypeOf+ ");");
      eblock();
      // Emitted after the case block closes but before break, so it still runs only for this case.
      genStructuredSyncCheckRegistration(te, oe, "removedObject");
      line( "break;" );
    }
  }
  // --------------------------------------------------------------------
  
  
  
  private void elementRemovedCase( Attribute at ) {
    // Mirrors elementAddedCase. Lists also pass the position, and sets have no position.
    _jmi.genName( at );
    line( "case " + _jmi.genCollectionId( at ) + " : " );  sblock();
    line("// GenMMImplObject.elementRemovedCase (2)");
    if( JMIUtil.isSet( at ) ) {
      sif("needUndo()");  line( "logItemRemove(_removeMethod, _addMethod, removedObject);" ); eif();
      Enum<?> attributeKind = getAttributeKind(at);
      sif("mdfNeedChangeLog()"); line("mdfChangeLogAttributeRemove(this, \""+name(at)+"\", "+attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+", removedObject);"); eif();
      if (_jmi.isGenerateContainerSupport()) {
          sif("needContainerSync() "); line("syncAttributeRemove(this, \""+getName(at)+"\", "+
                  attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+
                  ", removedObject);"); eif();
      }
      generateModificationDocumentation(thisCls);
      sif("needEvent() "); line( "fireItemRemove(\"" + getName( at ) + "\", removedObject);" ); eif();
    } else if( JMIUtil.isList( at ) ) {
      sif("needUndo()");  line( "logItemRemoveAt(_removeAtMethod, _addAtMethod, removedObject, position);" ); eif();
      Enum<?> attributeKind = getAttributeKind(at);
      sif("mdfNeedChangeLog()"); line("mdfChangeLogAttributeRemoveAt(this, \""+name(at)+"\", "+attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+", removedObject, position);"); eif();
      if (_jmi.isGenerateContainerSupport()) {
          sif("needContainerSync() "); line("syncAttributeRemoveAt(this, \""+getName(at)+"\", "+
                  attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+
                  ", removedObject, position);"); eif();
      }
      generateModificationDocumentation(thisCls);
      sif("needEvent() "); line( "fireItemRemoveAt(\"" + getName( at ) + "\", removedObject, position);" ); eif();
    }
    eblock();
    line("break;");
  }
  
  // ----------------------------------------------------------------
}
