package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.utilities.Pair;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;

/**
 * Holds the code generators that emit the container-update methods for object implementations.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

  protected MofClass thisCls;

  // accepts only types that are not root of any container
  class SubTypeIsRootOfAnyContainerFilter implements ITypesFilter {

    @Override
    public boolean shouldAddType(MofClass type) {
      // The map must return a collection, possibly empty, for every type, because a null would
      // throw here.
      Collection<MofContainer> containerOfRoot = _generator.getRootClassesToContainers().get(type);
      if (containerOfRoot.size() > 0) {
        return false;
      }
      return true;
    }

  }

	/**
	 * Generates code when the relationship "exteins" the scope.
	 *
	 *
	 *  - the variable "__arg" is the one that the relationship is navigated from.
	 *    It might be null
	 *
	 *  - the object that this code is generated for might be part of a container
	 *
	 *  - the object that "__arg" is part of could be in a different container or not
	 *    in a container at all.
	 *
	 *
	 * @param thisAssociationEnd is the association end that belong to this object, ie the one
	 *        it it used on the method named updateMDFContainerFor***
	 * @param otherAssociationEnd is the association end that "owns" the variable
	 *        "__arg".
	 */
  protected void genUpdateMDFContainerNonRoot(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd) {
    boolean otherEndIsComposite = AggregationKindEnum.COMPOSITE == otherAssociationEnd.getAggregation();
    if (!_jmi.isGenerateContainerSupport() || !otherEndIsComposite) {
      return;
    }
    line("// opposite end is composite");
    // check for null before switch current container to the _mdfContainer of this object if not root object
    sif("(__arg == null || __arg.mdfGetMDFContainer() == null) && _mdfContainer == containerToBeReplaced");
    sif("_mdfContainer != null && !mdfIsMDFContainerRoot()");
    // Keep the old container before _mdfContainer is set to null, because related objects still
    // have to be moved out of it.
    line(MContainer.class.getCanonicalName() + "<?> currentContainer = _mdfContainer;");
    line("_mdfContainer.mdfRemoveContainedElement(" + genGetReferenceObjectForTimeSlice("this") + ");");
    line("_mdfContainer = null;");
    // make sure that all children objects that might be a non-attribute of thisCls are reassigned to the
    // new container.
    line("updateMDFContainerOfRelatedObjects(currentContainer);");
    eif();

    pelse();
    Collection<MofContainer> containersForRoot = _generator.getRootClassesToContainers().get(thisCls);
    // if mofClass "cls" is an attribute we can safely assume that it may exist without container support so when
    // using as nonRoot we just call the switch command since it can not result in adding any children.
    // If size of this collection is zero this class "thisCls" is not root-class in any version-container.
    if (thisCls.isAttribute() || containersForRoot.size() == 0) {
      // this means that this object is only a nonRoot class (this means it my as well be only an attribute)
      if (thisCls.isAttribute()) {
        line("// mof-class is marked as -isAttribute-");
      } else {
        line("// mof-class is a non version object in any container");
      }
      if (otherEndIsComposite) {
        genSwitchMDFContainer();
      }
    } else {
      Collection<MofContainer> possibleMofContainer = _generator.getClassToPossibleContainers().get(thisCls);
      // class is not part of any container but still part of the relationship
      if (possibleMofContainer.size() == 0) {
        if (otherEndIsComposite) {
          genExitCondition();
          genUpdateMDFContainerNonRootSwitchMDFContainer();
        }
        // This eif closes the else branch opened above. The return then skips the method's final
        // eif, so every generated block stays balanced.
        eif();
        return;
      }
      Collection<MofContainer> rootContainers = _generator.getRootClassesToContainers().get(thisCls);
      boolean first = true;
      line("// mof-class may contain in multiple containers");
      StringBuilder containerNames = new StringBuilder();
      boolean clsIsRootAndNonRoot = false;
      // check if opposite end can be stored in any (other) container
      for (MofContainer mofContainer : possibleMofContainer) {
        boolean addedToMessage = false;
        // Containers in which thisCls is root are left out of the name chain; the fallback after
        // the loop handles them.
        if (rootContainers.contains(mofContainer)) { // there is always a switch in this cases
          continue;
        }
        for (MofContainerElement mofContainerElement : mofContainer.getMofContainedElement()) {
          if (mofContainerElement instanceof MofClass) { // check if opposite end can be assigned to containedClass
            MofClass containedClass = (MofClass) mofContainerElement;
            // This is true when containedClass is the opposite end's type or one of its subtypes,
            // at any depth.
            if (isAssignableFrom(containedClass, (MofClass) otherAssociationEnd.getType())) { // this has only to be checked
              // if opposite association end can be casted to containedClass
              Set<MofClass> subTypes = getAllSubTypes(containedClass, new SubTypeIsRootOfAnyContainerFilter());
              String containedClassAsJavaInterfaceName = _jmi.getPackagePath(containedClass.getContainer()) + "."
                + _jmi.nameOfInterface(containedClass);
              // container switch is necessary since other end can be contained in non-root-container or 'this' class is
              // a subClass of a version-object in the non-root container with which the relation exteins the scope
              if (subTypes.contains(thisCls) || isContainerForcingNonVersionObjects(mofContainer)) {
                // A class that is root somewhere but non-root in this container is reported once
                // after the loop. addedToMessage stops one container from being listed twice when
                // several of its contained classes match.
                if (rootContainers.size() > 0 && !addedToMessage) {
                  clsIsRootAndNonRoot = true;
                  addedToMessage = true;
                  containerNames.append(mofContainer.getName());
                  containerNames.append("\n");
                }
                // For the first matching container, genPreCondition leaves one if open and the
                // name test opens an if/else-if chain. Later matches only add else-if branches,
                // and both ifs are closed by the two eif calls near the end.
                if (first) {
                  genPreCondition();
                  line("String mofContainerName = null;");
                  sif("__arg.mdfGetMDFContainer() != null && __arg.mdfGetMDFContainer().mdfGetContainerType() != null");
                  line("mofContainerName = __arg.mdfGetMDFContainer().mdfGetContainerType().mdfGetName();");
                  eif();
                  first = false;
                  sif("\"" + mofContainer.getName() + "\".equals(mofContainerName)" + " && __arg instanceof "
                    + containedClassAsJavaInterfaceName);
                  genSwitchMDFContainer();
                  line("return;");
                } else // nested child of a containment is different from a parent-child containment
                {
                  selseIf("\"" + mofContainer.getName() + "\".equals(mofContainerName)" + " && __arg instanceof "
                    + containedClassAsJavaInterfaceName);
                  genSwitchMDFContainer();
                  line("return;");
                }
              }
            }
          }
        }
      }
      if (clsIsRootAndNonRoot) {
        StringBuilder rootContainerNames = new StringBuilder();
        for (MofContainer rootcontainer : rootContainers) {
          rootContainerNames.append(rootcontainer.getName());
          rootContainerNames.append("\n");
        }
        _generator.addError("Class \"{0}\" is root in container:\n {1} and non-root in\n {2}", thisCls.getName(), rootContainerNames
          .toString(), containerNames
          .toString());
      }
      // if no container was found switch container
      if (!first && otherEndIsComposite) {
        pelse();
      }
      if (otherEndIsComposite) {
        // If thisCls can be root somewhere, the generated code first checks at runtime whether it
        // may be a root. If so, it morphs instead of switching containers.
        if (rootContainers.size() > 0) {
          sif("mdfIsPossibleMDFContainerRoot()");
          line("morphToInstanceIfNecessary(__arg);");
          line("return;");
          eif();
        }
        genSwitchMDFContainer();
        line("return;");
      }
      // These close the else-if chain and the if opened by genPreCondition.
      if (!first) {
        eif();
        eif();
      }
    }
    eif();
  }

  private void genPreCondition() {
    genExitCondition();
    sif("_mdfContainer == null || _mdfContainer == containerToBeReplaced");
  }

  private void genExitCondition() {
    sif("__arg == null");
    line("return;");
    eif();
  }

  /**
   * Breadth-first walk down the subtypes of superClass. The visited set makes a class reached
   * through several supertypes count only once. Returns true when cls is superClass or a subtype
   * of it.
   */
  private boolean isAssignableFrom(MofClass cls, MofClass superClass) {
    if (superClass == cls) {
      return true;
    }

    Set<MofClass> visitedClasses = new HashSet<MofClass>();
    LinkedList<MofClass> traverseList = new LinkedList<MofClass>();
    visitedClasses.add(superClass);
    traverseList.addAll(superClass.getSubtypes());
    while (traverseList.size() > 0) {
      MofClass currentClass = traverseList.removeFirst();
      if (visitedClasses.add(currentClass)) {
        if (currentClass == cls) {
          return true;
        }
        traverseList.addAll(currentClass.getSubtypes());
      }
    }
    return false;
  }

  private void genUpdateMDFContainerNonRootSwitchMDFContainer() {
    // The generated code switches only when this object has no container, or when it sits in the
    // container being replaced and either is not both a current and a possible root, or that
    // container is an MContainerType.
    sif("_mdfContainer == null || (_mdfContainer == containerToBeReplaced && (!(this.mdfIsMDFContainerRoot() && this.mdfIsPossibleMDFContainerRoot()) || _mdfContainer instanceof " + MContainerType.class.getCanonicalName() + "<?>))");
    genSwitchMDFContainer();
    line("return;");
    eif();
  }

  private void genSwitchMDFContainer() {
    // Does nothing at runtime when __arg or its container is null. After the switch, related
    // objects are moved out of the container being replaced.
    sif("__arg != null && __arg.mdfGetMDFContainer() != null");
    line("mdfSwitchToMDFContainer(__arg.mdfGetMDFContainer());");
    line("updateMDFContainerOfRelatedObjects(containerToBeReplaced);");
    eif();
  }

  // checks if two classes can be related to each other in a
  // non version-container
  protected boolean isLegalNonRootRelation(AssociationEnd thisEnd, AssociationEnd otherEnd) {
    // checkedContainers makes sure each container is examined once, even when it holds several
    // subtypes of the other end.
    Set<MofClass> subTypesOfOtherEnd = getAllSubTypes((MofClass) otherEnd.getType(), null);
    Collection<MofContainer> rootContainersForThisClass = _generator.getRootClassesToContainers().get(thisCls);
    boolean legalNonRootRelation = false;
    Set<MofContainer> checkedContainers = new vellavex.utilities.collections.HashSet();
    // check for every subClass of other end if both ends are part of
    // some defined container
    for (MofClass classOnOtherEnd : subTypesOfOtherEnd) {
      List<MofContainer> mofContainer = classOnOtherEnd.getMofContainer();
      for (MofContainer container : mofContainer) {
        // since this version-object can be assigned to the non-version-object reducing it to
        // a non-version-object (this means overwrite it in the passed parameter 'containerToBeReplaced'
        // and if there is no rule to accept it register an error if it converts an root-class into
        // a non-root-class)
        if (checkedContainers.add(container)) {
          // The relation is legal when some container holding a subtype of the other end also
          // holds thisCls as a non-root member. Each match also writes a comment line into the
          // generated code.
          if (container.getMofContainedElement().contains(thisCls)) { // allow root-classes to be downgraded but with info
                                                                     // message
            if (rootContainersForThisClass == null || !rootContainersForThisClass.contains(container)) {
              line("// association {" + classOnOtherEnd.getName() + "} " + otherEnd.getType().getName()
                  + " (" + otherEnd.getName() + ") -> ("
                  + thisEnd.getName() + ") " + thisEnd.getType().getName()
                  + " in version-object " + container.getName()
                  + " is allowed to overwrite mdf-container-type.");
              legalNonRootRelation = true;
            }
          }
        }
      }
    }
    return legalNonRootRelation;
  }

  /**
   * The list must not be empty, or get(0) throws. For containers A and B this returns ("A" ==
   * thisContainerName || "B" == thisContainerName). The generated code must have a variable
   * thisContainerName in scope.
   */
  private final String genCheckAllPossibleContainerNames(
    List<MofContainer> possibleContainers) {
    StringBuilder result = new StringBuilder();
    result.append("(\"").append(possibleContainers.get(0).getName()).append("\" == thisContainerName");
    for (MofContainer possibleContainer : possibleContainers.subList(1, possibleContainers.size())) {
      result.append(" || \"").append(possibleContainer.getName()).append("\" == thisContainerName");
    }
    result.append(")");
    return result.toString();
  }

  protected void generateRefUpdateMDFContainerOfRelatedObjects(AssociationEnd thisAssociationEnd,
    AssociationEnd otherAssociationEnd, String variableName, Pair<List<MofContainer>, MofClass> specificOppositeType) {
    // Code is emitted only when this end owns the related object.
    if (!_jmi.isGenerateContainerSupport() || thisAssociationEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
      return;
    }

    if (otherAssociationEnd.getType() != specificOppositeType.getValue2() && thisAssociationEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
      sif(variableName + " instanceof " + _jmi.getFullQualifiedInterfaceName(specificOppositeType.getValue2()));
    } else {
      sif(variableName + " instanceof " + MDFObject.class.getCanonicalName());
    }

    String elementType = _jmi.javaClassPackage(otherAssociationEnd.getType().getContainer()) +
      "." + _jmi.nameOfClass(name(otherAssociationEnd
        .getType()));

    if (_generator.needGenerateHelper((MofClass) otherAssociationEnd.getType())) {
      elementType += "Helper";
    }

    if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
      // containerToBeReplaced is taken from the related object only when the caller passed null.
      sif("containerToBeReplaced == null && ((" + MDFObject.class.getCanonicalName() + ") " + variableName + ").mdfGetMDFContainer() != null");
      line("containerToBeReplaced = ((" + MDFObject.class.getCanonicalName() + ") " + variableName + ").mdfGetMDFContainer();");
      eif();
    }
    line("((" + elementType + ")" + variableName + ").updateMDFContainerFor" + NameUtil.uname(_jmi
      .genName(thisAssociationEnd)) + "(this, containerToBeReplaced);");
    eif();
  }

  protected void generateListUpdateMDFContainerOfRelatedObjects(AssociationEnd thisAssociationEnd,
    AssociationEnd otherAssociationEnd, Pair<List<MofContainer>, MofClass> specificOppositeType) {

    if (!_jmi.isGenerateContainerSupport()) {
      return;
    }

    sif(vnameInternalValue(otherAssociationEnd) + " != null");
    String elementType =
        _jmi.javaClassPackage(otherAssociationEnd.getType().getContainer()) +
            "." + _jmi.nameOfClass(name(otherAssociationEnd
                .getType()));

    if (_generator.needGenerateHelper((MofClass) otherAssociationEnd.getType())) {
      elementType += "Helper";
    }

    // Loops over the array returned by toArray(), not over the internal value itself.
    sforeach(vnameInternalValue(otherAssociationEnd) + ".toArray()", elementType, "element");
    // The conditions here and at the matching eif calls below must stay the same, or the generated
    // ifs will not be balanced.
    if (otherAssociationEnd.getType() != specificOppositeType.getValue2() && thisAssociationEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
      sif("element instanceof " + _jmi.getFullQualifiedInterfaceName(specificOppositeType.getValue2()));
    }

    if (!specificOppositeType.getValue2().isAttribute() && thisAssociationEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
      sif("this._mdfContainer != null && " + genCheckAllPossibleContainerNames(specificOppositeType.getValue1()));
    }

    // check if containerToBeReplaced must be set because child class
    // was moved to another container
    if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE &&
        specificOppositeType.getValue1().size() > 0) {

      // The saved value is restored after each element, so the override picked for one element
      // does not carry over to the next.
      line(MContainer.class.getCanonicalName() + "<?> savedContainerToBeReplaced = containerToBeReplaced;");
      // The override applies only when the element has a container it is not root of, this object
      // has a container, the element has the specific type, and the container name is in the list.
      sif("containerToBeReplaced == null && ((" + MDFObject.class.getCanonicalName() + ") element).mdfGetMDFContainer() != null && !((" +
        MDFObject.class.getCanonicalName() + ") element).mdfIsMDFContainerRoot()");
      sif("this._mdfContainer != null && element instanceof " +
        _jmi.getFullQualifiedInterfaceName(specificOppositeType.getValue2()) + " && " +
        genCheckAllPossibleContainerNames(specificOppositeType.getValue1()));
      line("containerToBeReplaced = ((" + MDFObject.class.getCanonicalName() + ") element).mdfGetMDFContainer();");
      eif();
      eif();
    }

    if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
      line("element.updateMDFContainerFor" + NameUtil.uname(_jmi.genName(thisAssociationEnd)) +
          "(this, containerToBeReplaced);");
    }

    if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE &&
        specificOppositeType.getValue1().size() > 0) {
      line("containerToBeReplaced = savedContainerToBeReplaced;");
    }
    if (!specificOppositeType.getValue2().isAttribute() && thisAssociationEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
      eif();
    }
    if (otherAssociationEnd.getType() != specificOppositeType.getValue2() && thisAssociationEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
      eif();
    }
    eforeach();
    eif();
  }

  protected void genUpdateMDFContainerForAssociationEnd(AssociationEnd thisAssociationEnd,
      AssociationEnd otherAssociationEnd, boolean fallBackToSuper) {
    // Generates updateMDFContainerFor<end>(__arg, containerToBeReplaced). It is emitted only when
    // the opposite end is composite, since otherwise the non-root logic would produce nothing.
    if (!_jmi.isGenerateContainerSupport() || otherAssociationEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
      return;
    }
    line("// generated by " + this.getClass().getCanonicalName() + "#genUpdateMDFContainerForAssociationEnd(AssociationEnd, AssociationEnd, boolean)");
    line("public void updateMDFContainerFor" + NameUtil.uname(_jmi.genName(otherAssociationEnd)) + "(" +
      scalarOrDualType(otherAssociationEnd) + " __arg, " + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)");
    sblock();
    generateShadowArtifactDelegator(_jmi.implType(thisCls, "", false, false), "updateMDFContainerFor" +
      NameUtil.uname(_jmi.genName(otherAssociationEnd)) + "(__arg,containerToBeReplaced)");

    // first check if this object has to be removed from current container
    // because no relation to the given object is allowed.
    // there are different use-cases to handle:
    //  - nonroot class is assigned to an insance from another version/nonroot -> switch container
    //  - nonroot class is assigned to an instance from a class that is a root-class
    //    it is impossible to know what this root class will do so just switch the container
    //  - nonroot class is causing a switch to another container that possibly has invalid
    //    rules / -isAttribute- -isRoot -isMemberOf elements so we need to check for this
    //  - a version-object is assigned to an object from a non-version-container
    Collection<MofContainer> rootContainersForThisClass = _generator.getRootClassesToContainers().get(thisCls);
    if (rootContainersForThisClass.size() != 0) {
      if(isLegalNonRootRelation(thisAssociationEnd,otherAssociationEnd)) {
        line("// allow to convert root-class to normal member-class");
        // The non-root code replaces containers only when _mdfContainer equals
        // containerToBeReplaced. This assignment lets a root class be moved into the owner's
        // container.
        line("containerToBeReplaced = _mdfContainer;");
        genUpdateMDFContainerNonRoot(thisAssociationEnd, otherAssociationEnd);
      }
      else
      {
        line("// this should be a rare case if a version-object was reused in a non-version-object without any container");
        line("morphToInstanceIfNecessary(__arg);");
      }
    } else {
      genUpdateMDFContainerNonRoot(thisAssociationEnd, otherAssociationEnd);
    }

    // Many generated branches return early, so the super call runs only on paths that do not
    // return.
    if (fallBackToSuper) {
      line("super.updateMDFContainerFor" + NameUtil.uname(_jmi.genName(otherAssociationEnd)) +
          "(__arg, containerToBeReplaced);");
    }
    eblock();
  }

  protected void generateRefCaseUpdateMDFContainerFor(AssociationEnd thisAssociationEnd,
      AssociationEnd otherAssociationEnd, Pair<List<MofContainer>, MofClass> specificOppositeType) {
    if (!_jmi.isGenerateContainerSupport()) {
      return;
    }
    // Emits a switch case keyed by the collection id of the opposite end, with its own block and a
    // break.
    line("case " + _jmi.genCollectionId(otherAssociationEnd) + ":");
    sblock();
    generateUpdateMDFContainerFor(thisAssociationEnd, otherAssociationEnd, specificOppositeType);
    line("break;");
    eblock();
  }

  private void generateUpdateMDFContainerFor(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd, Pair<List<MofContainer>, MofClass> specificOppositeType) {
    generateRefUpdateMDFContainerOfRelatedObjects(thisAssociationEnd, otherAssociationEnd, "mdfObject", specificOppositeType);
  }

  protected void generateCollectionCaseUpdateMDFContainerFor(AssociationEnd thisAssociationEnd,
      AssociationEnd otherAssociationEnd, Pair<List<MofContainer>, MofClass> specificOppositeType) {
    if (!_jmi.isGenerateContainerSupport()) {
      return;
    }
    line("case " + _jmi.genCollectionId(otherAssociationEnd) + ":");
    sblock();
    // The list case emits the same single-object update, working on the variable mdfObject.
    generateListUpdateMDFContainerFor(thisAssociationEnd, otherAssociationEnd, specificOppositeType);
    line("break;");
    eblock();
  }

  private void generateListUpdateMDFContainerFor(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd, Pair<List<MofContainer>, MofClass> specificOppositeType) {
    generateRefUpdateMDFContainerOfRelatedObjects(thisAssociationEnd, otherAssociationEnd, "mdfObject", specificOppositeType);
  }

  public void generateUpdateMDFContainerOfRelatedObjects(AssociationEnd thisAssociationEnd,
    AssociationEnd otherAssociationEnd, Pair<List<MofContainer>, MofClass> specificOppositeType) {
      // just do nothing
  }

  public void generateMorphRelatedRef(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd) {
    if (_jmi.isGenerateContainerSupport()) {
      // Emitted only when container support is on, like every container update in this class.
      line("internalMorphRelatedObjectInstance(" + vnameInternalValue(otherAssociationEnd) + ");");
    }
  }

  public void generateMorphRelatedList(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd) {
    if (_jmi.isGenerateContainerSupport()) {
      line("internalMorphRelatedListToInstance(" + vnameInternalValue(otherAssociationEnd) + ");");
    }
  }

}
