package ru.jallezo.mdf.generator.impl;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.TypeMismatchException;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Emits the add, remove and set-at callbacks of a generated implementation class. Each callback is
 * a switch over collection ids with a default that delegates to super.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

  /**
   * The class whose implementation is generated; its contents supply the multi-valued attribute
   * cases.
   */
  protected MofClass thisCls;
  protected GenImplListSetAssociation genListSet = null;

  private void canBeElementRemoved() {
    line("public void canBeElementRemoved(" + MDFListImpl.class.getCanonicalName() + " list, int collectionId, Object newElement, int index)");
    sblock();
    line("switch( collectionId )");
    sblock();
    for (MofClass notImplCls : notImpl()) {
      for (Object element : JMIUtil.elementsByType(notImplCls)) {
        TypedElement ty = (TypedElement) element;
        if (ty instanceof AssociationEnd) {
          AssociationEnd ae1 = (AssociationEnd) ty;
          AssociationEnd ae2 = JMIUtil.oppositeEnd(ae1);
          Association asc = (Association) ae1.getContainer();
          if (!(asc.isDerived())) {
            if (isListSetAssociation(ae1, ae2) || JMIUtil.isMultiple(ae2)) {
              // The list being changed belongs to the opposite end, so its collection id selects
              // the case. Ids without a case fall through to super.canBeElementRemoved.
              line("case " + _jmi.genCollectionId(ae2) + ":");
              checkIncomingObjectList(ae1, ae2, false);
              line("break;");
            }
          }
        }
      }
    }
    line("default: super.canBeElementRemoved(list, collectionId, newElement, index);");
    eblock();
    eblock();
  }

  protected void checkIncomingObjectList(AssociationEnd ae1, AssociationEnd ae2, boolean isAddedCase) {
    line("// generated in GenMMImplObject#checkIncomingObjectList(AssociationEnd, AssociationEnd)");
    // In the generated code, all container checks apply only to MDFObjectImpl elements. With
    // container support off, the generated if body stays empty.
    sif("newElement instanceof " + MDFObjectImpl.class.getCanonicalName());
    if (_jmi.isGenerateContainerSupport()) {
      // The reuse-in-hierarchy check is only emitted when adding through a composite end, and it
      // runs before the tagged and common-parent checks.
      if (isAddedCase && isComposite(ae1)) {
        line("checkForReuseInHierarchy((" + MDFObject.class.getCanonicalName() + ")newElement);");
      }
      generateSpecialChecksForTaggedAssociations(ae1, ae2, isAddedCase);
      line("checkNearestCommonParentForCheckout(this,((" + MDFObject.class.getCanonicalName() + ")newElement)," + _jmi.getRelationInfoFullyQualified(ae1, ae2) + ");");
    }
    eif();
  }

  protected void checkIncomingObjectSetter(AssociationEnd ae1, AssociationEnd ae2, String fieldName, boolean isAddedCase) throws GGenException {
    if (_jmi.isGenerateContainerSupport()) {
      // The previous value is checked only when it is an MDF object, while the new argument is
      // checked unconditionally after it.
      sif(vnameValue(ae2) + " instanceof " + MDF_OBJECT);
      line("checkNearestCommonParentForCheckout(this,(" + MDF_OBJECT + ") " + vnameValue(ae2) + "," + _jmi.getRelationInfoFullyQualified(ae1, ae2) + ");");
      eif();
      line("checkNearestCommonParentForCheckout(this,__arg," + _jmi.getRelationInfoFullyQualified(ae1, ae2) + ");");

      if (isComposite(ae1)) {
        line("checkForReuseInHierarchy((" + MDFObject.class.getCanonicalName() + ")__arg);");
      }
      generateSpecialChecksForTaggedAssociations(ae1, ae2, isAddedCase);
    }
  }

  private void canBeElementAddedCase(Attribute at) {
    // Only class-typed or set-valued attributes need an add check; no case is emitted for any
    // other attribute.
    if (!(at.getType() instanceof MofClass) && !JMIUtil.isSet(at)) return;
    line();
    _jmi.genName(at);
    line("case " + _jmi.genCollectionId(at) + ":");
    line("// GenMMImplObject.elementAddedCase (2)");
    if (at.getType() instanceof MofClass) {
      line("outermostPackageFromNewElement = (("+MDFBaseObject.class.getCanonicalName()+")newElement).mdfGetOutermostPackage();");
      line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
    }
    // A set rejects an element already in the list with a DuplicateException, while an ordered
    // attribute accepts repeats.
    if (JMIUtil.isSet(at)) {
      sif("list.contains( newElement )");
      line("throw new javax.jmi.reflect.DuplicateException( newElement, this);");
      eif();
    }
    line("break;");
  }

  private void canBeElementAddedCase(AssociationEnd te, AssociationEnd oe) {
    _jmi.implType(oe.getType());
    line();
    _jmi.genName(oe);
    line("case " + _jmi.genCollectionId(oe) + ":");
    nullPointerExceptionControl("newElement");
    //proxy exception control
    sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
    // Breaking here for proxies skips the upper-bound, duplicate and type checks that follow.
    line("break;");
    eif();
    upperBoundsControl(oe, "list", "(" + MDFObject.class.getCanonicalName() + ") newElement");
    checkIncomingObjectList(te, oe, true);
    // The outermost-package comparison casts the element to MDFBaseObject, so it is only emitted
    // when the end's type is not a DataType.
    if (!(oe.getType() instanceof DataType)) {
      line("outermostPackageFromNewElement = (("+MDFBaseObject.class.getCanonicalName()+")newElement).mdfGetOutermostPackage();");
      line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
    }
    sif("list.contains( newElement )");
    line("throw new javax.jmi.reflect.DuplicateException( newElement, this);");
    eif();
    sif("! (newElement instanceof " + _jmi.type(oe.getType()) + ") ");
    line("throw new " + TypeMismatchException.class.getCanonicalName() + "(newElement, " + _jmi.type(oe.getType()) + ".class, this);");
    eif();
    line("break;");
  }

  private void elementAdded() {
    line("//generated by GenMMImplObject#elementAdded()");
    line("public void elementAdded( " + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object newElement )");
    sblock();
    line("switch( collectionId )");
    sblock();
    // Keyed by collection id so each case label is emitted at most once, since a generated switch
    // with a repeated case label would not compile. The first end or attribute seen for an id
    // wins, and later ones only leave a marker comment in the output.
    Map<String, Object> caseID = new HashMap<>();// Map<Collection id, AssociationEnd | Attribute>
    for (MofClass notImplCls : notImpl()) {
      for (Object element : JMIUtil.elementsByType(notImplCls)) {
        TypedElement ty = (TypedElement) element;
        if (ty instanceof AssociationEnd) {
          AssociationEnd ae1 = (AssociationEnd) ty;
          AssociationEnd ae2 = JMIUtil.oppositeEnd(ae1);
          Association asc = (Association) ae1.getContainer();
          if (!(asc.isDerived())) {
            String collectionid = _jmi.genCollectionId(ae2);
            if (isListSetAssociation(ae1, ae2)) {
              if (caseID.get(collectionid) == null) {
                caseID.put(collectionid, ae2);
                genListSet.elementAddedCase(ae1, ae2);
              } else {
                line("// ignore elementAddedCase20 for " + collectionid );
              }
            } else if (JMIUtil.isMultiple(ae2)) {
              if (caseID.get(collectionid) == null) {
                caseID.put(collectionid, ae2);
                elementAddedCase(ae1, ae2);
              } else {
                line("// ignore elementAddedCase21 for " + collectionid );
              }
            }
          }
        }
      }
      // This loop sits inside the loop over notImpl(), so the attributes of thisCls are visited
      // once per such class. The caseID check keeps each attribute case to a single emission. When
      // notImpl() is empty, no attribute case is generated at all.
      for (Object o : thisCls.getContents()) {
        if (o instanceof Attribute && JMIUtil.isMultiple((Attribute) o)) {
          String collectionid = _jmi.genCollectionId(o);
          if (caseID.get(collectionid) == null) {
            caseID.put(collectionid, o);
            elementAddedCase((Attribute) o);
          } else {
            line("// ignore elementAddedCase22 for " + collectionid );
          }
        }
      }
    }
    line("default: super.elementAdded( list, collectionId, position, newElement );");
    eblock();
    eblock();
  }


  private void elementAddedCase(AssociationEnd te, AssociationEnd oe) {
    if (JMIUtil.isList(te)) {
      // The caller has already recorded this collection id in caseID, so for a list end no case is
      // emitted anywhere. The generated switch then sends that id to super.elementAdded.
      return;
    }
    _jmi.genName(oe);
    line("case " + _jmi.genCollectionId(oe) + " : ");
    sblock();

    String refName = getRefName(oe);

    // Proxy elements only get undo, change-log and scope-flag handling and then break out. This
    // skips the reference wiring, events and container sync below. Set ends log the proxy with
    // position -1 because a set has no index.
    sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
    if (JMIUtil.isSet(oe)) {
      sif("needUndo()");
      line("logProxyRelationCreated(\"" + getRefName(oe) + "\", (" + ABSTRACT_MDFOBJECT_PROXY + ")newElement" + ", -1);");
      eif();
      sif("mdfNeedChangeLog()");
      line("mdfChangeLogRelationAdd(this, \"" + getRefName(te) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), false);");
      eif();
    } else {
      sif("needUndo()");
      line("logProxyRelationCreated(\"" + getRefName(oe) + "\", (" + ABSTRACT_MDFOBJECT_PROXY + ")newElement" + ", position);");
      eif();
      sif("mdfNeedChangeLog()");
      line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(te) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);");
      eif();
    }

    boolean thisEndIsTypeOf = _generator.hasTag(te, MDFTag.TYPE_OF);
    boolean otherEndIsTypeOf = _generator.hasTag(oe, MDFTag.TYPE_OF);

    // important: we need to reverse the parameters for the internal update here -> this way we are able to check the (new)otherEnd(containing object) for a typeOf-Tag.
    line("mdfInternalUpdateScopeFlagAddedCase(newElement,"+isComposite(oe)+","+isComposite(te)+","+otherEndIsTypeOf+","+thisEndIsTypeOf+");");

    line("break;");
    eif();

    String methName = _jmi.genName(te);
    String oti = _jmi.implType(oe.getType());

    line("// GenMMImplObject.elementAddedCase (1)");
    // Primitive and enumeration ends get no back reference to this object.
    if (oe.getType() instanceof PrimitiveType) { // no ref if end is primitive
      line("// ignore ref if end is a primitive: " + oe.getType().getName());
    } else if (oe.getType() instanceof EnumerationType) { // no ref if end is enumeration
      line("// ignore ref if end is a enum: " + oe.getType().getName());
    } else {
      genRefThis(methName, "((" + oti + ")newElement)", isComposite(te), refName, _jmi.getRelationInfoFullyQualified(oe, te), oe, te, "newElement");
    }
    generateSetMarkerAttributes(oe);

    if (JMIUtil.isSet(oe)) {
      // Undo
      sif("needUndo()");
      line("logItemAdd((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) + ",_addMethod, _removeMethod, newElement);");
      eif();
      // Changelog
      sif("mdfNeedChangeLog()");
      line("mdfChangeLogRelationAdd(this, \"" + getRefName(te) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), false);");
      eif();
      // Container Sync
      if (_jmi.isGenerateContainerSupport()) {
        sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
        line("syncRelationAdd(this, \"" + getRefName(te) + "\", \"" + refName + "\", (" + MDFObject.class.getCanonicalName() + ") newElement);");
        eif();
      }
      generateModificationDocumentation(thisCls);
      // feature change callback
      if (_generator.hasTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK)) {
        Tag tag = _generator.getTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK);
        List<?> values = tag.getValues();
        genereateStrategyCallbackInvokation(values, oe, te, "newElement");
      }

      // Events
      sif("needEvent() ");
      line("fireItemAdd(\"" + refName + "\", newElement);");
      eif();
      boolean thisEndIsTypeOf1 = _generator.hasTag(te, MDFTag.TYPE_OF);
      boolean otherEndIsTypeOf1 = _generator.hasTag(oe, MDFTag.TYPE_OF);

      line("mdfInternalUpdateScopeFlagAddedCase(newElement,"+isComposite(oe)+","+isComposite(te)+","+otherEndIsTypeOf1+","+thisEndIsTypeOf1+");");
    } else if (JMIUtil.isList(oe)) {
      // Undo
      sif("needUndo()");
      line("logItemAddAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) + ",_addAtMethod, _removeAtMethod, (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
      eif();
      // ChangeLog
      sif("mdfNeedChangeLog()");
      if(JMIUtil.isMulti(oe) && JMIUtil.isMulti(te))  {
        // The trailing flag is true only when both ends are multi-valued; every other insert is
        // logged with false.
        line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(te) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), position, true);");
      } else {
        line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(te) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);");
      }
      eif();
      // Container Sync
      if (_jmi.isGenerateContainerSupport()) {
        sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
        line("syncRelationInsertAt(this, \"" + getRefName(te) + "\", \"" + refName + "\", (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
        eif();
        // For a composite end, the new element's container for this end is updated after the
        // container sync.
        if (isComposite(te)) {
          line("((" + oti + ")newElement).updateMDFContainerFor" + NameUtil.uname(_jmi.genName(te)) + "(this, ((" + MDFObject.class.getCanonicalName() + ") newElement).mdfGetMDFContainer());");
        }
      }
      generateModificationDocumentation(thisCls);

      // Events
      sif("needEvent() ");
      line("fireItemAddAt(\"" + refName + "\", newElement, position);");
      eif();
      boolean thisEndIsTypeOf1 = _generator.hasTag(te, MDFTag.TYPE_OF);
      boolean otherEndIsTypeOf1 = _generator.hasTag(oe, MDFTag.TYPE_OF);

      line("mdfInternalUpdateScopeFlagAddedCase(newElement,"+isComposite(oe)+","+isComposite(te)+","+otherEndIsTypeOf1+","+thisEndIsTypeOf1+");");
    }
    genStructuredSyncCheckRegistration(te, oe, "newElement");
    eblock();
    line("break;");
  }

  private void elementSetAtCase(AssociationEnd te, AssociationEnd oe) {
    // A set-at case is only valid for an ordered opposite end. These checks stop generation when
    // this end is a list or the opposite end is not.
    assertGen("associaton end may not be a list: '" + te.getName() + "' - other end: '" + oe.getName() + "'", !JMIUtil.isList(te));
    assertGen("associaton end should be a list: '" + oe.getName() + "' - other end: '" + te.getName() + "'", JMIUtil.isList(oe));
    _jmi.genName(oe);
    line("case " + _jmi.genCollectionId(oe) + ": ");
    sblock();
    String methName = _jmi.genName(te);
    String oti = _jmi.implType(oe.getType());
    if (!(oe.getType() instanceof DataType)) {
      // The added element is referenced before the removed one is unreferenced. Data-type ends get
      // neither call.
      genRefThis(methName, "((" + oti + ")added)", isComposite(te), getRefName(oe), _jmi.getRelationInfoFullyQualified(oe, te), oe, te, "added");
      genUnrefThis(methName, "((" + oti + ")removed)", isComposite(te), getRefName(oe));
    } else {
      line("// is primitive: no generation of ref and unref ");
    }

    sif("needUndo()");
    line("logItemSetAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) + ",_setAtMethod, removed, added, position);");
    // A replaced proxy is logged only when undo is needed, because this test is emitted inside the
    // needUndo block.
    sif("removed instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
    line("logProxyReplaced(\"" + getRefName(oe) + "\",(" + ABSTRACT_MDFOBJECT_PROXY + ")removed" + ",position);");
    eif();
    eif();

    sif("mdfNeedChangeLog()");
    line("mdfChangeLogRelationSetAt(this, \"" + getRefName(te) + "\", \"" + getRefName(oe) + "\", getMDFObjectOrCreateProxyMDFObject(removed), getMDFObjectOrCreateProxyMDFObject(added), position, false);");
    eif();

    if (_jmi.isGenerateContainerSupport()) {
      sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") removed, (" + MDFObject.class.getCanonicalName() + ") added) ");
      line("syncRelationSetAt(this, \"" + getRefName(te) + "\", \"" + getRefName(oe) + "\", (" + MDFObject.class.getCanonicalName() + ") removed, (" + MDFObject.class.getCanonicalName() + ") added, position);");
      eif();
    }
    generateModificationDocumentation(thisCls);
    // feature change callback
    if (_generator.hasTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK)) {
      Tag tag = _generator.getTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK);
      List<?> values = tag.getValues();
      genereateStrategyCallbackInvokation(values, te, oe, "added");
    }

    sif("needEvent() ");
    line("fireItemSetAt(\"" + getRefName(oe) + "\", removed, added, position);");
    eif();
    eblock();
    line("break;");
  }

}
