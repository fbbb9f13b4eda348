/*
 * Writes the Java source of the implementation class for one MOF class. The constructor drives all
 * of it: it opens the target file, emits the declaration and every member in a fixed order, and
 * closes the file in a finally block. Before emitting anything it fills the shared caches the
 * later steps read: the composite ends, all association ends of the class and its supertypes, the
 * container-owned ends with their legal containers, and the instance attributes and opposite ends
 * of the classes in notImpl(). Helper generators all get one CommonState built from this writer's
 * buffer, counter and indent, so their output lands in the same file at the point where they are
 * called. Output goes through line, sblock/eblock, sif/pelse/selseIf/eif and the switch helpers,
 * whose opening and closing calls must pair up exactly for the braces of the result to match.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofFile;
import javax.jmi.model.Operation;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.TypedElement;
import javax.jmi.model.VisibilityKindEnum;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.impl.object.GenImplInterface;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefListAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefRefAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplSetSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenMMImplObjectRefAPI;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.mdf.ICloneEnvironment;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Tag;
import org.eclipse.core.runtime.Assert;
import ru.jallezo.mdf.ext.CloneResult;
import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.UnresolvedProxyException;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import javax.jmi.model.DataType;
import ru.jallezo.mdf.mof.MOF;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Date;
import javax.jmi.model.EnumerationType;
import ru.jallezo.mdf.ext.SimpleDate;
import vellavex.log.Log;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import javax.jmi.model.MofContainerElement;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import javax.jmi.model.PrimitiveType;
import javax.jmi.reflect.TypeMismatchException;
import ru.jallezo.mdf.ext.MDFBaseObject;
import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorEnvironment;
import javax.jmi.model.Classifier;
import javax.jmi.model.StructuralFeature;
import ru.jallezo.mdf.impl.IMDFModelSerializationReader;
import ru.jallezo.mdf.impl.IMDFModelSerializationWriter;
import ru.jallezo.mdf.impl.MDFSizeCalculationStatistic;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;

/**
 * Generates the implementation-object parts for the MofClass in thisCls. The members come from
 * instanceAttributes and instanceOtherEnds. Both are TreeSets ordered by ModelElementComparator,
 * so the generated lines come out in the same order on every run, and elements that compare equal
 * are emitted once.
 * <p>
 * Generates the implementation class body for thisCls by writing Java source text through line,
 * sblock/eblock and sif/eif, which must stay balanced so the emitted braces match.
 * <p>
 * Generates the implementation class of a MOF class.
 * <p>
 * Emits the add, remove and set-at callbacks of a generated implementation class. Each callback is
 * a switch over collection ids with a default that delegates to super.
 * <p>
 * Emits the generated object's collection-change handlers: one switch case per collection id, for
 * set and list attributes and for non-derived association ends.
 * <p>
 * Holds the code generators that emit the container-update methods for object implementations.
 * <p>
 * Generator that writes Java implementation code for MOF objects.
 * <p>
 * Emits the implementation source of one MOF class: the clone context check, the attribute map,
 * structured sync registration and binary serialization.
 * <p>
 * Emits the two memory-size methods of a generated implementation class. The exact one is
 * calculateMemoryUsageOfObject, which reads field values. The other, getEstimatedMemoryUsage, is a
 * fixed estimate built from attribute and relation counts.
 * <p>
 * Generator for implementation classes of metamodel objects. Emits, among others,
 * marker, initial-value, shadow-commit and type filter helpers.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {
	private static final boolean DEBUG = false;
    /**
     * The MOF class whose implementation is being generated. Both constructors set it first, and
     * nearly every emitter below reads it.
     */
    protected MofClass thisCls;

	/**
	 * The superclass constructor opens the output file: it is named after the class and placed in
	 * the Java package of the class's container. The try/finally makes sure close() runs even when
	 * a GGenException stops generation partway through.
	 */
	public GenMMImplObject(GenMM g, MofClass c, JMIUtil jmi, boolean generateHook, boolean generateSimpleHook)
			throws IOException, GGenException {
		super(g, jmi.javaClassPackage(container(c)), jmi.nameOfClass(getName(jmi, c)) + ".java", jmi);
		try {
			thisCls = c;
			// _file selects the file-specific base class in classDeclaration and the extra
			// original-to-cloned file map entry in the emitted internalClone.
			_file = thisCls instanceof MofFile;

			_generateHook = generateHook;
			_generateSimpleHook = generateSimpleHook;

			// One shared state object for all helpers. Each helper built from it writes into the
			// same character buffer and indent level as this writer, so its members appear in the
			// generated class where its generate() call sits in the sequence below.
			CommonState state = new CommonState(g, jmi, _charArray, _iterNum, _indentLevel);

			// instanceAttributes and instanceOtherEnds are still empty TreeSets at this point.
			// collectInstanceFeatures fills these same objects further down, and only after that
			// replaces this class's fields with unmodifiable views of them.
			GenMdfAPI genMdfApi = new GenMdfAPI(state, c, instanceAttributes, instanceOtherEnds, false);
			GenMdfFileAPI genMdfFileAPI = new GenMdfFileAPI(state, c);
			_genAttributeAPI = new GenAttributeAPI(state, c, ScopeKindEnum.INSTANCE_LEVEL);
			GenMDFReuseUnit genReuseUnit = new GenMDFReuseUnit(state, c);
			GenMMImplObjectRefAPI genRefApi = new GenMMImplObjectRefAPI(state, c);

			// Must run before the four association generators are built, because each of them
			// receives _thisReuseAsssociationEnds, the composite ends of this class and its
			// supertypes.
			buildReuseAssocationEndsCache();

			genRefRef = new GenImplRefRefAssociation(state, c, _thisReuseAsssociationEnds);
			genSetSet = new GenImplSetSetAssociation(state, c, _thisReuseAsssociationEnds);
			genRefList = new GenImplRefListAssociation(state, c, _thisReuseAsssociationEnds);
			genListSet = new GenImplListSetAssociation(state, c, _thisReuseAsssociationEnds);
			genImplInterface = new GenImplInterface(state, c);

			// These three calls depend on each other in order and must all finish before any
			// output. filterContainerOwnedAssocationEnds reads _thisAssociationEnds, and the
			// emitters read the container-owned map and the instance feature sets.
			_thisAssociationEnds = collectThisAssociationEnds();
			_thisContainerOwnedAsssociationEnds = filterContainerOwnedAssocationEnds();
			collectInstanceFeatures();
			
			prolog();
			
			// classDeclaration writes the package line, the imports and the class header. The
			// sblock that follows opens the class body, which the last eblock of the constructor
			// closes.
			classDeclaration();
			sblock();

			// An empty suffix makes the constructors carry the plain implementation class name.
			generateConstructors(thisCls, "");
			
			generateIsPossibleContainerRoot(thisCls);

			// The emitted mdfReplaceData has one branch per class in notImpl().
			generateReplaceData(notImpl());
			
			generateNotImplStructure();
			
			// generateUpdateMDFContainer and the per-end updateMDFContainerFor methods emit
			// nothing without container support. The element-contents and invisible-children
			// methods that follow are emitted in any case.
			generateUpdateMDFContainer();
			generateMDFContainerForAllAssociationsEnds();
			generateCompositionSupport();
			generateLoadedCompositionSupport();
			generateInternalCompositionSupport();
			generateCheckForInvisibleElementContents();
			
			mdfGetInterfaceClass(c);
			
			generateDetachModelReferences();
			generateInternalElementEvent();

			// The veto callbacks canBeElementAdded/Removed come first, then the notifications
			// elementAdded/Removed/SetAt. Each one is a switch over collection ids that passes any
			// id it does not own to super.
			canBeElementAdded();
			canBeElementRemoved();

			elementAdded();
			elementRemoved();
			elementSetAt();

			// Attribute and MDF API members come first, then the cleanup code. cleanup() and
			// cleanupLazyAndVolatileAttributes() end with the same generated body for lazy and
			// volatile attributes.
			genMdfApi.generate();
			_genAttributeAPI.generate();
			generateCleanup();
			generateCleanupLazyAndVolatileAttributes();
			generateMdfGetInitialValue();

			genRefApi.generate();
			genMdfFileAPI.generate();
			genReuseUnit.generate();

			// Cloning support comes next: mdfIsReuseable, mdfClone/internalClone, cloneAttributes,
			// cloneChildren, cloneSameContainer and internalCloneRelations. The tagged-relation
			// and reference collectors follow.
			genListSet.generateInternalGetOppositeCollection();
			genMDFIsReusable();
			genCloneMethod();
			genCloneAttributes();
			genCloneChildren();
			genCloneSameContainer();
			genCloneRelations();
			genInternalCollectedTaggedRelations();
			generateInternalCollectMDFReferences();

			generateLinkedWithMethods();
			generateMDFHasChildren();
			generateMDFNeedsContextcopyWhileCloning();
			generateMDFGetAttributes();
			generateSerialization();
			generateCalculateMemorySize();
			generateEstimatedMemoryUsage();
			generateAccumulatedMarkerFlags();
			generateMDFResetMarkerAttributes();

			// internalCommit is emitted only for time-slice generation. genShadowCommit checks the
			// same switch again itself.
			if (_jmi.isGenerateTimeSlice()) {
				genShadowCommit();
			}
			// Closes the class body opened right after classDeclaration.
			eblock();
		} finally {
			close();
		}
	}

	/**
	 * Maps each composite end of this class and its supertypes to the containers in which the
	 * opposite type (or the first matching subtype) may be updated, together with that type. Built
	 * by filterContainerOwnedAssocationEnds and iterated in ModelElementComparator order.
	 */
	private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> _thisContainerOwnedAsssociationEnds;

	// Composite association ends of this class that are not already handled by a not-implemented supertype
	private void generateMDFContainerForAllAssociationsEnds() {
		// A class without supertypes gets none of these methods. The candidates are all ends of
		// this class and its supertypes, minus the ends JMIUtil.elementsByType returns for a class
		// in notImpl(). Each remaining end with a composite opposite end gets an
		// updateMDFContainerFor method with no super call.
		if (thisCls.getSupertypes().size() == 0) {
			return;
		}

		// A TreeSet with ModelElementComparator, so the removals below match ends by the
		// comparator, and the emitted methods come out in a stable order.
		Set<AssociationEnd> associationEndsToProcess = new TreeSet<AssociationEnd>(new ModelElementComparator());
		associationEndsToProcess.addAll(_thisAssociationEnds);

		for (Object notImplObject : notImpl()) {
			MofClass c = (MofClass)notImplObject;
			for (Object elementObject : JMIUtil.elementsByType(c)) {
				TypedElement ty = (TypedElement)elementObject;
				if (ty instanceof AssociationEnd) {
					associationEndsToProcess.remove(ty);
				}
			}
		}
		
		for (AssociationEnd thisAssociationEnd : associationEndsToProcess) {
			AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
			if (otherAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
				genUpdateMDFContainerForAssociationEnd(thisAssociationEnd, otherAssociationEnd, false);
			}
		}
	}

	/**
	 * Lightweight constructor for use with an existing CommonState. It writes nothing and opens no
	 * file; it only sets the class and fills the instance feature sets. The association generators
	 * and container caches stay null, so methods that read them need the full constructor.
	 */
	public GenMMImplObject(CommonState state, MofClass c) {
		super(state);
		thisCls = c;
		collectInstanceFeatures();
	}

	/**
	 * True as soon as one of the classes from utilNotImpl has an ordered multi-valued attribute or
	 * a non-derived association has a list-valued opposite end on it.
	 */
	private boolean isNeedElementSetAt(MofClass cls) {
		// Checks the same classes as notImpl() does for thisCls and returns on the first hit: a
		// list-valued attribute, or a non-derived association whose opposite end is a list.
		// Example: if a class's only multi-valued feature is an unordered set attribute, the
		// result is false and elementSetAt is not emitted.
		for (MofClass c : utilNotImpl(cls, extendedClass(cls))) {
			if (c.getContents().stream().anyMatch(o -> o instanceof Attribute && JMIUtil.isList((Attribute) o))) {
				return true;
			}
			for (Object element : JMIUtil.elementsByType(c)) {
				TypedElement ty = (TypedElement) element;
				if (ty instanceof AssociationEnd) {
					AssociationEnd ae1 = (AssociationEnd) ty;
					AssociationEnd ae2 = JMIUtil.oppositeEnd(ae1);
					Association asc = (Association) ae2.getContainer();
					if (!asc.isDerived() && JMIUtil.isList(ae2)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Emits elementSetAt, called when a list element is replaced in place. Without any list-valued
	 * feature nothing is emitted, and the inherited method handles every id.
	 */
	private void elementSetAt() {
		if (!isNeedElementSetAt(thisCls))
			return;
		line("public void elementSetAt(" + MDFListImpl.class.getCanonicalName()
				+ " list, int collectionId, int position, Object removed, Object added)");
		sblock();
		line("switch(collectionId)");
		sblock();

		// Maps each collection id to the first feature that produced it. A later feature with the
		// same id gets only a marker comment, because two case labels with the same value would
		// not compile.
		Map<String, TypedElement> caseID = new HashMap<String, TypedElement>();

		// Within each class the association ends come first, then its list attributes. This order
		// decides which of two features sharing an id gets the case.
		for (MofClass c : notImpl()) {
			for (Object element : JMIUtil.elementsByType(c)) {
				TypedElement ty = (TypedElement) element;
				if (ty instanceof AssociationEnd) {
					AssociationEnd ae1 = (AssociationEnd) ty;
					AssociationEnd ae2 = JMIUtil.oppositeEnd(ae1);

					Association asc = (Association) ae2.getContainer();
					if (!asc.isDerived() && JMIUtil.isList(ae2)) {
						// The case is keyed by the opposite end, which names the list held by this
						// object.
						String collectionid = _jmi.genCollectionId(ae2);
						if (caseID.get(collectionid) == null) {
							caseID.put(collectionid, ae2);
							elementSetAtCase(ae1, ae2);
						} else {
							line("// ignore elementSetAtCase30 for " + collectionid);
						}
					}
				}
			}
			Iterator<?> i = c.getContents().iterator();
			while (i.hasNext()) {
				Object o = i.next();
				if (o instanceof Attribute && JMIUtil.isList((Attribute) o)) {
					String collectionid = _jmi.genCollectionId(o);
					if (caseID.get(collectionid) == null) {
						caseID.put(collectionid, (Attribute) o);
						elementSetAtCase((Attribute) o);
					} else {
						line("// ignore elementSetAtCase31 for " + collectionid);
					}
				}
			}
		}
		// unmatched ids go to the superclass, which may have cases of its own
		line("default: super.elementSetAt(list, collectionId, position, removed, added);");
		eblock();
		eblock();
	}
	
	/**
	 * Collects the public instance-level operations declared directly in c and passes them to
	 * GenImplOperation. That generator writes through a fresh CommonState sharing this writer's
	 * buffer and indent, so its output lands here in the class body.
	 */
	private void generateTemplateOperation(MofClass c) throws IOException {
		Collection<Operation> col = new ArrayList<Operation>();
		Iterator i = c.getContents().iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof Operation) {
				Operation op = (Operation) obj;
				if (op.getVisibility() == VisibilityKindEnum.PUBLIC_VIS && op.getScope() == ScopeKindEnum.INSTANCE_LEVEL) {
					col.add(op);
				}
			}
		}
		
		CommonState state = new CommonState(getGenerator(), _jmi, _charArray, _iterNum, _indentLevel);
		
		new GenImplOperation(state, col).generate();
	}

	/**
	 * Emits mdfGetInterfaceClass, which returns the class literal of the generated JMI interface,
	 * qualified with the interface package of the class's container.
	 */
	public void mdfGetInterfaceClass(MofClass cl) {
		line("public Class mdfGetInterfaceClass()");
		sblock();
		line("return " + _jmi.javaInterfacePackage(container(cl)) + "." + _jmi.nameOfInterface(cl) + ".class;");
		eblock();
	}

	@Override
	protected void generateConstructors(ModelElement c, String sfx) {
		// With container support, two extra constructors come first: one takes an explicit
		// container, the other a container type.
		if (_jmi.isGenerateContainerSupport()) {
			generateAdditionalConstructorsForMDFContainer(c, sfx);
		}
		// The plain constructor registers auto values and the structured sync check for new
		// objects. The (r, uuid, xmiid) constructor after it only passes the ids to super and
		// registers nothing.
		line("public " + _jmi.nameOfClass(name(c), sfx) + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r)");
		sblock();
		{
			line("super(r);");
			generateAutoValueCreation();
			genStructuredSyncCheckRegistration(c);
		}
		eblock();
		line("public " + _jmi.nameOfClass(name(c), sfx) + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, String uuid, String xmiid)");
		sblock();
		{
			line("super(r,uuid,xmiid);");
		}
		eblock();
		// handleMDFContainerCreation is emitted after all constructors.
		if (_jmi.isGenerateContainerSupport()) {
			generateHandlMDFContainerCreation(c);
		}
	}

	/**
	 * Only concrete classes that are root of at least one container get
	 * handleMDFContainerCreation. Abstract classes, and classes root of no container, keep the
	 * inherited method.
	 */
	private void generateHandlMDFContainerCreation(ModelElement c) {
		if (c instanceof MofClass) {
			MofClass mofClass = (MofClass)c;
			
			if (!mofClass.isAbstract()) {
				Collection<MofContainer> mofContainersForRoot = _generator.getRootClassesToContainers().get(mofClass);
				String interfaceName = _jmi.getFullQualifiedInterfaceName((MofClass)c);
				
				if (mofContainersForRoot.size() > 0) {
					// Being root of more than one container is reported as an error. Generation
					// still continues with the first container the collection yields.
					if (mofContainersForRoot.size() > 1) {
						List<String> containerNames = new ArrayList<String>(mofContainersForRoot.size());
						for (MofContainer mofContainer : mofContainersForRoot) {
							containerNames.add(mofContainer.getName());
						}
						_generator.addError("class {0} can be root of multiple containers: {1}",
								                mofClass.getName(), containerNames);
					}

					MofContainer mofContainer = mofContainersForRoot.iterator().next();
					
					line("// will be called by the constructor of MDFObjectImpl");
					line("protected void handleMDFContainerCreation("
							+ MDFOutermostPackageImpl.class.getCanonicalName()
							+ " r, " + MContainerType.class.getCanonicalName()
							+ "<?> containerType, boolean createContainer, String contextUUID)");
					sblock();
					{
						// The emitted method does nothing when the caller asks for no container.
						sif("!createContainer");
						{
							line("return;");
						}
						eif();
						
						// Model-root classes always get a container instance. The type is taken
						// from the argument (cast to this interface) or newly created, flagged as
						// a model-root container, and a missing contextUUID is replaced by a new
						// UUID before the instance is made.
						if (_generator.hasTag(mofClass, MDFTag.MODEL_ROOT, true)) {
							line(MContainerType.class.getCanonicalName() + "<" + interfaceName
									+"> mofContainerType = containerType != null ? containerType.castTo(" + interfaceName + ".class)"
									+ " : new " + MContainerTypeImpl.class.getCanonicalName()
									+ "<" + interfaceName + ">(r);");
							line("((" + MContainerTypeImpl.class.getCanonicalName() + ") mofContainerType).mdfSetModelRootContainer(true);");

							sif("contextUUID == null");
							{
								line("contextUUID" + " = " + UUIDFactory.class.getCanonicalName()
									       + ".createUUID();");
							}
							eif();
							
							configureContainer(mofContainer);
							
							genInitializeContainerInstance(interfaceName);
						} else {
							// Other root classes: with a contextUUID, the object lives in a fresh
							// instance of the type. Without one, the container type itself becomes
							// the container, with this object as its root and first contained
							// element.
							line(MContainerType.class.getCanonicalName() + "<" + interfaceName
									+"> mofContainerType = containerType != null ? containerType.castTo(" + interfaceName + ".class)"
									+ " : new " + MContainerTypeImpl.class.getCanonicalName()
									+ "<" + interfaceName + ">(r);");

							configureContainer(mofContainer);
							sif("contextUUID != null");
							{
								genInitializeContainerInstance(interfaceName);
							}
							pelse();
							{
								line("mofContainerType.mdfSetRoot(this);");
								line("mofContainerType.mdfAddContainedElement(this);");
								
								line("_mdfContainer = mofContainerType;");
							}
							eif();
						}

						// Both branches register the container type as reusable with the outermost
						// package.
						line("r.addReusableContainer(mofContainerType);");
					}

					eblock();
				}
			}
		}
	}

	/**
	 * Emits the statements that create a container instance from mofContainerType, give it
	 * contextUUID, make this object its root and first element, register it as reused, and store
	 * it in _mdfContainer. The emitted code relies on mofContainerType, contextUUID and r already
	 * being in scope.
	 */
	private void genInitializeContainerInstance(String interfaceName) {
		line(MContainerInstance.class.getCanonicalName() + "<" + interfaceName
				+ "> mofContainerInstance = mofContainerType.mdfNewInstance();");
		line("mofContainerInstance.setUUID(contextUUID);");
		line("mofContainerInstance.mdfSetRoot(this);");
		
		line("mofContainerInstance.mdfAddContainedElement(this);");
		line("r.addReusedContainer(mofContainerInstance);");
		
		line("_mdfContainer = mofContainerInstance;");
	}

	/**
	 * Writes the container's model name into the emitted string literal as it is.
	 */
	private void configureContainer(MofContainer mofContainer) {
		line("mofContainerType.mdfSetName(\"" + mofContainer.getName() + "\");");
	}

	/**
	 * Emits the two container-aware constructors. The (r, mdfContainer) form first detaches the
	 * object from any container super(r) may already have set, then joins the given container, so
	 * only the given one holds it.
	 */
	private void generateAdditionalConstructorsForMDFContainer(ModelElement c, String sfx) {
		line("// generated by " + getClass().getSimpleName() + "#generateConstructors");
		
		line("public " + _jmi.nameOfClass(name(c), sfx) + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, " + MContainer.class.getCanonicalName() +" mdfContainer)");
		sblock();
		{
			line("super(r);");
			sif("_mdfContainer != null");
			{
				line("_mdfContainer.mdfRemoveContainedElement(this);");
			}
			eif();
			line("_mdfContainer = mdfContainer;");
			line("_mdfContainer.mdfAddContainedElement(this);");
		}
		eblock();
		
		// The four-argument form passes everything to super, then registers auto values and the
		// structured sync check, like the plain constructor.
		line("public " + _jmi.nameOfClass(name(c), sfx) + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, "
				+ MContainerType.class.getCanonicalName()
				+ "<?> containerType, boolean createContainer, String contextUUID)");
		sblock();
		{
			line("super(r, containerType, createContainer, contextUUID);");
			generateAutoValueCreation();
			genStructuredSyncCheckRegistration(c);
		}
		eblock();
	}
    /**
     * All association ends typed by this class or a supertype, in an unmodifiable list. Only the
     * full constructor sets it.
     */
    private List<AssociationEnd> _thisAssociationEnds;
	/**
	 * Together with _generateHook, selects the behavior hook class used as the clone's type and
	 * for the hook data copy in internalClone.
	 */
	private boolean _generateSimpleHook;
	private boolean      _generateHook;
    /** composite association-ends */
    protected List<AssociationEnd> _thisReuseAsssociationEnds;
    /**
     * Opposite ends of the ends typed by the classes in notImpl(), that is, the features this
     * object holds. Sorted and de-duplicated by ModelElementComparator, and made unmodifiable by
     * collectInstanceFeatures.
     */
    protected Set<AssociationEnd> instanceOtherEnds = new TreeSet<>(new ModelElementComparator());
    /** the attributes of this class for which we need a code generation. */
    protected Set<Attribute> instanceAttributes = new TreeSet<>(new ModelElementComparator());

	/**
	 * Association generators built by the full constructor. The per-end steps below call all four
	 * in turn with the same end pair.
	 */
	protected GenImplRefRefAssociation genRefRef = null;
	protected GenImplSetSetAssociation genSetSet = null;
	protected GenImplRefListAssociation genRefList = null;
  protected GenImplListSetAssociation genListSet = null;
	protected GenImplInterface genImplInterface = null;

	/**
	 * Ensures mdfIsModelRoot is emitted once, even when several classes in notImpl() carry the
	 * model-root tag.
	 */
	private boolean _isModelRootGenerated = false;
	private boolean      _file;

	/**
	 * Kept as a field, unlike the other helpers, because genShadowCommit reads the flag block
	 * names it created.
	 */
	private GenAttributeAPI _genAttributeAPI;

	private void genCloneMethod()
	{
		// Emits mdfClone, which wraps super.mdfCloneInternal in a CloneResult, and internalClone,
		// which builds the copy of this one object. Children and relations are copied by the
		// separately emitted cloneChildren and internalCloneRelations.
		String qname = _jmi.getFullQualifiedInterfaceName(thisCls);
		line("public "+ICloneResult.class.getCanonicalName()+"<? extends "+qname+"> mdfClone("+ICloneEnvironment.class.getCanonicalName()+" environment)");
		sblock();
		line(qname + " clone = (" + qname + ") super.mdfCloneInternal(environment);");
		line("return new "+CloneResult.class.getCanonicalName()+"<"+qname+">(clone);");
		eblock();
		
		line("public "+qname+" internalClone("+CloneEnvironment.class.getCanonicalName()+" cloneEnvironment)");
		sblock();
		line("boolean forceCheckout = false;");
		// Abstract classes get an internalClone that only throws UnsupportedOperationException.
		if(thisCls.isAbstract()){
			line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"no cloning supported in abstract class\");");
		}else{
			// Reuse check, for reuse into the same outermost package. If the object is not
			// reusable, it throws, unless the repository ignores disabled reuse by branching; in
			// that case forceCheckout marks the clone for a branch. Every such reuse is logged.
			sif("!cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment.isReuse(this)");
			sif("!this.mdfIsReuseable()");
			sif("!repository.isExecWithIgnoreDisabledReuseByBranching()");		
			line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"reuse is not supported for this object\");");
			eif();
			//catch re-usage with branching ... continue, but set this object as forced artifact
			line("forceCheckout = true;");
			eif();
			line("logArtifactReused();");
			eif();
			String nameOfClass;
			// The clone is created as the behavior hook class when hooks are generated, otherwise
			// as this implementation class.
			if(_generateHook){
				nameOfClass = _jmi.getPackageOfBehaviorHookClass(thisCls, _generateSimpleHook)+"."+_jmi.getNameOfBehaviorHookClass(thisCls, _generateSimpleHook);
			}else{
				nameOfClass = _jmi.nameOfClass(name(thisCls), "");
			}
			line(nameOfClass+" result;");
			// A reuse keeps the version id as UUID; any other clone gets a new one. With container
			// support, the UUID may be replaced further below.
			line("String uuid = cloneEnvironment.isReuse(this) ? this.mdfGetVersionID() : "+UUIDFactory.class.getCanonicalName()+".createUUID();");
			
			// Without container support, the clone is built with the plain constructor. With it,
			// one of two paths chooses the container.
			if(!_jmi.isGenerateContainerSupport()){
				line("result = new "+nameOfClass+"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage);");
				if(_generateHook){
					line("result.businesshookMDFSetAdditionalData((("+nameOfClass+") this).businesshookMDFGetAdditionalData());");
				}
			}else{		
				// A container to link with is used once and then cleared, so the next clone made
				// with the same environment does not join it as well.
				sif("cloneEnvironment._containerToLinkWith != null");
					line("result = new "+nameOfClass+"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage, cloneEnvironment._containerToLinkWith);");
					line("cloneEnvironment._containerToLinkWith = null;");
				pelse();
					line(MContainerType.class.getCanonicalName()+"<?> containerType = null;");
					// Only a clone of a container root creates a container. The container type is
					// shared on reuse and cloned otherwise.
					line("boolean createContainer = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetRoot() == this;");
					sif("createContainer");
						sif("cloneEnvironment.isReuse(this)");
							line("containerType = this.mdfGetMDFContainer() != null ? this.mdfGetMDFContainer().mdfGetContainerType() : null;");
						pelse();
							line("containerType = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetContainerType() != null ? this.mdfGetMDFContainer().mdfGetContainerType().clone(): null;");
							line();
						eif();
					eif();
					// For a clone into another outermost package, the destination's container type
					// with the same UUID is reused if one exists. Otherwise a new type carrying
					// that UUID is created, along with the revision and branch on reuse.
					sif("containerType != null && cloneEnvironment._foreignDestinationOutermostPackage");
						line(MContainerType.class.getCanonicalName()+"<?> existingContainer = cloneEnvironment._destinationOutermostPackage.getReusableContainerByUUID(uuid);");
						sif("existingContainer == null");
							line("containerType = new "+MContainerTypeImpl.class.getCanonicalName()+"(cloneEnvironment._destinationOutermostPackage);");
							line("containerType.setUUID(uuid);");
							sif("cloneEnvironment.isReuse(this)");
								line("containerType.mdfSetRevision(this.mdfGetRevision());");
								line("containerType.mdfSetBranch(this.mdfGetBranch());");
							eif();
						pelse();
							line("containerType = existingContainer;");
						eif();
					eif();
					// Whenever a container type remains after
					// internalHandleRevisionBranchWhileCloning, the UUID follows that type's UUID.
					line("containerType = internalHandleRevisionBranchWhileCloning(containerType,cloneEnvironment,uuid);");
					sif("containerType != null");
						line("uuid = containerType.getUUID();");
					eif();
					// An instance is created when the environment asks for it or the original
					// itself lives in a container instance. Its context UUID is kept only for a
					// foreign destination with _preserveContextUUID, otherwise it is new, and the
					// object UUID is then derived through createUUIDForClone.
					line("boolean createInstance = cloneEnvironment._createInstances || this.mdfGetMDFContainer() instanceof "+MContainerInstance.class.getCanonicalName()+"<?>;");
					line("String contextUUID = null;");
					sif("createInstance");
						line("contextUUID = cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveContextUUID ? this.mdfGetMDFContainer().getUUID():"+UUIDFactory.class.getCanonicalName()+".createUUID();");
						line("uuid = createUUIDForClone(uuid,contextUUID,cloneEnvironment);");
					eif();
					line("result = new "+nameOfClass+"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage, containerType, createContainer, contextUUID);");
				eif();
				if(_generateHook){
					line("result.businesshookMDFSetAdditionalData((("+nameOfClass+") this).businesshookMDFGetAdditionalData());");
				}
				//deactivate the synchronization for the container of the clone
				sif("result.mdfGetMDFContainer() != null");
					line("(("+MContainerImpl.class.getCanonicalName()+"<?>) result.mdfGetMDFContainer()).deactivateSynchronization();");
				eif();
			}
			// An XMI id is copied only into a foreign package with _preserveXMIIDs; otherwise a
			// new one is generated. An original without an XMI id gives the clone none.
			sif("this.getXMIID() != null");
				sif("cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveXMIIDs");
					line("result.setXMIID(this.getXMIID());");
				pelse();
					line("result.mdfGenXmiId();");
				eif();
			eif();
			// The UUID chosen above is applied only now, after the constructor has run.
			line("result.mdfInternalSetUUID(uuid);");
			if(_jmi.isGenerateContainerSupport()){
				sif("result.mdfGetMDFContainer() != null");
				line("cloneEnvironment._mdfContainers.add(result.mdfGetMDFContainer());");
				eif();
			}
			// Both maps are filled before cloneAttributes runs. cloneChildren and
			// internalCloneRelations look clones up in _originalToClone, so an object reached
			// twice is cloned once.
			line("cloneEnvironment._clonesToOriginal.put(result, this);");
			line("cloneEnvironment._originalToClone.put(this, result);");
			if(_file){
				line("cloneEnvironment._orgininalFileToClonedFile.put(this, result);");
			}
			sif("cloneEnvironment._withAttributes");
				line("cloneAttributes(result,cloneEnvironment);");
			eif();
			sif("cloneEnvironment._reattachFiles");
			line("reattachFiles(result);");
			eif();
			// A clone made under forceCheckout is registered as an artifact that requires a
			// branch.
			sif("forceCheckout");
				line("repository.getIgnoreDisabledReuseByBranching().putArtifactRequiringBranch(result);");
			eif();
			if(_jmi.isGenerateContainerSupport()){
				sif("cloneEnvironment._withSameContainer");
					line("cloneSameContainer(cloneEnvironment, result);");
				eif();
			}
			line("return result;");
			
		}
		eblock();
	}

	/**
	 * mdfIsReuseable is overridden only with container support and a REUSEABLE tag. The tag must
	 * have exactly one value, and Boolean.valueOf turns anything other than a case-insensitive
	 * "true" into false. Example: "TRUE" emits return true; "yes" emits return false.
	 */
	private void genMDFIsReusable()
	{
		if(_jmi.isGenerateContainerSupport()){
			Tag te = _generator.getTag(this.thisCls, MDFTag.REUSEABLE);
			if(te != null){
				line("@Override");
				line("public boolean mdfIsReuseable()");
				sblock();
				List<?> tvalues = te.getValues();
				Assert.isTrue(tvalues.size() == 1);
				Boolean value = Boolean.valueOf((String)tvalues.get(0));
				line("return "+Boolean.toString(value.booleanValue())+";");
				eblock();
			}
		}
	}
	private void genCloneAttributes(){
		// Emits cloneAttributes(destination, env). All copying runs inside a try-with-resources
		// that disables change documentation on the destination's package. The modification
		// documentation is emitted once, after that block.
		line("protected void cloneAttributes("+_jmi.nameOfClass(name(thisCls), "")+" destination,"+CloneEnvironment.class.getCanonicalName()+" cloneEnvironment)");
		sblock();
			line("try ("+MDFOutermostPackageImpl.MDFAutoCloseable.class.getCanonicalName()+" noChangeDoc = (("+MDFOutermostPackageImpl.class.getCanonicalName()+")destination.mdfGetOutermostPackage()).execWithChangeDocumentationDisabled())");
			sblock();
				Set<Attribute> configurationAttributes = new TreeSet<Attribute>(new ModelElementComparator());
				Set<Attribute> denyCopyContextAttributes = new TreeSet<Attribute>(new ModelElementComparator());
				Set<Attribute> forceCopyContextAttributes = new TreeSet<Attribute>(new ModelElementComparator());
				// Volatile attributes are never copied. Configuration attributes are sorted into
				// three sets by tag and handled after all the others. The rest are copied right
				// away, each under its own cloneAttribute(name) check.
				for(Attribute attr : instanceAttributes){
					if(((MOFAttributeImpl)attr).isVolatile()){
						continue;
					}
					if(attr.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE || attr.getAttributeKind() == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE){
						if(_generator.hasTag(attr, MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT)){
							denyCopyContextAttributes.add(attr);
						}else if(_generator.hasTag(attr, MDFTag.FORCE_ATTRIBUTE_COPY_CONTEXT)){
							forceCopyContextAttributes.add(attr);
						}else{
							configurationAttributes.add(attr);
						}
					}else{
						// Auto-created and last-modification values are copied only with
						// _preserveAutoValues; auto ids are also copied on reuse. The guards open
						// in the order auto value, auto id, and close in reverse below, keeping
						// the emitted braces nested. Example: an attribute with both tags gets
						// if(preserve){ if(reuse||preserve){ if(cloneAttribute){…} } }.
						boolean autovalue = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
						if(autovalue){
							sif("cloneEnvironment._preserveAutoValues");
						}
						if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)){
							sif("cloneEnvironment.isReuse(this) || cloneEnvironment._preserveAutoValues");
						}
						line("// "+attr.getName());
						sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
							line(cloneAttributeStatement(attr));
						eif();
						if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)){
							eif();
						}
						if(autovalue){
							eif();
						}
					}					
				}
				
				//the configuration-attributes are collected in sorted sets and handled after the other attributes
				line("//handle configuration-attributes");
				// Plain configuration attributes are copied only with _copyContextAttributes.
				// Unlike ordinary attributes, an auto id here is copied only when the clone is not
				// a reuse.
				if(!configurationAttributes.isEmpty()){
					sif("cloneEnvironment._copyContextAttributes");
						for(Attribute attr : configurationAttributes){
							boolean autovalue = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
							if(autovalue){
								sif("cloneEnvironment._preserveAutoValues");
							}
							if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)){
								sif("!cloneEnvironment.isReuse(this)");
							}
							line("// "+attr.getName());
							sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
								line(cloneAttributeStatement(attr));
							eif();
							if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)){
								eif();
							}
							
							if(autovalue){
								eif();
							}
						}
					eif();
				}
				// FORCE-tagged attributes are also copied when only
				// _considerForceAttributeCopyContext is set.
				for(Attribute attr : forceCopyContextAttributes){
					sif("cloneEnvironment._copyContextAttributes || cloneEnvironment._considerForceAttributeCopyContext");
						line("// "+attr.getName()+" Tags: "+MDFTag.FORCE_ATTRIBUTE_COPY_CONTEXT.getTagName());
						sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
							line(cloneAttributeStatement(attr));
						eif();
					eif();
				}
				// DENY-tagged attributes need _copyContextAttributes and are skipped whenever
				// _considerDenyAttributeCopyContext is set. An attribute carrying both tags counts
				// as denied, because the deny tag is checked first when sorting.
				for(Attribute attr : denyCopyContextAttributes){
					sif("!cloneEnvironment._considerDenyAttributeCopyContext && cloneEnvironment._copyContextAttributes");
						line("// "+attr.getName()+" Tags: "+MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT.getTagName());
						sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
							line(cloneAttributeStatement(attr));
						eif();
					eif();
				}
				// The superclass copies its own attributes after this class's.
				line("super.cloneAttributes(destination,cloneEnvironment);"); 
				eblock();
			generateModificationDocumentation(thisCls, "destination.");
		eblock();
	}

    /**
     * The statement that copies the attribute into destination: a multi-valued attribute has no
     * setter, its values are set into the destination's list.
     */
    private String cloneAttributeStatement(Attribute attr) {
        if (JMIUtil.isMultiple(attr)) {
            return "collectionSetting(destination." + JMIUtil.accessor(attr) + ", " + JMIUtil.accessor(attr) + ");";
        }
        return "destination." + JMIUtil.mutator(attr, JMIUtil.accessor(attr)) + ";";
    }

    private void genCloneChildren() throws GGenException {
        // Emits cloneChildren(env, target) for the composite ends of the classes in notImpl().
        // Each child's clone is taken from _originalToClone or made with internalClone, then
        // attached to the destination, and cloned recursively if newly made and _withChildren is
        // set. The super call appears only with impl hierarchy enabled and an extended class.
        line("@Override");
        line("public void cloneChildren(" + CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + MDFObject.class.getCanonicalName() + " target)");
        sblock();
        //clone all the children into the target
        if (_jmi.isImplHierarchieEnabled() && extendedClass(thisCls) != null) {
            line("super.cloneChildren(cloneEnvironment, target);");
        }
        line(_jmi.nameOfClass(name(thisCls), "") + " destination = (" + _jmi.nameOfClass(name(thisCls), "") + ") target;");

        for (MofClass c : notImpl()) {
            for (Object element : JMIUtil.elementsByType(c)) {
                TypedElement typedElement = (TypedElement) element;
                if (typedElement instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) typedElement;
                    // A composite end typed by this class marks this object as the whole; the
                    // opposite end holds the children.
                    if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
                        //now separate last section of the relation
                        AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);

                        //test if there is a compositon (child of this object)
                        sif(vnameInternalValue(otherAssociationEnd) + " != null");

                        // Invisible children stop the clone with InvisibleChildrenException before
                        // any child is copied. The loop iterates a toArray() snapshot of the list,
                        // not the live list.
                        if (JMIUtil.isMulti(otherAssociationEnd)) {

                        	sif("((" + MDFListImpl.class.getCanonicalName() + ")" + vnameValue(otherAssociationEnd) + ").containsInvisibleElements()");
                        	line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
                            eif();

                            //Multi-compositon - iterate over all the children
                            // which usually belong to a collectiontype
                            line("for(Object element : " + vnameValue(otherAssociationEnd) + ".toArray())");
                            sblock();
                            line(MDFObjectImpl.class.getCanonicalName() + " mdfObjectToClone = "
                            		+ "(" + MDFObjectImpl.class.getCanonicalName() + ") element;");
                            // Children the environment does not accept are left out of the copy.
                            sif("cloneEnvironment.doClone(mdfObjectToClone)");
                            line(CloneEnvironment.class.getCanonicalName() + " localCloneEnvironment = cloneEnvironment;");
                            line("boolean preserveElementUUIDs = localCloneEnvironment.isReuse(this);");
                            //we have to make sure that all the children are linked to the right container
                            //within the object environment
                            String type = _jmi.getFullQualifiedInterfaceName((MofClass) otherAssociationEnd.getType());
                            line(type + " clone = " + "(" + type + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
                            line("boolean isCloneExisting = true;");
                            sif("clone == null");
                            line("isCloneExisting = false;");
                            // A child in another container gets its own copy of the environment,
                            // so flags changed for it stay in that copy. A child that needs a
                            // context copy also clears _preserveElementUUIDs in the environment
                            // used for it.
                            sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
                            line("localCloneEnvironment = cloneEnvironment.clone();");
                            eif();
                            sif("mdfObjectToClone.needsContextCopyWhileCloning(localCloneEnvironment)");
                            line("localCloneEnvironment._preserveElementUUIDs = false;");
                            eif();
                            line("clone = (" + type + ")mdfObjectToClone.internalClone(localCloneEnvironment);");

                            //if we clone the whole package or a package
                            //we have to check if the sequence parameter has been set
                            //to support copy and paste of hierarchies we need always to make sure
                            //that the clones keep the same reuse-sequence
                            sif("mdfObjectToClone.mdfIsMDFContainerRoot() && mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence() > -1");
                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")clone).mdfChangeLocalReuseSequence(mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence());");
                            eif();
                            eif();
                            //now we have all clones in place...now set the destination
                            line("try (" + MDFOutermostPackageImpl.MDFAutoCloseable.class.getCanonicalName() + " noChangeDoc = ((" + MDFOutermostPackageImpl.class.getCanonicalName() + ")destination.mdfGetOutermostPackage()).execWithChangeDocumentationDisabled())");
                            sblock();
                            // The child is added even when its clone already existed, so a clone
                            // reached from two parents is linked to both.
                            line("destination." + JMIUtil.getter(_jmi.genName(otherAssociationEnd)) + ".add(clone);");
                            eblock();
                          //now do the last action on the clone
                            sif("!isCloneExisting"); //check if we detected that there was already one clone
                            //test if we should clone all the children
                            sif("cloneEnvironment._withChildren");
                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
                            eif();
                            // After the child, the environment's _preserveElementUUIDs is set to
                            // isReuse(this), as computed at the start of this iteration.
                            line("localCloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;");
                            eif();
                            eif();
                            eblock();
                        } else {
                            //Now deal with Singlerelation (no Multible-Object, no list)

                            //Remember that we have a single-relation!
                            //First check if the child is visible

                            sif(vnameValue(otherAssociationEnd) + " instanceof " + Constants.MDF_NOT_VISIBLE_OBJECT_PROXY + " || "
                            		+ "(" + vnameValue(otherAssociationEnd) + " instanceof " + MDF_OBJECT + " && !(("+MDF_OBJECT+") "+ vnameValue(otherAssociationEnd) + ").hasReadAccess())");
                            line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
                            eif();

                            // test if it is a Proxy and treat it
                            // carefully because this will add a message 
                            // to the unresolved proxies
                            sif(vnameValue(otherAssociationEnd) + " instanceof " + AbstractMDFObjectProxy.class.getCanonicalName());
                            // A proxy child is resolved through handleProxy first; one still
                            // unresolved throws UnresolvedProxyException instead of being copied.
                            // Before this, a not-visible proxy or a child without read access has
                            // already thrown InvisibleChildrenException.
                            line(vnameValue(otherAssociationEnd) + " = handleProxy("
                                    + vnameValue(otherAssociationEnd) + ","
                                    + NameUtil.getConstantName(JMIUtil.getName(otherAssociationEnd)) + ","
                                    + _jmi.getConstantFullyQualified(otherAssociationEnd, thisAssociationEnd) + " );");
                            //after this container may still be a proxy so we rethrow
                            //(we do not want to clone unresolved proxies YET)...
                            sif(vnameValue(otherAssociationEnd) + " instanceof " + AbstractMDFObjectProxy.class.getCanonicalName());
                            line("throw new " + UnresolvedProxyException.class.getCanonicalName() + "(\"Child-proxy could not be resolved, clone not possible\");");
                            eif();
                            eif();
                            //now we know that we have a child which is of an implemented instance type
                            //cast it the implType
                            String fullQualifiedImplClassName = _jmi.implType(otherAssociationEnd.getType());
                            line(fullQualifiedImplClassName + " mdfObjectToClone = "
                            		+ "(" + fullQualifiedImplClassName + ") " + vnameValue(otherAssociationEnd) + ";");
                            //first check if we need to call the clone of the cloneEnvironment
                            sif("cloneEnvironment.doClone(mdfObjectToClone)");
                            //now create a new clone and set it
                            if(!_jmi.isGenerateContainerSupport()){
	                            // Without container support, one environment is used throughout.
	                            // With it, a child in another container gets its own copy of the
	                            // environment, as in the multi-valued branch.
	                            String type = _jmi.getFullQualifiedInterfaceName((MofClass) otherAssociationEnd.getType());
	                            line(type + " clone = " + "(" + type + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
	                            line("boolean isCloneExisting = true;");
	                            sif("clone == null");
	                            line("isCloneExisting = false;");
	                            line(" clone = (" + type + ") mdfObjectToClone.internalClone(cloneEnvironment);");
	                            eif();

	                            // The setter runs even for an existing clone; only new clones
	                            // recurse into their children.
	                            line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "(clone);");
	                            sif("!isCloneExisting"); //check if we detected that there was already one clone
	                            //Now it makes only sense to do a child cloning if we do not  
	                            //ignore the children
	                            //test if we should clone all the children
	                            sif("cloneEnvironment._withChildren");
	                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(cloneEnvironment,clone);");
	                            eif();
	                            eif();
                            }else{
                            	
	                            String type = _jmi.getFullQualifiedInterfaceName((MofClass) otherAssociationEnd.getType());
	                            line(CloneEnvironment.class.getCanonicalName() + " localCloneEnvironment = cloneEnvironment;");
	                            line(type + " clone = " + "(" + type + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
	                            line("boolean isCloneExisting = true;");
	                            sif("clone == null");
	                            line("isCloneExisting = false;");
	                            sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
	                            line("localCloneEnvironment = cloneEnvironment.clone();");
	                            eif();
	                            line("clone = (" + type + ") mdfObjectToClone.internalClone(localCloneEnvironment);");
	                            eif();

	                            line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "(clone);");
	                            sif("!isCloneExisting"); //check if we detected that there was already one clone
	                            //Now it makes only sense to do a child cloning if we do not  
	                            //ignore the children
	                            //test if we should clone all the children
	                            sif("cloneEnvironment._withChildren");
	                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
	                            eif();
	                            eif();
                            	
                            }
                            eif();
                        }
                        eif();

                    }
                }
            }
        }
        eblock();
    }

    private void genCloneRelations() throws GGenException {
        //intern method for all relations
        line("public void internalCloneRelations(" + CloneEnvironment.class.getCanonicalName() + " cloneEnvironment)");
        sblock();
        if (extendedClass(thisCls) != null) {
            line("super.internalCloneRelations(cloneEnvironment);");
        }
        String thisClsName = _jmi.nameOfClass(name(thisCls), "");
        line(thisClsName + "  destination"
                + " = (" + thisClsName + ") cloneEnvironment._originalToClone.get(this);");

        for (MofClass c : notImpl()) {
            for (Object element : JMIUtil.elementsByType(c)) {
                TypedElement typedElement = (TypedElement) element;
                if (typedElement instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) typedElement;
                    AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
                    String otherInterfaceName = _jmi.getFullQualifiedInterfaceName((MofClass) otherAssociationEnd.getType());

                    boolean composite = thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE
                            || otherAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE;
                    
                    //we will only treat non-composite relations, as composition is treated
                    //by cloneChildren()...
                    if(composite){
                    	continue;
                    }else{
                    	
	                    // Decides whether this side links the cloned pair. A single-valued end
	                    // here sets it; a single-valued opposite end defers to the other side;
	                    // otherwise an ordered end here defers and an unordered one sets. Example:
	                    // this end [0..1], opposite [0..*]: this side sets. Seen from the opposite
	                    // class, the other end is single, so that side defers.
	                    boolean thisEndSingle = JMIUtil.isSingle(thisAssociationEnd);
	                    boolean otherEndSingle = JMIUtil.isSingle(otherAssociationEnd);
	                    boolean thisEndOrdered = JMIUtil.isOrdered(thisAssociationEnd);
	                    
	                    boolean setRelationFromThisSide = false;
	                    if (thisEndSingle) {
	                        setRelationFromThisSide = true;
	                    } else if (otherEndSingle) {
	                        setRelationFromThisSide = false;
	                    } else if (thisEndOrdered) {
	                        setRelationFromThisSide = false;
	                    } else {
	                        setRelationFromThisSide = true;
	                    }
	
	                    //for the residual relations only check if
	                    //the relation is not null (that it is a link)
	
	                    if (JMIUtil.isMulti(otherAssociationEnd)) {
	                        //multi relation - always test for null
	                        sif(vnameInternalValue(otherAssociationEnd) + " != null");
	                    } else {
	                        //single-value
	                        sif(vnameValue(otherAssociationEnd) + " != null && isInScopeOrBoundary(" + vnameValue(otherAssociationEnd) + ")");
	                    }
	
	                    //multi relation
	
	                    if (JMIUtil.isMulti(otherAssociationEnd)) {
	
	                    	// A multi-valued opposite end is guarded only by a non-null internal
	                    	// list. A single-valued one also needs its value to be in scope or
	                    	// boundary. Both guards are emitted just above.
	                    	internalGenCloneRelationMulti(thisAssociationEnd, otherAssociationEnd, otherInterfaceName, setRelationFromThisSide);
	                    	
	                        } else { //this is not a multi relation....
	                                 //so it is still open if it is this or if the other side will do the set opertaion!!!
	                        internalGenCloneRelationSingle(thisAssociationEnd, otherAssociationEnd, otherInterfaceName, setRelationFromThisSide);
	                    }

                    // Closes the guard opened for this end.
                    eif();
                    }
                }
            }
        }
        eblock();
    }

    /**
     * Emits an empty cloneSameContainer only with container support. This matches the call that
     * internalClone makes under the same condition when _withSameContainer is set.
     */
    private void genCloneSameContainer() {
        if (_jmi.isGenerateContainerSupport()) {
            //This function is only required in the containermodel to support
            //cloning
            line("protected void cloneSameContainer(" + CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + _jmi.nameOfClass(name(thisCls), "") + " destination)");
            sblock();
            eblock();
        }
    }
    
    protected void internalGenCloneRelationSingle(AssociationEnd thisAssociationEnd,
			AssociationEnd otherAssociationEnd, String otherInterfaceName, boolean setRelationFromThisSide) {
    	
    	
        // Emitted logic for a single-valued non-composite end. An element that already has a clone
        // is linked to that clone if this side sets the relation. An element without a clone is an
        // external relation, and cloneExternalRelation decides about it.
        line("Object element = this."+ JMIUtil.getter(_jmi.genName(otherAssociationEnd)) + ";");
        sif("element != null");

        line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
        sif("clone == null");
        //the environment must decide if a relation would be cloned or not
        //if we are not processing external relations or we processing them
        //with an transient-context environment we never will really clone!!!

        //Check if it is external relation first
        sif("cloneExternalRelation(" + JMIUtil.getRelationInfoConstant(otherAssociationEnd) + ", (" + MDFObject.class.getCanonicalName() + ")element"
                + ",cloneEnvironment)");
        // For an accepted external relation into a foreign package, the element's composite tree
        // is cloned and linked. In the same package, the destination links to the original
        // element, except when this end is single-valued: the element can hold only one object
        // over this end, and that is the original.
        sif("!cloneEnvironment._onlyFillOpenAssociationSet && !cloneEnvironment.ignoreExternalRelation(" + _jmi.getConstantFullyQualified(thisAssociationEnd, otherAssociationEnd) + ")");
        sif("cloneEnvironment._foreignDestinationOutermostPackage");
        
        line("clone = ((" + MDFObjectImpl.class.getCanonicalName() + ") element).internalCloneCompositeTree(cloneEnvironment);");

        line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "((" + otherInterfaceName + ") clone);");

        pelse();

        if (JMIUtil.isSingle(thisAssociationEnd)) {
            line("//external-relation with a multiplicity of 1: , can not be cloned!");
        } else {
            line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "((" + otherInterfaceName + ") element);");
        }
        eif();
        eif();

        // Declined external relations are recorded as open association ends when the environment
        // collects them.
        selseIf("cloneEnvironment._fillOpenAssociationsSet");
        line("cloneEnvironment.addOpenAssociationEnd(this,\"" + otherAssociationEnd.getName() + "\");");

        eif();

        //this is not a external relation so we will set it within this method
        //only if it didn't succeed
        pelse();

        //Do we have to set the relation now?
        if (setRelationFromThisSide) {
            line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "((" + otherInterfaceName + ") clone);");
        } else {
            line("//relation will be set from other side to ensure order");
        }
        eif();
        eif();
	}
    protected void internalGenCloneRelationMulti(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd,
            String otherInterfaceName, boolean setRelationFromThisSide)throws GGenException {
        // Emitted per element of a multi-valued non-composite end, with the same decisions as the
        // single case plus two extras. RU core or boundary tagged ends run the external branch
        // only while the repository ignores disabled reuse by branching. In the same package, an
        // element is added only if not present and, for a bounded end here, only while its own
        // list is below the bound.
        line("for(Object element : "+ vnameValue(otherAssociationEnd) +")");
        sblock();
        line( MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
        sif( "clone == null" );
        line( IMDFMetamodelMetadata.class.getCanonicalName() + ".DomainMetaClassType sourceType = this.getDomainMetaClassType();");
        line( IMDFMetamodelMetadata.class.getCanonicalName() + ".DomainMetaClassType targetType = "
                + "((" + MDFObjectImpl.class.getCanonicalName() + ")element).getDomainMetaClassType();");
        boolean ruCoreRelation = _generator.hasTag( thisAssociationEnd, MDFTag.RU_CORE_AGGREGATION );
        boolean ruBoundaryRelation = _generator.hasTag( thisAssociationEnd, MDFTag.RU_BOUNDARY_AGGREGATION );
        if( ruCoreRelation || ruBoundaryRelation )
        {
            sif( "repository.isExecWithIgnoreDisabledReuseByBranching()" );
        }
        sif("cloneExternalRelation(" + JMIUtil.getRelationInfoConstant( otherAssociationEnd ) + ", (" + MDFObject.class.getCanonicalName() + ")element,cloneEnvironment)");
        sif( "!cloneEnvironment._onlyFillOpenAssociationSet && !cloneEnvironment.ignoreExternalRelation(" + _jmi.getConstantFullyQualified(thisAssociationEnd, otherAssociationEnd) + ")" );
        sif( "cloneEnvironment._foreignDestinationOutermostPackage" );
        line("clone = ((" + MDFObjectImpl.class.getCanonicalName() +") element).internalCloneCompositeTree(cloneEnvironment);");
        line( "destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".add((" + otherInterfaceName +") clone);" );
        pelse();
        if (JMIUtil.isSingle(thisAssociationEnd))
        {
            line( "//external-relation with a multiplicity of 1: , can not be cloned!" );
        }
        else
        {
            sif( "!destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".contains(element)");
            // An upper bound of -1 is unbounded in MOF, so no size check is made. Example: with
            // upper bound 2 and an element whose list for this end already holds 2 entries, the
            // add is skipped.
            if( thisAssociationEnd.getMultiplicity().getUpper() != -1 )
            {
                sif( "((" + _jmi.implType( otherAssociationEnd.getType() ) + ") element)." + JMIUtil.getter( _jmi.genName( thisAssociationEnd ) ) + ".size() < " + thisAssociationEnd.getMultiplicity().getUpper());
                line( "destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".add((" + otherInterfaceName +") element);" );
                eif();
            }
            else
            {
                line( "destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".add((" + otherInterfaceName +") element);" );
            }
            eif();
        }
        eif();
        eif();
        if( ruCoreRelation || ruBoundaryRelation  )
        {
            eif();
        }
        selseIf( "cloneEnvironment._fillOpenAssociationsSet" );
        line( "cloneEnvironment.addOpenAssociationEnd(this,\"" + otherAssociationEnd.getName() + "\");" );
        eif();
        pelse();
        if( setRelationFromThisSide )
        {
            line( "// as relations are bi-directional it is possible the relation has been already created" );
            sif( "!destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".contains(clone)" );
            line("destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".add((" + otherInterfaceName + ") clone);" );
            eif();
        }
        else
        {
            line("//relation will be set from other side to ensure correct order");
        }
        eif();
        eblock();
    }
	
    protected void generateIsPossibleContainerRoot( MofClass cls )
    {
    	// With container support, emits mdfIsPossibleMDFContainerRoot, which returns true when the
    	// class is root of any container. An error is reported when it is root of more than one,
    	// but true is still emitted.
    	if( _jmi.isGenerateContainerSupport() )
    	{
	        line( "public boolean mdfIsPossibleMDFContainerRoot()" );
	        sblock();
	        Collection<MofContainer> containers = _generator.getRootClassesToContainers().get(cls);
	        if( containers.size() == 0 ) {
	            line( "return false;" );
	        } else {
	        	if( containers.size() > 1 ) {
                   	List<String> containersNames = new ArrayList<String>(containers.size()); 
        			for( MofContainer c : containers ) {
                   		containersNames.add( c.getName() );
                   	}
    				_generator.addError( "Ambiguity of container for root in MOFClass {0}. This class may be root of the following container: {1}",
                   		cls.getName(), containersNames);
	        	}
	            line( "return true;" );
			}
	        eblock();
	    }
    }

	private void generateReplaceData(Set<MofClass> notImpl) {
		// Emits mdfReplaceData(srcarg, base), which moves srcarg's state into this object class by
		// class. This happens for each class in notImpl() whose interface srcarg implements and
		// which base is assignable to. Collections and class-typed or linked values are removed
		// from src as they are taken over; single data values are copied.
		line("public void mdfReplaceData( " + MDFObject.class.getCanonicalName() + " srcarg, Class base)");
		sblock();
		line( "super.mdfReplaceData(srcarg, base);");

		for (MofClass cls : notImpl) {
			sif("srcarg instanceof " + _jmi.type(cls) + " && " + _jmi.type(cls) + ".class.isAssignableFrom(base)");
			line(_jmi.implType(cls) + " src = (" + _jmi.implType(cls) + ")srcarg;");
			for (Object element : MOF.getAttributes(cls, false)) {
				Attribute at = (Attribute) element;
				// Internal, classifier-level and volatile attributes are not moved.
				if (_generator.hasTag(at, MDFTag.INTERNAL) || ScopeKindEnum.CLASSIFIER_LEVEL == at.getScope() ||
						((MOFAttributeImpl)at).isVolatile())
					continue;

				// Collections are copied into a temporary List or Set before src is cleared, so
				// the values survive the clear. Each copy sits in its own block, so the local c
				// can be declared again for the next attribute.
				if (at.getType() instanceof DataType) {
					if (JMIUtil.isMultiple(at)) {
						sblock();
						if (JMIUtil.isList(at)) {
							line("List c = new ArrayList( src." + JMIUtil.accessor(at) + " );");
						} else {
							line("Set c = new HashSet( src." + JMIUtil.accessor(at) + " );");
                    	}
						line("src." + JMIUtil.accessor(at) + ".clear();");
						line("collectionSetting(" + JMIUtil.getter(_jmi.genName(at)) + ", c);");
						eblock();
					}
					else
						line(JMIUtil.mutator(at, "src." + JMIUtil.accessor(at)) + ";");
				}
				
				if (at.getType() instanceof MofClass) {
					if (JMIUtil.isMultiple(at)) {
						sblock();
						if (JMIUtil.isList(at))
							line("List c = new ArrayList( src." + JMIUtil.accessor(at) + " );");
						else
							line("Set c = new HashSet( src." + JMIUtil.accessor(at) + " );");

						line("src." + JMIUtil.accessor(at) + ".clear();");
						line("collectionSetting(" + JMIUtil.getter(_jmi.genName(at)) + ", c); // check if OK");
						eblock();
					} else {
						// A single class-typed value is unset on src before this object takes it.
						String type = _jmi.type(at.getType());
						sblock();
						line(type + " c = src." + JMIUtil.accessor(at) + ";");
			    		sif("c != null");
						line("src." + JMIUtil.mutator(at, "(" + type + ")null") + ";");
						line("this." + JMIUtil.mutator(at, "c") + ";");
						eif();
						eblock();
					}
				}
			}
			
			for (Object element : MOF.getAttachedEnds(cls, false)) {
				AssociationEnd te = (AssociationEnd)element;
				AssociationEnd oe = JMIUtil.oppositeEnd(te);
				
				_jmi.implType(te.getType());
				String oety = _jmi.implType(oe.getType());
				
				// te is the end typed by cls; oe is the end this object holds. When te is ordered
				// and oe multi-valued, each related object's list keeps its order because src is
				// replaced by this at the same index. Example: c's list [x, src, y] becomes [x,
				// this, y].
				if (JMIUtil.isOrdered(te)) {
					if (JMIUtil.isMultiple(oe)) {
						sforeach("src." + JMIUtil.getter(_jmi.genName(oe)) + ".toArray()", oety, "c");
						
						line("int pos = c." + JMIUtil.getter(_jmi.genName(te)) + ".indexOf(src);");
						line("c." + JMIUtil.getter(_jmi.genName(te)) + ".remove(pos);" );
						line("c." + JMIUtil.getter(_jmi.genName(te)) + ".add( pos, this );");
						
						eforeach();
					}
                    else
                    {
						sblock();
						
						line(_jmi.type(oe.getType()) + " c = src."+ JMIUtil.getter(_jmi.genName(oe)) + ";");
			    		sif("c != null");
			    		
						line("src." + JMIUtil.setter(_jmi.genName(oe),"(" + _jmi.type(oe.getType()) + ")null") + ";");
						line("this." + JMIUtil.setter(_jmi.genName(oe),"c") + ";");
			    		
						eif();
						eblock();
                    }
				}
				else
				{
					// For an unordered te, a multi-valued oe is moved as a whole collection, and a
					// single one by unsetting it on src and setting it here.
					if( JMIUtil.isMultiple(oe) ) {
						sblock();
						
						if (JMIUtil.isOrdered(oe)) {
							line("List c = new ArrayList( src." + JMIUtil.getter(_jmi.genName(oe)) + " );");
						} else {
							line("Set c = new HashSet( src." + JMIUtil.getter(_jmi.genName(oe)) + " );");
						}

						line("src." + JMIUtil.getter(_jmi.genName(oe)) + ".clear();");
						line("collectionSetting(" + JMIUtil.getter(_jmi.genName(oe)) + ", c);");
						
						eblock();
						
						continue;
					}

					sblock();
					
					line(_jmi.type(oe.getType()) + " c = src."+ JMIUtil.getter(_jmi.genName(oe)) + ";");
		    		sif("c != null");
		    		
					line("src." + JMIUtil.setter(_jmi.genName(oe),"(" + _jmi.type(oe.getType()) + ")null") + ";");
					line("this." + JMIUtil.setter(_jmi.genName(oe),"c") + ";");
		    		
					eif();
					eblock();
				}
			}

			eif();
		}
		eblock();
	}
	
	private void generateInternalElementEvent() {
        for (Object element : JMIUtil.elementsByType(thisCls)) {
            TypedElement ty = (TypedElement)element;
            if (ty instanceof AssociationEnd) {
                AssociationEnd te = (AssociationEnd)ty;
                AssociationEnd oe = JMIUtil.oppositeEnd(te);
                
                if ( !JMIUtil.isOrdered(oe) ) {
                   	break;
                }
            }
        }

		// Both emitted methods are produced for every class.
		generateInternalElementAdded();
		generateInternalElementRemoved();
	}

	/**
	 * Emits internalElementAdded, which does work only when events or a change log are needed. It
	 * has one case per association end of the classes in notImpl(), keyed by the opposite end's
	 * collection id: it logs the relation add, documents the change, and fires an item-add event
	 * under the opposite role name.
	 */
	protected void generateInternalElementAdded() {
		
		sline("public void internalElementAdded( " + MDFListImpl.class.getCanonicalName() + " list, ");
		println("int collectionId, Object addedElement )");

		sblock();
		line("boolean needEvent = needEvent();");
		line("boolean needChangeLog = mdfNeedChangeLog();");
		sif("needEvent || needChangeLog");
		line("switch(collectionId) ");
		sblock();
		
		for (Object candidate : notImpl() ) {
			MofClass c = (MofClass)candidate;
	        for (Object classElement : JMIUtil.elementsByType(c)) {
	            TypedElement ty = (TypedElement)classElement;
	            if (ty instanceof AssociationEnd) {
	                AssociationEnd te = (AssociationEnd)ty;
	                AssociationEnd oe = JMIUtil.oppositeEnd(te);
	
	                _jmi.genName(oe);

                    line("case " + _jmi.genCollectionId(oe) + " :");

					sif("needChangeLog");
					line("mdfChangeLogRelationAdd(this, \"" + getRefName(te) + "\", \"" + getRefName(oe) + "\", getMDFObjectOrCreateProxyMDFObject(addedElement), true);");
					eif();
					
					generateModificationDocumentation(thisCls);

					sif("needEvent");
					line("fireItemAdd( \"" + getName(oe) + "\", addedElement ); //fired rolename changed to other side");
					eif();
					
					line("break;");
	            }
	        }
		}

		line("default: super.internalElementAdded(list, collectionId, addedElement);");

		eblock();
		eif();
		eblock();
	}

	protected boolean isSetSetAssociation(AssociationEnd te, AssociationEnd oe) {
		if (JMIUtil.isSet(te) && JMIUtil.isSet(oe))
			return true;
		
		return false;
	}
	
	/**
	 * Emits internalElementRemoved, built like internalElementAdded but for removals. The change
	 * log entry carries the position only when this end is not ordered.
	 */
	protected void generateInternalElementRemoved() {
		
		sline("public void internalElementRemoved(" + MDFListImpl.class.getCanonicalName() + " list, ");
		println("int collectionId, Object removedElement, int position)");

		sblock();
		line("boolean needEvent = needEvent();");
		line("boolean needChangeLog = mdfNeedChangeLog();");
		sif("needEvent || needChangeLog");
		line("switch(collectionId) ");
		sblock();

		for (Object element : notImpl()) {
			MofClass c = (MofClass)element;
			for (Object element2 : JMIUtil.elementsByType(c)) {
				TypedElement ty = (TypedElement)element2;
				if (ty instanceof AssociationEnd) {
					AssociationEnd te = (AssociationEnd)ty;
					AssociationEnd oe = JMIUtil.oppositeEnd(te);
	
					_jmi.genName(oe);
					
					line("case " + _jmi.genCollectionId(oe) + " :");

					sif("needChangeLog");
					if( isOrdered(te) ) {
						line("mdfChangeLogRelationRemove(this, \"" + getRefName(te) + "\", \"" + getRefName(oe) + "\", getMDFObjectOrCreateProxyMDFObject(removedElement), true);");
					} else {
						line("mdfChangeLogRelationRemoveAt(this, \"" + getRefName(te) + "\", \"" + getRefName(oe) + "\", getMDFObjectOrCreateProxyMDFObject(removedElement), position, true);");
					}
					eif();
					
					generateModificationDocumentation(thisCls);
					
					sif("needEvent");
					line("fireItemRemove( \"" + getName(oe) + "\", removedElement ); //fired rolename changed to other side");
					eif();
					
					line("break;");
				}
			}
		}

		line("default: super.internalElementRemoved(list, collectionId, removedElement,position);");

		eblock();
		eif();
		eblock();
	}

	protected boolean isRefRefAssociation(AssociationEnd te, AssociationEnd oe) {
		if (upper(te) == 1 && upper(oe) == 1)
			return true;
		
		return false;
	}

	/**
	 * True only for instance-level, non-derived attributes. Any other object, null included, gives
	 * false.
	 */
	protected boolean isInstanceLevelAttribute(Object o) {
		if (o instanceof Attribute) {
			Attribute at = (Attribute)o;
			if (ScopeKindEnum.INSTANCE_LEVEL == at.getScope() && !at.isDerived())
				return true;
			
			return false;
		}
		
		return false;
	}

	/**
	 * Emits cleanup(). After the shadow delegation, class-typed attributes become null or a new
	 * empty collection, single data attributes go back to their initial value, and every opposite
	 * end is unlinked. Lazy and volatile attributes are handled by the shared body, and
	 * super.cleanup() runs last.
	 */
	private void generateCleanup() throws GGenException {
		line("public void cleanup()");
		sblock();
		generateShadowArtifactDelegator(_jmi.implType(thisCls, "", false, false), "cleanup()");
		for (Attribute attribute : instanceAttributes) {
			getName(attribute);
			// Lazy attributes are left to generateCleanupLazyAndVolatileAttributesBody, which is
			// called at the end of this method.
			if ( _generator.isLazyFeature(attribute) ) {
				//do nothing
			} else if( attribute.getType() instanceof MofClass ) {
				if( upper(attribute) == 1 ) {
					line( JMIUtil.setter(getName(attribute), null) + ";" );
				}
				else
				{
					String col = JMIUtil.javaCollectionClass(attribute.getMultiplicity());
					line( JMIUtil.setter(getName(attribute), "new " + col + "()") + ";" );
				}
			}
			else if( attribute.isVolatile() ) {
				// do nothing
			}
			else if ( upper(attribute) == 1 ) {
				genSetAttributeInitValue(attribute);
			} else {
              line("// Attribute (array) won't be cleaned up: " + attribute.getName());
			}
		}
		
		for (AssociationEnd oe : instanceOtherEnds) {
			String nm = _jmi.genName(oe);
			getRefName(oe);
			AssociationEnd thisEnd = JMIUtil.oppositeEnd(oe);
			// When the opposite end carries TYPE_OF or an RU aggregation tag, checkout is checked.
			// A single value that is not checked out is reported before it is unset, and
			// multi-valued lists pass the flag on to internalClear.
			boolean checkCheckoutState = _generator.hasTag( thisEnd, MDFTag.TYPE_OF ) ||
				_generator.hasTag( thisEnd, MDFTag.RU_BOUNDARY_AGGREGATION ) ||
				_generator.hasTag( thisEnd, MDFTag.RU_CORE_AGGREGATION );
			if ( upper(oe) == 1 )
			{
				if( checkCheckoutState )
				{
					line( _jmi.type(oe.getType()) + " current = " + JMIUtil.getter(nm) + ";" );
					sif( "current != null && !current.mdfIsCheckedOut()" );
					line( "mdfReportMissingCheckOut(current);" );
					eif();
				}
                line( JMIUtil.setter(nm,"(" + _jmi.type(oe.getType()) + ")null") + ";" );
			}
			else
			{
				line( "((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe))+ ").internalClear(" + Boolean.toString( checkCheckoutState ) + ");");
			}
		}
		generateCleanupLazyAndVolatileAttributesBody();
		
        line( "super.cleanup();" );
		eblock();
	}
	
	/**
	 * Emits cleanupLazyAndVolatileAttributes, with the same body that cleanup() ends with,
	 * followed by the super call.
	 */
	private void generateCleanupLazyAndVolatileAttributes() throws GGenException {
		String methodName = "cleanupLazyAndVolatileAttributes()";
		line("protected void " + methodName );
		sblock();
		generateShadowArtifactDelegator(_jmi.implType(thisCls, "", false, false), methodName );
		generateCleanupLazyAndVolatileAttributesBody();
        line("super."+ methodName + ";");
		eblock();
	}
        
    
    /**
     * Lazy single attributes go back to their initial value; for lazy booleans nothing is emitted.
     * Non-lazy volatile attributes are removed from the repository's volatile map kept under the
     * attribute name, if such a map exists.
     */
    private void generateCleanupLazyAndVolatileAttributesBody() throws GGenException
    {
        for (Attribute attribute : instanceAttributes)
        {
            getName(attribute);
            if(_generator.isLazyFeature(attribute))
            {
                if(upper(attribute) == 1)
                    genSetAttributeInitValue(attribute);
                else
                    line("// Attribute (array) won't be cleaned up: " + attribute.getName());
            }
            else
            {
                if(attribute.isVolatile())
                {
                    sif("repository.getVolatileMaps().containsKey(\"" + getName(attribute) + "\")");
                    line("repository.getVolatileMaps().get(\"" + getName(attribute) + "\").remove(this); ");
                    eif();
                }
            }
        }            
    }
       
    /**
     * Gera o trecho de código Java responsável por atribuir o valor padrão (inicial), caso especificado pelo usuário, para o atributo.
     */
    private void genSetAttributeInitValue(Attribute attribute) throws GGenException
    {
        // Aplicando tipagem de acordo
        if (JMIUtil.isBoolean(attribute.getType()))         // Boolean
        {
            // Lazy booleans get no reset here. A non-lazy boolean is one bit of a flag block:
            // getBooleanAttributeBlockInfo gives the block number and the bit. Example: block 2,
            // bit 5, initial value true: the test on _flagBlock2 with mask (1<<5) is negated, so
            // the setter is called with true when the bit is clear.
            if (!_generator.isLazyFeature(attribute))
            {
                boolean initValue = Boolean.valueOf(attribute.getInitialValue()).booleanValue();
                Pair<Integer, Integer> blockInfo = _generator.getBooleanAttributeBlockInfo(thisCls, attribute);
                sif((initValue ? "!(" : "(") + JMIUtil.getBooleanValueFromByte("_flagBlock" + blockInfo.getValue1(),
                                                                               "(1<<" + blockInfo.getValue2() + ")", false) + ")");
                line(JMIUtil.mutator(attribute, Boolean.toString(initValue)) + ";");
                eif();
            }
        }
        else if (JMIUtil.isByte(attribute.getType()))   // Byte
        {
            // A missing or blank initial value counts as 0; a non-numeric one makes parsing throw
            // NumberFormatException during generation. Example: initial value "7" emits a check
            // that the field differs from 7, then a call to the mutator with (byte)7.
            byte initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Byte.valueOf(attribute.getInitialValue()).byteValue(): (byte)0;
            sif(initValue + " != " + vnameValue(attribute));
            line(JMIUtil.mutator(attribute, "(byte)" + Byte.toString(initValue)) + ";");
            eif();
        }
        else if (JMIUtil.isInteger(attribute.getType()))    // Integer
        {
            int initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Integer.parseInt(attribute.getInitialValue()) : 0;
            sif(initValue + " != " + vnameValue(attribute));
            line(JMIUtil.mutator(attribute, Integer.toString(initValue))+ ";");
            eif();
        }
        else if (JMIUtil.isLong(attribute.getType()))   // Long
        {
                long initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Long.parseLong(attribute.getInitialValue()) : 0;
                sif(initValue + " != " + vnameValue(attribute));
                line(JMIUtil.mutator(attribute, Long.toString(initValue)) + ";");
                eif();
        }
        else if (JMIUtil.isShort(attribute.getType()))  // Short
        {
                short initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Short.valueOf(attribute.getInitialValue()).shortValue(): (short)0;
                sif(initValue + " != " + vnameValue(attribute));
                line(JMIUtil.mutator(attribute, "(short)" + Short.toString(initValue)) + ";");
                eif();
        }
        else if (JMIUtil.isFloat(attribute.getType()))  // Float
        {
                float initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Float.valueOf(attribute.getInitialValue()).floatValue() : (float)0;
                sif(initValue + " != " + vnameValue(attribute));
                // Float.toString plus an f suffix keeps the literal a float; for example 1.5
                // becomes 1.5f.
                line(JMIUtil.mutator(attribute, Float.toString(initValue) + "f")+ ";");
                eif();
        }
        else if (JMIUtil.isDouble(attribute.getType())) // Double
        {
            double initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Double.valueOf(attribute.getInitialValue()).doubleValue() : 0;
            sif(initValue + " != " + vnameValue(attribute));
            line(JMIUtil.mutator(attribute, Double.toString(initValue)) + ";");
            eif();
        }
        else if (JMIUtil.isDate(attribute.getType())) // Date
        {
            // A lazy date is held as an object and compared by getTime(), with the time emitted as
            // a long literal with an l suffix. A missing or zero-time initial value resets to
            // null.
            if (_generator.isLazyFeature(attribute))
            {
                Date initValue = MDFObjectUtil.convertToDate(attribute.getInitialValue());
                if (initValue != null && initValue.getTime() != 0)
                {
                    sif(vnameValue(attribute) + " == null || " + vnameValue(attribute) + ".getTime() != " + initValue.getTime() + "l");
                    line(JMIUtil.mutator(attribute, "new " + Date.class.getCanonicalName() + "(" + initValue.getTime() + "l)")+ ";");
                }
                else
                {
                    sif(vnameValue(attribute) + " != null");
                    line(JMIUtil.mutator(attribute, "null")+ ";");
                }
                eif();
            }
            else
            {
                // A non-lazy date is stored in five byte fields, _0 to _4. The emitted test
                // compares each with the bytes getByteFromDate gives for the initial date. With no
                // initial date, all five must be 0, and a difference is reset by setting null.
                Date initValue = MDFObjectUtil.convertToDate(attribute.getInitialValue());
                if (initValue != null && initValue.getTime() != 0)
                {
                    byte[] byteFromDate = MDFObjectUtil.getByteFromDate(initValue);
                    sif(vname(attribute) + "_0 != " + byteFromDate[0] + " || " +
                        vname(attribute) + "_1 != " + byteFromDate[1] + " || " +
                        vname(attribute) + "_2 != " + byteFromDate[2] + " || " +
                        vname(attribute) + "_3 != " + byteFromDate[3] + " || " +
                        vname(attribute) + "_4 != " + byteFromDate[4]);
                    line(JMIUtil.mutator(attribute, "new " + Date.class.getCanonicalName() + "(" + initValue.getTime() + "l)") + ";");
                }
                else
                {
                    sif(vname(attribute) + "_0 != 0 || " +
                        vname(attribute) + "_1 != 0 || " +
                        vname(attribute) + "_2 != 0 || " +
                        vname(attribute) + "_3 != 0 || " +
                        vname(attribute) + "_4 != 0");
                    line(JMIUtil.mutator(attribute, "null") + ";");
                }
                eif();
            }
        }
        else if (JMIUtil.isSimpleDate(attribute.getType())) // SimpleDate
        {
            Date initValue = MDFObjectUtil.convertToDate(attribute.getInitialValue());
            if (initValue != null && initValue.getTime() != 0)
            {
                sif(vnameValue(attribute) + " == null || " + vnameValue(attribute) + ".getTime() != " + initValue.getTime() + "l");
                line(JMIUtil.mutator(attribute, "new " + SimpleDate.class.getCanonicalName() + "(" + initValue.getTime() + "l)")+ ";");
            }
            else
            {
                sif(vnameValue(attribute) + " != null");
                line(JMIUtil.mutator(attribute, "null")+ ";");
            }
            eif();
        }
        else if (JMIUtil.isStruct(attribute.getType()))     // Struct
        {
                sif(vname(attribute) + " != null");
                line(JMIUtil.mutator(attribute, "null") + ";");
                eif();
        }
        else if (JMIUtil.isString(attribute.getType()))      // Strings
        {
            // A null initial value resets to null. Otherwise the field is compared with equals
            // against the initial value, which is written into the emitted literal as it is.
            if(attribute.getInitialValue() == null)
            {
                sif(vnameValue(attribute) + " != null");
                line(JMIUtil.mutator(attribute, "null") + ";");
            }
            else
            {
                sif("! \"" + attribute.getInitialValue() +"\".equals(" + vnameValue(attribute) + ")");
                line(JMIUtil.mutator(attribute, "\"" + attribute.getInitialValue() + "\"") + ";");
            }
            eif();
        }
        else if (JMIUtil.isBigDecimal(attribute.getType()))     // BigDecimal
        {
            sif(vnameValue(attribute) + " != null");
            line(JMIUtil.mutator(attribute, "null") + ";");
            eif();
        }
        else if (JMIUtil.isBigInteger(attribute.getType()))     // BigInteger
        {
            sif(vnameValue(attribute) + " != null");
            line(JMIUtil.mutator(attribute, "null") + ";");
            eif();
        }
        else if (JMIUtil.isRichText(attribute.getType()))     // RichText
        {
            sif(vnameValue(attribute) + " != null");
            line(JMIUtil.mutator(attribute, "null") + ";");
            eif();
        }
        else if (JMIUtil.isBoxed(attribute.getType()))     // Boxed
        {
            sif(vnameValue(attribute) + " != null");
            line(JMIUtil.mutator(attribute, "null") + ";");
            eif();
        }
        else if (JMIUtil.isEnum(attribute.getType()))     // Enumeration
        {
            // The initial value is matched case-insensitively against the enum's labels and turned
            // into the Java constant through the label without its prefix. If no label matches,
            // generation stops with a GGenException. With enum interface support, the constant
            // lives in the …Enum type.
            if (attribute.getInitialValue() == null || attribute.getInitialValue().trim().isEmpty())
            {
                sif(vnameValue(attribute) + " != null");
                line(JMIUtil.mutator(attribute, "null") + ";");
            }
            else
            {
                String initialValue = attribute.getInitialValue().trim();
                EnumerationType enumerationType = (EnumerationType)attribute.getType();
                String enumEntry = null;
                for (Object labelObject : enumerationType.getLabels())
                {
                    String label = (String)labelObject;
                    if (label.equalsIgnoreCase(initialValue))
                    {
                        enumEntry =  _jmi.javaInterfacePackage(enumerationType.getContainer()) + "." + _jmi.nameOfInterface(enumerationType)
                                                 + (_jmi.hasEnumInterfaceSupport() ? "Enum." : ".")
                                                 + NameUtil.getId3(JMIUtil.unprefixEnumLabel(enumerationType, label));
                        break;
                    }
                }
                if (enumEntry == null) throw new GGenException("unable to match initial-value \"" + initialValue + "\" as entry in enum " + enumerationType.getName());
                sif(vnameValue(attribute) + " != " + enumEntry);
                line(JMIUtil.mutator(attribute, enumEntry) + ";");
            }
            eif();
        }
        else
        {
            // Any type not listed above stops generation.
            throw new GGenException("the default value could not not be assigned cause the type is not implemented here! " +
                                                            "attributeName=" + attribute.getName() +
                                                            " type=" + attribute.getType().getName());
        }
    }
    
    /**
     * Emits detachModelReferences. Class-typed attributes are set to null, and lazy multi-valued
     * opposite ends are detached from the repository. Other ends are set to null unless
     * isComposite holds for them.
     */
    private void generateDetachModelReferences() throws GGenException
    {
        // detach all model references actively
        line("public void detachModelReferences()");
        sblock();
        for (Attribute attribute : instanceAttributes)
        {
            if (attribute.getType() instanceof MofClass)
            {
                line(vnameAssignment(attribute, "null", false) + ";");
            }
        }
        for (AssociationEnd associationOtherEnd : instanceOtherEnds)
        {
            if (_generator.isLazyFeature(associationOtherEnd) && JMIUtil.isMultiple(associationOtherEnd))
            {
                line("repository.detachLazyFeature(" + NameUtil.getConstantName(JMIUtil.getName(associationOtherEnd)) + ", this);");
            }
            else
            {
                // don't clean up the child side of composites
                if(!isComposite(associationOtherEnd))
                {
                    line(vnameAssignment(associationOtherEnd, "null", false) + ";");
                }
            }
        }

        line("super.detachModelReferences();");
        eblock();
    }


    /**
     * Emits mdfGetElementContents: the superclass's set plus the values of class-typed attributes
     * and of ends whose opposite end is composite, that is, this object's children. A null from a
     * single-valued getter is removed at the end.
     */
    private void generateCompositionSupport()
    {
        line("public Set mdfGetElementContents()");
        sblock();
        line("Set ret = super.mdfGetElementContents();");

        for (Attribute at : instanceAttributes)
        {
            if (at.getType() instanceof MofClass)
            {
                if (upper(at) == 1) {
                    line("ret.add(" + JMIUtil.getter(getName(at)) + ");");
                } else {
                    line("ret.addAll(" + JMIUtil.getter(getName(at)) + ");");
                }
            }
        }
        for (AssociationEnd oe : instanceOtherEnds)
        {
            AssociationEnd te = JMIUtil.oppositeEnd(oe);

            if (AggregationKindEnum.COMPOSITE == te.getAggregation())
            {
                String nm = _jmi.genName(oe);
                if (oe.getMultiplicity().getUpper() == 1)
                {
                    line("ret.add(" + JMIUtil.getter(nm) + ");");
                }
                else
                {
                    line("ret.addAll(" + JMIUtil.getter(nm) + ");");
                }
            }
        }
        // remove null childs
        line("ret.remove( null );");

        line("return ret;");
        eblock();
    }

    /**
     * Selects the same features as mdfGetElementContents, but adds them through the
     * mdfInternalAddLoadedArtifact helpers, which take the internal value.
     */
    private void generateLoadedCompositionSupport()
    {
        line("public Set<" + MDFObject.class.getCanonicalName() + "> mdfGetLoadedElementContents()");
        sblock();
        line("Set<" + MDFObject.class.getCanonicalName() + "> ret = super.mdfGetLoadedElementContents();");

        for (Attribute at : instanceAttributes)
        {
            if (at.getType() instanceof MofClass)
            {
                if (upper(at) == 1) {
                    generateAddForNonMDFProxy(at);
                } else {
                    generateAddForNonMDFProxyList(at);
                }
            }
        }
        for (AssociationEnd oe : instanceOtherEnds)
        {
            AssociationEnd te = JMIUtil.oppositeEnd(oe);

            if (AggregationKindEnum.COMPOSITE == te.getAggregation())
            {
                if (oe.getMultiplicity().getUpper() == 1)
                {
                    generateAddForNonMDFProxy(oe);
                }
                else
                {
                    generateAddForNonMDFProxyList(oe);
                }
            }
        }

        // remove null values
        line("ret.remove( null );");

        line("return ret;");
        eblock();
    }

    /**
     * Emits the internal variant. Single values come from the internal getters and lists from
     * internalGetList(), so the children are read without going through the public getters.
     */
    private void generateInternalCompositionSupport()
    {
        line("/**");
        line("/* DO NOT USE!!! stictly internal method");
        line("/* these method is used to get children without dynamically loading the real artefacts");
        line("/* the returned list may contain @link MDFObjectProxy objects");
        line("*/");
        line("public Set mdfGetInternalElementContents()");
        sblock();
        line("Set ret = super.mdfGetInternalElementContents();");

        for (Attribute at : instanceAttributes)
        {
            if (at.getType() instanceof MofClass)
            {
                if (upper(at) == 1) {
                    line("ret.add(" + JMIUtil.getterInternal(getName(at)) + ");");
                } else {
                    line("ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + JMIUtil.getter(getName(at)) + ").internalGetList());");
                }
            }
        }
        for (AssociationEnd oe : instanceOtherEnds)
        {
            AssociationEnd te = JMIUtil.oppositeEnd(oe);

            if (AggregationKindEnum.COMPOSITE == te.getAggregation())
            {
                if (oe.getMultiplicity().getUpper() == 1)
                {
                    line("ret.add(" + JMIUtil.getterInternal(_jmi.genName(oe)) + ");");
                }
                else
                {
                    line("ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + JMIUtil.getter(_jmi.genName(oe)) + ").internalGetList());");
                }
            }
        }
        // remove null childs
        line("ret.remove( null );");

        line("return ret;");
        eblock();
    }

    /**
     * Emits mdfContainsInvisbleElementContents. It returns true when super reports an invisible
     * child, or when any direct child here is a not-visible proxy, lacks read access, or sits in a
     * list with invisible elements. Checks run in attribute-then-end order and return on the first
     * hit.
     */
    private void generateCheckForInvisibleElementContents()
    {
        line("/**");
        line("/* This method is used to check if at least one of the direct children of this artifact is not visible for the user");
        line("*/");
        line("public boolean mdfContainsInvisbleElementContents()");
        sblock();
        sif("super.mdfContainsInvisbleElementContents()");
            line("return true;");
        eif();

            for (Attribute at : instanceAttributes)
            {
                if (at.getType() instanceof MofClass)
                {
                    if (upper(at) == 1) {
                        final String getterInternal = JMIUtil.getterInternal(getName(at));
                        line("if(" + getterInternal + " instanceof " + MDF_NOT_VISIBLE_OBJECT_PROXY + " || ("
                             + getterInternal + " instanceof " + MDF_OBJECT + " && !((" + MDF_OBJECT + ")" + getterInternal + ").hasReadAccess()" + ")) return true;");
                    } else {
                        line("if(((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(getName(at)) + ").containsInvisibleElements()) return true;");
                    }
                }
            }
            for (AssociationEnd oe : instanceOtherEnds)
            {
                AssociationEnd te = JMIUtil.oppositeEnd(oe);

                if (AggregationKindEnum.COMPOSITE == te.getAggregation())
                {
                    if (oe.getMultiplicity().getUpper() == 1)
                    {
                        final String getterInternal = JMIUtil.getterInternal(_jmi.genName(oe));
                        line("if(" + getterInternal + " instanceof " + MDF_NOT_VISIBLE_OBJECT_PROXY + " || ("
                             + getterInternal + " instanceof " + MDF_OBJECT + " && !((" + MDF_OBJECT + ")" + getterInternal + ").hasReadAccess()" + ")) return true;");
                    }
                    else
                    {
                        line("if(((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) + ").containsInvisibleElements()) return true;");
                    }
                }
            }

        line("return false;");
        eblock();
    }

        /**
         * Emits a call that collects the loaded artifacts of a multi-valued feature's internal
         * value into ret.
         */
        private void generateAddForNonMDFProxyList(final ModelElement modelElement)
        {
            line("mdfInternalAddLoadedArtifactList(" + vnameInternalValue((AssociationEnd) modelElement) + ", ret);");
        }
        private void generateAddForNonMDFProxy(final ModelElement modelElement)
        {
            line("mdfInternalAddLoadedArtifact(" + vnameInternalValue((AssociationEnd) modelElement) + ", ret);");
        }

    /**
     * True when one end has upper bound 1 and the other is a set, in either direction.
     */
    protected boolean isRefSetAssociation(AssociationEnd te, AssociationEnd oe)
    {
        boolean isRefSet = (upper(te) == 1 && JMIUtil.isSet(oe));
        boolean isSetRef = (upper(oe) == 1 && JMIUtil.isSet(te));
        if (isRefSet || isSetRef) {
            return true;
        }
        return false;

    }

    /**
     * Type filter for getAllSubTypes. It keeps a class unless the first container it is root of is
     * nested in the parent container. Classes that are root of no container are kept.
     */
    class SubTypeIsRootOfChildContainerFilter implements ITypesFilter {

        private MofContainer _parentContainer;

        /**
         * @param parentContainer
         */
        SubTypeIsRootOfChildContainerFilter(MofContainer parentContainer) {
            _parentContainer = parentContainer;
        }

        @Override
        public boolean shouldAddType(MofClass mofClass) {
            // Only the first container from the collection is checked.
            Collection<MofContainer> containerOfRoot = (Collection) _generator.getRootClassesToContainers()
                    .get(mofClass);
            if (containerOfRoot != null) {
                if (containerOfRoot.size() > 0) {
                    return !_parentContainer.getContainedMofContainers().contains(
                            containerOfRoot.iterator().next());
                }
            }
            return true;
        }
    }

    /**
     * True when both ends are multi-valued and exactly one of them is ordered. Example: an ordered
     * [0..*] against an unordered [0..*] is list-set; two ordered ends are not.
     */
    protected boolean isListSetAssociation(AssociationEnd te, AssociationEnd oe) {
        boolean mults = JMIUtil.isMultiple(te) && JMIUtil.isMultiple(oe);
        final boolean isListSet = !isOrdered(oe) && isOrdered(te) && mults;
        final boolean isSetList = !isOrdered(te) && isOrdered(oe) && mults;
        if (!(isListSet || isSetList)) return false;
        return true;
    }
    

    /**
     * Fills both sets from every class in notImpl(), then wraps them as unmodifiable. Because of
     * the wrap, a second call would throw UnsupportedOperationException on its first add, so each
     * constructor calls this exactly once.
     */
    private void collectInstanceFeatures() {
        for (MofClass nic : notImpl()) {
            initInstanceAttributes(nic);
            initInstanceEnds(nic);
        }

        instanceAttributes = Collections.unmodifiableSet(instanceAttributes);
        instanceOtherEnds = Collections.unmodifiableSet(instanceOtherEnds);
    }

    /**
     * Derived, classifier-level and INTERNAL-tagged attributes get no instance feature.
     */
    private void initInstanceAttributes(MofClass notImplCls) {
        for (Iterator i = notImplCls.getContents().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Attribute) {
                Attribute at = (Attribute) o;
                if (!at.isDerived() && ScopeKindEnum.INSTANCE_LEVEL == at.getScope()) {
                    if (!_generator.hasTag(at, MDFTag.INTERNAL)) {
                        instanceAttributes.add(at);
                    }
                }
            }
        }
    }

    /**
     * The opposite end is stored, since it names the feature this object holds. Ends equal by the
     * comparator collapse into one in the TreeSet.
     */
    private void initInstanceEnds(MofClass notImplCls) {
        Collection tes = JMIUtil.elementsByType(notImplCls);
        for (Iterator i = tes.iterator(); i.hasNext();) {
            TypedElement ty = (TypedElement) i.next();
            if (ty instanceof AssociationEnd) {
                AssociationEnd oe = JMIUtil.oppositeEnd((AssociationEnd) ty);
                instanceOtherEnds.add(oe);
            }
        }
    }
    
    /**
     * True when one end is a list and the other has upper bound 1.
     */
    protected boolean isRefListAssociation(AssociationEnd te, AssociationEnd oe) {
        final boolean isRefList = JMIUtil.isList(te) && upper(oe) == 1;
        final boolean isListRef = JMIUtil.isList(oe) && upper(te) == 1;
        if (!(isRefList || isListRef)) return false;
        return true;
    }
    

    /**
     * composite attributes of this classes
     */
    private void buildReuseAssocationEndsCache() {
        // Keeps the ends whose own aggregation is composite, where this class or a supertype is
        // the whole, in the order collectThisAssociationEnds returns them.
        List<AssociationEnd> thisAssociationEnds = collectThisAssociationEnds();

        _thisReuseAsssociationEnds = new ArrayList<AssociationEnd>();
        for (AssociationEnd thisAssociationEnd : thisAssociationEnds) {
            if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
                _thisReuseAsssociationEnds.add(thisAssociationEnd);
            }
        }
    }

    /**
     * For each class in notImpl(), emits an optional mdfIsModelRoot, the class's public operations
     * and the interface members. Each association end then gets the output of all four association
     * generators, plus the reuse-unit accessors for RU-tagged ends when container support is on.
     * The ends seen are collected for mdfMorphRelatedObjectToInstance.
     */
    private void generateNotImplStructure() throws IOException, GGenException {
        List<AssociationEnd> thisAssociationEnds = new ArrayList<AssociationEnd>();

        for (Iterator i = notImpl().iterator(); i.hasNext();) {
            MofClass c = (MofClass) i.next();

            generateIsModelRoot(c);
            generateTemplateOperation(c);

            line("// implementing: " + _jmi.type(c) + " (generated by " + this.getClass().getSimpleName() + "#generateNotImplStructure)");

            genImplInterface.generate(c);

            for (Iterator j = JMIUtil.elementsByType(c).iterator(); j.hasNext();) {
                TypedElement ty = (TypedElement) j.next();
                if (ty instanceof AssociationEnd) {
                    AssociationEnd te = (AssociationEnd) ty;
                    thisAssociationEnds.add(te);
                    Association association = (Association) te.getContainer();
                    association.getMofContainerOfExcluded();
                    
                    AssociationEnd oe = JMIUtil.oppositeEnd(te);
                    // All four generators receive every end pair, in the same order.
                    genRefList.generateAssociationEnd(te, oe);
                    genSetSet.generateAssociationEnd(te, oe);
                    genRefRef.generateAssociationEnd(te, oe);
                    genListSet.generateAssociationEnd(te, oe);

                    if (_jmi.isGenerateContainerSupport()) {
                        // An RU boundary or core tag on this end exposes the opposite collection
                        // as mdfGetBoundaryOfReuseUnits or mdfGetCoreOfReuseUnits.
                        if (_generator.hasTag(te, MDFTag.RU_BOUNDARY_AGGREGATION)) {
                            override();
                            line("public Collection<" + MDFReuseUnit.class.getCanonicalName()
                                    + "> mdfGetBoundaryOfReuseUnits()");
                            sblock();
                            line("return " + JMIUtil.getter(_jmi.genName(oe)) + ";");
                            eblock();
                        }

                        if (_generator.hasTag(te, MDFTag.RU_CORE_AGGREGATION)) {
                            override();
                            line("public Collection<" + MDFReuseUnit.class.getCanonicalName()
                                    + "> mdfGetCoreOfReuseUnits()");
                            sblock();
                            line("return " + JMIUtil.getter(_jmi.genName(oe)) + ";");
                            eblock();
                        }
                    }
                }
            }
        }
        
        if ( _jmi.isGenerateContainerSupport() ) {
            generateMorphRelatedObjectsToInstance(thisAssociationEnds);
        }
    }

    /**
     * hasTag is called with true as its third argument. Once one class matches, later calls emit
     * nothing.
     */
    private void generateIsModelRoot(MofClass c) {
        if ( !_isModelRootGenerated && _generator.hasTag(c, MDFTag.MODEL_ROOT, true)) {
            _isModelRootGenerated = true;
            line("@Override");
            line("public boolean mdfIsModelRoot()");
            sblock();
            line("return true;");
            eblock();
        }
        
    }

    /**
     * Without container support, none of the four container methods is emitted.
     */
    private void generateUpdateMDFContainer() {
        if (!_jmi.isGenerateContainerSupport()) {
            return;
        }
        
        generateUpdateMDFContainerOfRelatedObjects(_thisContainerOwnedAsssociationEnds);
        generateMdfUpdateMDFContainerFor(_thisContainerOwnedAsssociationEnds);
        generateMdfPrepareElementBeforeLink();
        genMorphToRevisionBranchMethod();
    }

    /**
     * Collects the composite association ends of this class together with the
     * containers that may be updated over them and the specific opposite type.
     */
    private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> filterContainerOwnedAssocationEnds() {
        // Ends whose association is excluded from a container thisCls may live in get no entry.
        // Every other composite end gets one: the containers thisCls shares with the first type
        // found by the search below, paired with that type. If no such type is found, the entry is
        // an empty list with the end's own type.
        Collection<MofContainer> possibleContainers = (Collection) _generator.getClassToPossibleContainers()
                .get(thisCls);
        Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> thisContainerOwnedAsssociationEnds = new TreeMap<AssociationEnd, Pair<List<MofContainer>, MofClass>>(
                new ModelElementComparator());
        for (AssociationEnd thisAssociationEnd : _thisAssociationEnds) {
            // we only care for COMPOSIT relations
            if (thisAssociationEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
                continue;
            }

            AssociationEnd oppositeEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
            Association association = (Association) thisAssociationEnd.getContainer();
            
            if (association.getMofContainerOfExcluded() != null && possibleContainers.contains(association.getMofContainerOfExcluded())) {
                Log.trace("Avoiding updates on association from {0} over {1} - {2} to {3}", 
                        new Object[]{thisAssociationEnd.getType().getName(), 
                        thisAssociationEnd.getName(),
                        oppositeEnd.getName(),
                        oppositeEnd.getType().getName()});
                continue;
            }
            

            // we must check if the oppositeType along this relation or a
            // subtype of this opposite type may be contained in one of our
            // available/possibleContainers
            // for this we perform a breadth first search
            MofClass oppositeType = (MofClass) oppositeEnd.getType();
            // Breadth-first search over the opposite type and its subtypes, with subTypes doubling
            // as the visited set, so a class reached twice is examined once. Example: opposite
            // type A shares no container with thisCls, and its first subtype B shares X. The entry
            // is ([X], B), and a later sibling C is not examined.
            Set<MofClass> subTypes = new HashSet<MofClass>();
            LinkedList<MofClass> traverseList = new LinkedList<MofClass>();
            traverseList.add(oppositeType);
            while (traverseList.size() > 0) {
                MofClass current = traverseList.removeFirst();
                if (!subTypes.add(current)) {
                    continue;
                }
                // now we found some opposite type
                // we must check which possible containers of this
                // subType/oppositeType are also possible containers of this type
                Collection<MofContainer> possibleContainerOfOpposite = (Collection) _generator
                        .getClassToPossibleContainers().get(current);
                List<MofContainer> legalMofContainerForUpdate = new ArrayList<MofContainer>(
                        possibleContainerOfOpposite.size());
                for (MofContainer oppositeContainer : possibleContainerOfOpposite) {
                    if (possibleContainers.contains(oppositeContainer)) {
                        legalMofContainerForUpdate.add(oppositeContainer);
                    }
                }
                if (legalMofContainerForUpdate.size() > 0) {
                    thisContainerOwnedAsssociationEnds.put(thisAssociationEnd, new Pair<List<MofContainer>, MofClass>(
                            legalMofContainerForUpdate, current));
                    break;
                } else {
                    traverseList.addAll(current.getSubtypes());
                }
            }
            if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE
                    && !thisContainerOwnedAsssociationEnds.containsKey(thisAssociationEnd)) {
                // treat this as a non-container AssociationEnd
                thisContainerOwnedAsssociationEnds.put(thisAssociationEnd, new Pair<List<MofContainer>, MofClass>(
                        Collections.<MofContainer> emptyList(), (MofClass) thisAssociationEnd.getType()));
            }
        }
        // Unmodifiable and ordered by ModelElementComparator.
        return Collections.unmodifiableMap(thisContainerOwnedAsssociationEnds);
    }

    
    
    /**
     * collects all AssociationEnds that contains thisCls in the path. Including
     * association ends with thisCls in the path in all super classes
     */
    private List<AssociationEnd> collectThisAssociationEnds() {
        // Walks thisCls and all its supertypes in comparator order and keeps every typed element
        // that is an association end. Ends are not de-duplicated.
        List<AssociationEnd> thisAssociationEnds = new ArrayList<AssociationEnd>();
        Set<MofClass> allClasses = new TreeSet<MofClass>(new ModelElementComparator());
        GenMM.getAllSupertypes(thisCls, allClasses);
        allClasses.add(thisCls);
        for (MofClass mofClass : allClasses) {
            for (Object typeElement : mofClass.getTypedElements()) {
                if (typeElement instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) typeElement;
                    // now we add the thisAssociationEnd of the generating class
                    // and the generating super class
                    thisAssociationEnds.add(thisAssociationEnd);
                }
            }
        }
        thisAssociationEnds = Collections.unmodifiableList(thisAssociationEnds);
        return thisAssociationEnds;
    }

    /**
     * Generates mdfPrepareElementBeforeLink operation
     */
    private void generateMdfPrepareElementBeforeLink() {
        // Emits mdfPrepareElementBeforeLink, which passes some elements through unchanged and
        // otherwise returns what internalPrepareElementBeforeLink makes of them. Non-MDF objects,
        // and every element for classes without composite ends, are returned at once.
        line("public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName)");
        sblock();
        sif("!(element instanceof " + MDFObject.class.getCanonicalName() + ")");
        line("return element;");
        eif();
        if (_thisReuseAsssociationEnds.size() > 0) {
            line("Object result = null;");
            line("switch(roleId)");
            sblock();// switch
            Collection<MofContainer> possibleContainerForThisClass = (Collection) _generator
                    .getClassToPossibleContainers().get(thisCls);
            for (AssociationEnd thisAssociationEnd : _thisReuseAsssociationEnds) {
                AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
                line("// relation from " + thisAssociationEnd.getType().getName()
                        + " over " + thisAssociationEnd.getName() + " - "
                        + otherAssociationEnd.getName() + " to "
                        + otherAssociationEnd.getType().getName());
                // One case per composite end, keyed by the opposite end's collection id.
                line("case " + _jmi.genCollectionId(otherAssociationEnd) + ":");
                sblock();// assoc-roll
                // now we must check, if the element has to be treated as
                // attribute
                // this is when:
                // - it is not abstract & isAttribute
                MofClass oppositeType = (MofClass) otherAssociationEnd.getType();
                Set<MofClass> subTypes = getAllSubTypes(oppositeType, null);
                // we only have to consider mofClasses where isAttribute = true
                line(MDFObjectImpl.class.getCanonicalName() + " mdfObject = ("
                        + MDFObjectImpl.class.getCanonicalName() + ") element;");
                // Concrete subtypes flagged isAttribute pass through unchanged when the element's
                // interface class is exactly theirs. All isAttribute subtypes are removed from
                // subTypes, so the container checks below ignore them.
                for (Iterator<MofClass> t = subTypes.iterator(); t.hasNext();) {
                    MofClass mofClass = t.next();
                    if (mofClass.isAttribute()) {
                        t.remove();
                        if (!mofClass.isAbstract()) {
                            line("// skip types with flag " + '"' + "isAttribute" + '"');
                            sif("mdfObject != null && "
                                    + _jmi.getFullQualifiedInterfaceName(mofClass)
                                    + ".class.equals(mdfObject.mdfGetInterfaceClass())");
                            line("result = mdfObject;");
                            line("break;");
                            eif();
                        }
                    }
                }

                // now we have to check containment of subTypes
                // if there is some possible container type of the this Class
                // that isContainerForcingNonVersionObjects and some content of one
                // such container
                // is an element root for us we are not allowed to create a
                // mofVersionable element!
                sif("mdfGetMDFContainer() != null && mdfGetMDFContainer().mdfGetContainerType() != null");
                for (MofContainer possibleContainer : possibleContainerForThisClass) {
                    if (!isContainerForcingNonVersionObjects(possibleContainer)) {
                        continue;
                    }
                    List<MofContainerElement> containedElement = possibleContainer
                            .getMofContainedElement();
                    MofClass root = possibleContainer.getMofContainerRoot();
                    Set<MofClass> subTypesOfRoot = getAllSubTypes(root, null);
                    boolean first = true;

                    // Each subtype is emitted once per container; first controls the single name
                    // check opened for each container.
                    Set<MofClass> handledSubTypes = new vellavex.utilities.collections.HashSet();
                    for (MofContainerElement element : containedElement) {
                        // we need not to treat the root of the container
                        if (element instanceof MofClass && !subTypesOfRoot.contains(element)) {
                            MofClass mofClass = (MofClass) element;
                            // due to model illegalities we go through the
                            // contents of this MofContainer and search for
                            // containers!!
                            SubTypeIsRootOfChildContainerFilter filter = new SubTypeIsRootOfChildContainerFilter(
                                    possibleContainer);
                            Set<MofClass> relevantSubTypesOfElement = getAllSubTypes(mofClass, filter);
                            relevantSubTypesOfElement.removeAll(subTypesOfRoot);
                            for (MofClass subType : relevantSubTypesOfElement) {
                                if (subTypes.contains(subType) && handledSubTypes.add(subType)) {
                                    if (!subType.isAbstract()) {
                                        if (first) {
                                            line("// skip types contained as non-version-object in "
                                                    + possibleContainer.getName());
                                            sif("\""
                                                    + possibleContainer.getName()
                                                    + "\".equals(mdfGetMDFContainer().mdfGetContainerType().mdfGetName())");
                                            first = false;
                                        }
                                        sif("mdfObject != null && "
                                                + _jmi.getFullQualifiedInterfaceName(subType)
                                                + ".class.equals(mdfObject.mdfGetInterfaceClass())");
                                        line("result = mdfObject;");
                                        line("break;");
                                        eif();

                                    }
                                }
                            }
                        }
                    }
                    if (!first) {
                        eif();
                    }
                }// for possible containers
                // Everything else is prepared by internalPrepareElementBeforeLink.
                line("result = internalPrepareElementBeforeLink(mdfObject);");
                line("break;");
                eif();// container check
                // now we have collected the information, if the element has to be
                // an attribute

                line("break;");
                eblock(); // case

            }// foreach
            eblock(); // switch
            sif("result != null");
            line("return result;");
            eif();

        }
        line("return element;");
        eblock(); // methodBlock
    }

    protected boolean isContainerForcingNonVersionObjects(MofContainer container) {
        return _generator.hasTag(container, MDFTag.FORCE_CONTAINED_TO_NON_VERSION_OBJECT);
    }

    /**
     * Emits internalMorphReusedToRevisionBranch. For each composite end, the children, single or
     * in a collection, are morphed to the given revision and branch. Classes without composite
     * ends get an empty method.
     */
    private void genMorphToRevisionBranchMethod() {
        line("protected void internalMorphReusedToRevisionBranch(IRevisionIncrementor revisionIncrementor, String destinationBranch)");
        sblock();

        if (_thisReuseAsssociationEnds.size() > 0) {
            for (AssociationEnd thisAssociationEnd : _thisReuseAsssociationEnds) {
                AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
                line("// relation from " + thisAssociationEnd.getType().getName()
                        + " over " + thisAssociationEnd.getName() + " - "
                        + otherAssociationEnd.getName() + " to "
                        + otherAssociationEnd.getType().getName());
                if (JMIUtil.isMulti(otherAssociationEnd)) {
                    line("internalMorphCollectionToRevisionBranch("
                            + vnameInternalValue(otherAssociationEnd)
                            + ", revisionIncrementor, destinationBranch);");
                } else {
                    line("internalMorphSingleElementToRevisionBranch("
                            + vnameInternalValue(otherAssociationEnd)
                            + ", revisionIncrementor, destinationBranch);");

                }
            }
        }

        eblock(); // method-block
    }

    /**
     * Generates a mdfUpdateMDFContainerFor operation
     * 
     * @param thisContainerOwnedAsssociationEnds -
     *            a Map that holds which AssociationEnd we have to handle, the
     *            corresponding possible container, and the correct specific
     *            type for updating
     */
    private void generateMdfUpdateMDFContainerFor(
            Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> thisContainerOwnedAsssociationEnds) {

        // Emits mdfUpdateMDFContainerFor(roleId, mdfObject, containerToBeReplaced).
        // thisContainerName is computed first for use by the cases, which come from the four
        // generators for each container-owned end. With no such ends, the method has no switch.
        line("public void mdfUpdateMDFContainerFor(int roleId, " + MDFObject.class.getCanonicalName()
                + " mdfObject, " + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)");
        sblock(); // methodBlock
        line("String thisContainerName = this._mdfContainer == null ? null : _mdfContainer.mdfGetName();");
        if (thisContainerOwnedAsssociationEnds.size() > 0) {
            line("switch(roleId)");
            sblock();// roleId switch
            for (Map.Entry<AssociationEnd, Pair<List<MofContainer>, MofClass>> entry : thisContainerOwnedAsssociationEnds
                    .entrySet()) {
                AssociationEnd thisAssociationEnd = entry.getKey();
                AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
                Pair<List<MofContainer>, MofClass> specificOppositeType = entry.getValue();

                genRefList.generateCaseUpdateMDFContainerFor(thisAssociationEnd,
                        otherAssociationEnd, specificOppositeType);
                genSetSet.generateCaseUpdateMDFContainerFor(thisAssociationEnd,
                        otherAssociationEnd, specificOppositeType);
                genRefRef.generateCaseUpdateMDFContainerFor(thisAssociationEnd,
                        otherAssociationEnd, specificOppositeType);
                genListSet.generateCaseUpdateMDFContainerFor(thisAssociationEnd,
                        otherAssociationEnd, specificOppositeType);

            }
            eblock(); // roleId switch
        }
        eblock(); // methodBlock
    }

    private void generateMorphRelatedObjectsToInstance( List<AssociationEnd> thisAssociationEnds ) {
        // generate the method for the morphing to instance:
        boolean generatedMethod = false;
        // The method header is written at the first composite end and closed only if it was
        // written. Classes without composite ends therefore get no
        // mdfMorphRelatedObjectToInstance.
        for( Iterator<AssociationEnd> iterator = thisAssociationEnds.iterator(); iterator.hasNext(); ) {
            AssociationEnd thisAssociationEnd = iterator.next();
            AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd( thisAssociationEnd );

            if( isComposite(thisAssociationEnd) ) {
                // the method must be generated once:
                if( !generatedMethod ) {
                    line( "protected void mdfMorphRelatedObjectToInstance()" );
                    sblock();
                    generatedMethod = true;
                }
                
                genRefList.generateMorphRelated( thisAssociationEnd , otherAssociationEnd );
                genSetSet.generateMorphRelated( thisAssociationEnd , otherAssociationEnd );
                genRefRef.generateMorphRelated( thisAssociationEnd , otherAssociationEnd );
                genListSet.generateMorphRelated( thisAssociationEnd , otherAssociationEnd );
                
            }
        }
        
        if( generatedMethod ) {
            // call method of super class:
            if( _jmi.isImplHierarchieEnabled() && extendedClass(thisCls)!=null ) {
                line( "super.mdfMorphRelatedObjectToInstance();" );
            }
            eblock();
        }
    }        

    /**
     * Emits updateMDFContainerOfRelatedObjects. Its body is written entirely by the four
     * generators, for each container-owned end.
     */
    private void generateUpdateMDFContainerOfRelatedObjects( Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> thisContainerOwnedAsssociationEnds ) {
        line( "public void updateMDFContainerOfRelatedObjects(" + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)" );
        sblock();
        line( "String thisContainerName = this._mdfContainer == null ? null : _mdfContainer.mdfGetName();" );
        for( Map.Entry<AssociationEnd, Pair<List<MofContainer>, MofClass>> entry : thisContainerOwnedAsssociationEnds.entrySet() ) {
            AssociationEnd thisAssociationEnd = entry.getKey();
            AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd( thisAssociationEnd );
            Pair<List<MofContainer>, MofClass> specificOppositeType = entry.getValue();

            genRefList.generateUpdateMDFContainerOfRelatedObjects( thisAssociationEnd , otherAssociationEnd  , specificOppositeType );
            genSetSet.generateUpdateMDFContainerOfRelatedObjects( thisAssociationEnd , otherAssociationEnd , specificOppositeType );
            genRefRef.generateUpdateMDFContainerOfRelatedObjects( thisAssociationEnd , otherAssociationEnd , specificOppositeType );
            genListSet.generateUpdateMDFContainerOfRelatedObjects( thisAssociationEnd , otherAssociationEnd , specificOppositeType );
            
        }
        eblock();
    }

    /**
     * The set utilNotImpl gives for thisCls and its extended class. The feature sets, switch cases
     * and clone code are all built from these classes.
     */
    protected Set<MofClass> notImpl() {
        return utilNotImpl(thisCls, extendedClass(thisCls));
    }


    // output the package and imports and the declaration of the class
    private void classDeclaration() {
        // The base class is the configured file or object implementation when nothing is extended.
        // Otherwise it is the extended class's implementation, or its behavior hook class when
        // simpleBehaviorHook.generate is "true". The class implements its own interface, the
        // helper types of classes in notImpl() that need one, and one reuse-unit interface per
        // matching MDF tag.
        generateImports();
        StringBuffer buf = new StringBuffer();
        buf.append("public ");
        // if the class to generate is abstract also the impl class should be abstract
        if ( thisCls.isAbstract() ) {
        	buf.append("abstract ");
        }             
        buf.append("class ");
        buf.append(_jmi.nameOfClass(getName(thisCls)));
        buf.append(" extends ");
        if (extendedClass(thisCls)==null) {
            if (_file) {
                String mdfFileImplName = getGenerator().getProperties().get("gen.name.impl.file");
                buf.append(mdfFileImplName);
            } else {
                String mdfObjectImplName = getGenerator().getProperties().get("gen.name.impl.object");
	            buf.append(mdfObjectImplName);
	        }
	    }
	    else {
            MofClass extc = extendedClass(thisCls);
            if( "true".equals(_generator.getProperty("simpleBehaviorHook.generate")) ) {
                buf.append( _jmi.getPackageOfBehaviorHookClass(extc,/*isImpl*/true) ).append(".").append( _jmi.getNameOfBehaviorHookClass(extc,/*isImpl*/true) );
            }
            else {
    	        buf.append(_jmi.javaClassPackage(extc.getContainer()) + "." + _jmi.nameOfClass(getName(extc)));
            }
	    }
        buf.append( " implements " );
        buf.append(type(thisCls));
        for(MofClass nic: notImpl()) {
            if (getGenerator().needGenerateHelper(nic)) {
                buf.append(", ");
                buf.append(_jmi.implType(nic));
            }
        }
        
        Set<MDFTag> tags = MDFObjectUtil.getMDFTags( thisCls );
        for ( MDFTag mdfTag : tags ) {
			// continue moves on to the next tag; any other tag adds nothing.
			switch ( mdfTag ) {
			case REUSE_UNIT_BOUNDARY_INTEGRATION :
				buf.append(", " + MDFReuseUnitBoundaryIntegration.class.getCanonicalName() );
				continue;
				
			case REUSE_UNIT_BOUNDARY_INTEGRATION_OWNER:
				buf.append(", " + MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName() );
				continue;
				
			case REUSE_UNIT_CORE_INTEGRATION_OWNER:
				buf.append(", " + MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName() );
				continue;
				
			case REUSE_UNIT_CORE_INTEGRATION:
				buf.append(", " + MDFReuseUnitCoreIntegration.class.getCanonicalName() );
				continue;
				
			case REUSE_UNIT:
				buf.append(", " + MDFReuseUnit.class.getCanonicalName() );
				continue;

			default :
				//ignore
			}
        }
        
        line(buf);
    }
    
    /**
     * Writes the package line and two imports. java.util.* covers the unqualified Set, List, Map,
     * Collection, ArrayList and HashSet that the emitted code uses.
     */
    private void generateImports() {
        StringBuffer buf = new StringBuffer();
        buf.append("package ");
        buf.append(_jmi.javaClassPackage(container(thisCls)));
        buf.append(";");
        line(buf);
        line("import java.lang.reflect.Method;");
        line("import java.util.*;");
        println();
    }
    
	// Default get method for a association end
    protected void generateGetterOrg(AssociationEnd ae) throws GGenException 
    {
      // Plain getter variant: checks that the object exists, then returns the stored value.
      line( "// colType getter" );
      line( "public final " + colType(ae) + " " + JMIUtil.getter(_jmi.genName(ae)));
      sblock();
      line( "checkExists();" );
      line( "return " + vnameValue( ae ) + ";" );
      eblock();
    } // generateGetterOrg
    
    // "normal" get method for a association end
    protected void generateGetter( AssociationEnd ae ) throws GGenException {
        // Emits an add method that takes a proxy, then the collection getter.
        line( "// colType getter changed by Dev 20030807" );
        line( "// generated in: GenMMImplObject#generateGetter(AssociationEnd)" );
        line( "public final void add" + NameUtil.uname(_jmi.genName(ae)) + "(" + Constants.ABSTRACT_MDFOBJECT_PROXY + " mdfObjectProxy)" );
        sblock();
	line( JMIUtil.getter(_jmi.genName(ae)) + ".add(mdfObjectProxy);"); 
	eblock();
	
	line( "public final " + colType(ae) + " " + JMIUtil.getter(_jmi.genName(ae)) );
	sblock();
	
	// For non-composite ends, a lazy feature returns its value. Otherwise a null field yields a
	// new MDFRestrictedFeatureListWrapper built from the collection ids, constant names,
	// uniqueness and the opposite end's composite flag; the opposite ids are omitted when that end
	// is not navigable. A non-null field is returned after checkExistsShadowDelegate.
	if  (!isComposite(ae)){
	    if( _generator.isLazyFeature(ae) ) {
		    line( "return " + vnameValue( ae ) + ";");
	    }
		else {
	        sif( vname( ae ) + "== null" );
	        line(MDFObjectImpl.class.getCanonicalName()+" artifactForCheckExist = this;");
	        generateShadowArtifactListAccessor(thisCls, ae);
	        _jmi.genName(ae);
	        AssociationEnd oppositeAe = JMIUtil.oppositeEnd(ae);
	        boolean isOppositeTypeOf = isTypeOf(oppositeAe);
	        line("checkExistOnArtifact(artifactForCheckExist);");
	        sline( "return new " + MDFRestrictedFeatureListWrapper.class.getCanonicalName() + "( " + genGetReferenceObjectForTimeSlice( "this" ) + ", " + isOppositeTypeOf + ", ");
	        if( oppositeAe.isNavigable() ) {
	            _jmi.genName(oppositeAe);
		        String oppositeCollectionId = _jmi.genCollectionId(oppositeAe);
		        String fullqualifiedOppositeTypeName = _jmi.getPackagePath(ae.getType().getContainer()) + "." + _jmi.nameOfInterface(ae.getType());
		        println( _jmi.genCollectionId(ae) + ", " + 
		                NameUtil.getConstantName(JMIUtil.getName(ae)) + ", " + 
		                oppositeCollectionId + ", " + 
		                fullqualifiedOppositeTypeName + "." + NameUtil.getConstantName(JMIUtil.getName(oppositeAe)) + ", " + isUnique(ae) + ", " + 
		                isComposite(oppositeAe) + ");" );
	        }
	        else {
	            println( _jmi.genCollectionId(ae) + ", " + 
		                NameUtil.getConstantName(JMIUtil.getName(ae)) + ", " + 
		                isUnique(ae) + ", " + 
		                isComposite(oppositeAe) + ");" );
	        }
	        
	        pelse();
	        line("checkExistsShadowDelegate();");
	        line( "return " + vname( ae ) + ";");
	        eif();	            
	    }

	}            
	eblock();         
    }

    protected void generateVariables( AssociationEnd ae1, AssociationEnd ae2 ) {
	    // composite and lazily loaded ends get no instance variable
	    if ( !isComposite( ae2 ) && !_generator.isLazyFeature(ae2) ) {
        		// One null-initialized field per opposite end that is neither composite nor lazy.
        		// The collID comment records its collection id and name.
        		String c = _jmi.genCollectionId(ae2), n = _jmi.genName(ae2);
            line( "// collID=" + c + " name=" + n );
    	    line( "protected " + colType( ae2 ) +
    	            " " + vname( ae2 ) + " = null; // will be generated in get" + 
    	            JMIUtil.getter( _jmi.genName(ae2) ) + " (3)");  
	    }
    } // generateVariables

    // generate get method for a single-valued association end
    protected void generateRefGetter( AssociationEnd ae ) throws GGenException {
        
		// Emits the single-valued getter. The value is returned only if it passes, in order: the
		// parent-role check for composite ends, the null and scope check, proxy resolution when
		// container support is on, and the read-access checks when authority checking is on. Any
		// failure returns null.
		line("// generated by: GenMMImplObject#generateRefGetter(AssociationEnd)");
	    line( "// scalarOrDualType getter" );
	    line( "public final " + scalarOrDualType(ae) + " " + JMIUtil.getter( _jmi.genName(ae) ));
	    sblock();
	    generateShadowArtifactAccessor(ae, thisCls);
		
	    line( "checkExists();" );
        
		// if a composition relationship do the check
		
		AssociationEnd oppositeAe = JMIUtil.oppositeEnd(ae);
	    String ownConstantName = null;
	    String otherConstantName = null;
	    if(oppositeAe.isNavigable()) {
	        _jmi.genName(oppositeAe);                
	        String fullqualifiedOppositeTypeName = _jmi.getPackagePath(ae.getType().getContainer()) + "." + _jmi.nameOfInterface(ae.getType());                
	        ownConstantName = NameUtil.getConstantName(JMIUtil.getName(ae));
	        otherConstantName =  fullqualifiedOppositeTypeName + "." + NameUtil.getConstantName(JMIUtil.getName(oppositeAe));
	    } else {
	        ownConstantName = NameUtil.getConstantName(JMIUtil.getName(ae));
	    }

	    
		if(isComposite(ae)){sif("isCurrentParentRole(" + ownConstantName + ")");}
	    if (!isComposite(ae) && !_generator.hasTag(ae, MDFTag.TYPE_OF)) {
            if (_generator.hasTag(ae, MDFTag.ALWAYS_OUT_OF_SCOPE_NAVIGABLE)) {
                line("//relation is tagged as always out of scope navigable - do not check scope");
                sif(vnameValue(ae) + " != null");
            } else {
                sif(vnameValue(ae) + " != null && isInScopeOrBoundary(" + vnameValue(ae) + ")");                                		    
            } 		    
		} else {
		    sif(vnameValue(ae) + " != null");		    		    
		} 	
		if (_jmi.isGenerateContainerSupport() ) {
		    // A foreign-outermost proxy is returned as handleProxy resolves it. Any other proxy is
		    // replaced in the field by its resolution, and a result that is null or still a proxy
		    // returns null.
		    sif(vnameValue(ae) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);		    
			sif(vnameValue(ae) + " instanceof " + Constants.FOREIGN_OUTERMOST_PROXY);
            line("return (" + scalarOrDualType(ae) + ") handleProxy(" + vnameValue(ae) + "," + ownConstantName + "," + otherConstantName + ");");
            
			eif();
			line(vnameValue(ae) + " = handleProxy(" + vnameValue(ae) + "," + ownConstantName + "," + otherConstantName + ");");
			sif(vnameValue(ae) + " == null || " + vnameValue(ae) + " instanceof " +  Constants.ABSTRACT_MDFOBJECT_PROXY);
			line("return null;");
			eif();
			eif();
		}

		if ( _jmi.isAuthorityCheck() ) {
			sif( "hasReadAccess(" + NameUtil.getConstantName(JMIUtil.getName(ae)) + ")" + " && " +
				 "((" + scalarOrDualType(ae) + ") " + vnameValue(ae) + ").hasReadAccess()" );
			line( "return (" + scalarOrDualType(ae) + ")" + vnameValue(ae) + ";" );           
			eif();
		}
		else {
	    	line( "return (" + scalarOrDualType(ae) + ")" + vnameValue(ae) + ";" );           
		}
	    eif();
	    if(isComposite(ae)){eif();}
	    
	    line( "return null;" );
	    generateRelaseTimeSliceLock();
	    eblock();
    }
    
    //generate get method for a single-valued association end
    //in this method we provide the proxy reference as it is
    protected void generateRefGetterWithProxys( AssociationEnd ae ) throws GGenException {

		// Internal getter returning Object. With container support, a proxy is returned as it is,
		// unresolved. Otherwise the value is returned after the parent-role check for composites
		// and, with authority checking, the read-access checks; there is no scope check and no
		// proxy resolution.
		line("// generated by: GenMMImplObject#generateRefGetterWithProxys(AssociationEnd)");
	    line( "// scalarOrDualType getter" );
	    line( "public final Object " + JMIUtil.getterInternal( _jmi.genName(ae) ) );
	    sblock();
	    generateShadowArtifactAccessor(ae, JMIUtil.getterInternal(_jmi.genName(ae)), thisCls);
	    line( "checkExists();" );
        
		// if a composition relationship do the check
		if (isComposite(ae)){
		    sif("isCurrentParentRole(" + NameUtil.getConstantName(JMIUtil.getName(ae)) + ")");
		}
        
		// special case for container support
		if ( _jmi.isGenerateContainerSupport() ) {
			sif(vnameValue(ae) + " instanceof " +  Constants.ABSTRACT_MDFOBJECT_PROXY);
			line("return " + vnameValue(ae) + ";");
			eif();
		}

		
		
		if ( _jmi.isAuthorityCheck() ) {
	        sif( vnameValue(ae) + " != null && hasReadAccess(" + NameUtil.getConstantName(JMIUtil.getName(ae)) + ")"
	             + " && " + "((" + scalarOrDualType(ae) + ") " + vnameValue(ae) + ").hasReadAccess()" );
			line( "return (" + scalarOrDualType(ae) + ")" + vnameValue(ae) + ";" );           
			eif();
			if (isComposite(ae)){eif();}
		    line( "return null;" );
		    generateRelaseTimeSliceLock();
		}
		else {
	    	   line( "return (" + scalarOrDualType(ae) + ")" + vnameValue(ae) + ";" );           
	        if (isComposite(ae)){
	        	eif();
	        	line( "return null;" );
	    	}
	    	generateRelaseTimeSliceLock();	    	
		}
		eblock();
    }
    
    // generate the canBeElementAdded methode what works over all elements
    private void canBeElementAdded() {
        // Emits the veto method run before an element enters a list. For each non-derived
        // association of a class in notImpl(), list-set pairs go to genListSet and other
        // multi-valued opposite ends get the checks of canBeElementAddedCase. Multi-valued
        // attributes get cases of their own.
        line("//generated by GenMMImplObject#canBeElementAdded()");
        line("public void canBeElementAdded( " + MDFListImpl.class.getCanonicalName() + " list, int collectionId, Object newElement, int index, boolean checkUpperBound )");
        sblock();
		// Declared once before the switch, because several cases assign it.
		line( MDFOutermostPackage.class.getCanonicalName() + " outermostPackageFromNewElement;" );
        line("switch( collectionId )");
        sblock();
        for (Object element : notImpl()) {
            MofClass notImplCls = (MofClass)element;
            for (Object element2 : JMIUtil.elementsByType(notImplCls)) {
                TypedElement ty = (TypedElement)element2;
                if (ty instanceof AssociationEnd) {
                    AssociationEnd ae1 = (AssociationEnd)ty;
                    AssociationEnd ae2 = JMIUtil.oppositeEnd(ae1);
                    Association asc = (Association)ae1.getContainer();
                    if ( !asc.isDerived() ) { // no code generation for derived associations.
                        if (isListSetAssociation(ae1, ae2)) {
                            genListSet.canBeElementAddedCase( ae1, ae2 );
                        } 
                        else if (JMIUtil.isMultiple(ae2)) {
                            canBeElementAddedCase(ae1, ae2);
                        } 
                    }
                }
            }
            for (Iterator i = notImplCls.getContents().iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof Attribute && JMIUtil.isMultiple((Attribute)o)) {
                    canBeElementAddedCase((Attribute)o);
                } 
            }            
        }
        line("default: super.canBeElementAdded( list, collectionId, newElement, index, checkUpperBound );");
        eblock();
        eblock();
    }

  /**
   * For each multi-valued opposite end of a non-derived association, only the incoming-object
   * checks run on removal.
   */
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

  /**
   * These checks are emitted only with container support and run only for MDFObjectImpl elements.
   * On add to a composite end, reuse in the hierarchy is checked; then come the tag-specific
   * checks and the checkout of the nearest common parent.
   */
  protected void checkIncomingObjectList(AssociationEnd ae1, AssociationEnd ae2, boolean isAddedCase) {
    line("// generated in GenMMImplObject#checkIncomingObjectList(AssociationEnd, AssociationEnd)");
    sif("newElement instanceof " + MDFObjectImpl.class.getCanonicalName());
    if (_jmi.isGenerateContainerSupport()) {
      if (isAddedCase && isComposite(ae1)) {
        line("checkForReuseInHierarchy((" + MDFObject.class.getCanonicalName() + ")newElement);");
      }
      generateSpecialChecksForTaggedAssociations(ae1, ae2, isAddedCase);
      line("checkNearestCommonParentForCheckout(this,((" + MDFObject.class.getCanonicalName() + ")newElement)," + _jmi.getRelationInfoFullyQualified(ae1, ae2) + ");");
    }
    eif();
  }

  /**
   * Setter variant. The current value, if it is an MDF object, and then the new __arg are checked
   * against the nearest common parent. Composite ends also check reuse in the hierarchy, then the
   * tagged checks run.
   */
  protected void checkIncomingObjectSetter(AssociationEnd ae1, AssociationEnd ae2, String fieldName, boolean isAddedCase) throws GGenException {
    if (_jmi.isGenerateContainerSupport()) {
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

  /**
   * Only class-typed or set-valued attributes get a case. Class-typed values must come from the
   * same outermost package, and set values must not already be in the list, or DuplicateException
   * is thrown. A data-typed list attribute gets no case and falls through to the default branch.
   */
  private void canBeElementAddedCase(Attribute at) {
    if (!(at.getType() instanceof MofClass) && !JMIUtil.isSet(at)) return;
    line();
    _jmi.genName(at);
    line("case " + _jmi.genCollectionId(at) + ":");
    line("// GenMMImplObject.elementAddedCase (2)");
    if (at.getType() instanceof MofClass) {
      line("outermostPackageFromNewElement = (("+MDFBaseObject.class.getCanonicalName()+")newElement).mdfGetOutermostPackage();");
      line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
    }
    if (JMIUtil.isSet(at)) {
      sif("list.contains( newElement )");
      line("throw new javax.jmi.reflect.DuplicateException( newElement, this);");
      eif();
    }
    line("break;");
  }

  /**
   * Checks run in this order: null, then proxies, which skip every later check through break.
   * After that come the type check (TypeMismatchException), the upper bound, the incoming-object
   * checks, the same-outermost-package check and the duplicate check.
   */
  private void canBeElementAddedCase(AssociationEnd te, AssociationEnd oe) {
    _jmi.implType(oe.getType());
    line();
    _jmi.genName(oe);
    line("case " + _jmi.genCollectionId(oe) + ":");
    nullPointerExceptionControl("newElement");
    //proxy exception control
    sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
    line("break;");
    eif();
    sif("! (newElement instanceof " + _jmi.type(oe.getType()) + ") ");
    line("throw new " + TypeMismatchException.class.getCanonicalName() + "(newElement, " + _jmi.type(oe.getType()) + ".class, this);");
    eif();
    upperBoundsControl(oe, "list", "(" + MDFObject.class.getCanonicalName() + ") newElement");
    checkIncomingObjectList(te, oe, true);
    if (!(oe.getType() instanceof DataType)) {
      line("outermostPackageFromNewElement = (("+MDFBaseObject.class.getCanonicalName()+")newElement).mdfGetOutermostPackage();");
      line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
    }
    sif("list.contains( newElement )");
    line("throw new javax.jmi.reflect.DuplicateException( newElement, this);");
    eif();
    line("break;");
  }

  /**
   * Emits the notification sent after an element has joined a list. caseID keeps one case per
   * collection id: the first feature that produces an id wins and later ones get a marker comment,
   * since two equal case labels would not compile.
   */
  private void elementAdded() {
    line("//generated by GenMMImplObject#elementAdded()");
    line("public void elementAdded( " + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object newElement )");
    sblock();
    line("switch( collectionId )");
    sblock();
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
            // List-set pairs go to genListSet; other multi-valued opposite ends go to
            // elementAddedCase.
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
      // the attributes of each class of notImpl(), inherited ones too where no impl class
      // extends the supertype's; the caseID check keeps each attribute case to a single emission
      for (Object o : notImplCls.getContents()) {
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


  /**
   * A list on this end gets no case here, although the caller has already recorded the id in
   * caseID, so that id falls through to super.
   */
  private void elementAddedCase(AssociationEnd te, AssociationEnd oe) {
    if (JMIUtil.isList(te)) {
      return;
    }
    _jmi.genName(oe);
    line("case " + _jmi.genCollectionId(oe) + " : ");
    sblock();

    String refName = getRefName(oe);

    // A proxy element is only logged for undo and the change log and has its scope flag updated.
    // The case then ends before any back link is made.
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
    if (oe.getType() instanceof PrimitiveType) { // no ref if end is primitive
      line("// ignore ref if end is a primitive: " + oe.getType().getName());
    } else if (oe.getType() instanceof EnumerationType) { // no ref if end is enumeration
      line("// ignore ref if end is a enum: " + oe.getType().getName());
    } else {
      // The element gets its back link to this object, unless the end's type is primitive or an
      // enumeration.
      genRefThis(methName, "((" + oti + ")newElement)", isComposite(te), refName, _jmi.getRelationInfoFullyQualified(oe, te), oe, te, "newElement");
    }
    generateSetMarkerAttributes(oe);

    // For a set-valued end the steps run in this order: undo, change log, container sync,
    // modification documentation, feature callback, event, scope flag.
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
      // A list-valued end runs the same steps with the position. The change log marks the insert
      // as multi-to-multi when both ends are multi-valued. With container support, a composite end
      // here also calls updateMDFContainerFor on the new element with its current container.
      line("logItemAddAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) + ",_addAtMethod, _removeAtMethod, (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
      eif();
      // ChangeLog
      sif("mdfNeedChangeLog()");
      if(JMIUtil.isMulti(oe) && JMIUtil.isMulti(te))  {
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
    // Runs only for real elements, since proxies left the case earlier.
    genStructuredSyncCheckRegistration(te, oe, "newElement");
    eblock();
    line("break;");
  }

  /**
   * Valid only for a non-list end here and a list opposite end, which is exactly what elementSetAt
   * selects; anything else fails a generator assertion. The new element gains its back link and
   * the replaced one loses it. Undo (with a marker when a proxy is replaced), change log, sync,
   * documentation, callback and event follow.
   */
  private void elementSetAtCase(AssociationEnd te, AssociationEnd oe) {
    assertGen("associaton end may not be a list: '" + te.getName() + "' - other end: '" + oe.getName() + "'", !JMIUtil.isList(te));
    assertGen("associaton end should be a list: '" + oe.getName() + "' - other end: '" + te.getName() + "'", JMIUtil.isList(oe));
    _jmi.genName(oe);
    line("case " + _jmi.genCollectionId(oe) + ": ");
    sblock();
    String methName = _jmi.genName(te);
    String oti = _jmi.implType(oe.getType());
    if (!(oe.getType() instanceof DataType)) {
      genRefThis(methName, "((" + oti + ")added)", isComposite(te), getRefName(oe), _jmi.getRelationInfoFullyQualified(oe, te), oe, te, "added");
      genUnrefThis(methName, "((" + oti + ")removed)", isComposite(te), getRefName(oe));
    } else {
      line("// is primitive: no generation of ref and unref ");
    }

    sif("needUndo()");
    line("logItemSetAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) + ",_setAtMethod, removed, added, position);");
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
      genereateStrategyCallbackInvokation(values, oe, te, "added");
    }

    sif("needEvent() ");
    line("fireItemSetAt(\"" + getRefName(oe) + "\", removed, added, position);");
    eif();
    eblock();
    line("break;");
  }
  
  
  // --------------------------------------------------------------------------------
  
  private void elementAddedCase( Attribute at ) {
    // Attribute case: set attributes log an add and list attributes log an insert at the position.
    // Undo, change log with the attribute kind, container sync, documentation and event follow, in
    // that order.
    _jmi.genName( at );
    line( "case " + _jmi.genCollectionId( at ) + " : " );
    sblock();
    line("// GenMMImplObject.elementAddedCase (3)");
    if( JMIUtil.isSet( at ) ) {
      sif("needUndo()"); line( "logItemAdd(list, _addMethod, _removeMethod, newElement);" ); eif();
      Enum<?> attributeKind = getAttributeKind(at);
      sif("mdfNeedChangeLog()"); line("mdfChangeLogAttributeAdd(this, \""+name(at)+"\", "+attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+", newElement);"); eif();
      if (_jmi.isGenerateContainerSupport()) {
          sif("needContainerSync() "); line("syncAttributeAdd(this, \""+getName(at)+"\", "+
                  attributeKind.getClass().getCanonicalName()+"."+attributeKind.name()+
                  ", newElement);"); eif();
      }
      generateModificationDocumentation(thisCls);
      
      sif("needEvent() "); line( "fireItemAdd(\"" + getName( at ) + "\", newElement);" ); eif();
      
    } else if( JMIUtil.isList( at ) ) {
      sif("needUndo()"); line( "logItemAddAt(list, _addAtMethod, _removeAtMethod, newElement, position);" ); eif();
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
    // List attributes only. The steps are the same as for an insert, with both the removed and the
    // added value.
    assertGen( JMIUtil.isList( at ) );
    _jmi.genName( at );
    line( "case " + _jmi.genCollectionId( at ) + ": " );  sblock();
    sif("needUndo()");  line( "logItemSetAt(list, _setAtMethod, removed, added, position);" ); eif();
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
    // Emits the removal notification. It mirrors elementAdded, with its own caseID map and the
    // same first-wins rule.
    line("public void elementRemoved( "+MDFListImpl.class.getCanonicalName()+" list, int collectionId, int position, Object removedObject )");
    sblock();
    line("switch( collectionId )");
    sblock();
    Map<String, Object> caseID = new HashMap<>();
    
    for (Object element : notImpl()) {
      MofClass notImplCls = (MofClass) element;
      for (Object element2 : JMIUtil.elementsByType(notImplCls)) {
        TypedElement ty = (TypedElement) element2;
        if (ty instanceof AssociationEnd) {
          AssociationEnd ae1 = (AssociationEnd) ty;
          AssociationEnd ae2 = JMIUtil.oppositeEnd( ae1 );
          Association asc = (Association) ae1.getContainer();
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
      // the attributes of each class of notImpl(); caseID keeps each attribute case from being
      // emitted more than once
      for (Iterator i = notImplCls.getContents().iterator(); i.hasNext(); ) {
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
    
    line("default: super.elementRemoved( list, collectionId, position, removedObject );");
    eblock();
    eblock();
  }
  
  // --------------------------------------------------------------------------------
  
  private void elementRemovedCase( AssociationEnd te, AssociationEnd oe  ) {
    // Nothing is emitted when this end is ordered, and that id falls through to super.
    if (!isOrdered(te)) {

      _jmi.genName( oe );
      line( "case " + _jmi.genCollectionId( oe ) + " : " );
      sblock();

      String refName = getRefName( oe );
      String methName = _jmi.genName( te );
      String oti      = _jmi.implType( oe.getType() );
      line("// GenMMImplObject.elementRemovedCase (1)");
      
      // Real elements lose their back link and get undo, change log, sync, documentation, callback
      // and event. With container support, a composite end here also calls
      // updateMDFContainerFor(null, …) on the removed element. Proxies get only undo and the
      // change log, in the else branch.
      sif( "!(removedObject instanceof "+Constants.ABSTRACT_MDFOBJECT_PROXY+")" );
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

          if (_generator.hasTag( oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK )) {
              Tag t = _generator.getTag( oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK );
              List values = t.getValues();
              this.genereateStrategyCallbackInvokation(values, oe, te, null);
          }
          
          sif("needEvent() "); line( "fireItemRemoveAt(\"" + refName + "\", removedObject, position);" ); eif();

      }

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
      // The scope flag of the removed object is updated for proxies and real elements alike, since
      // this call sits outside the proxy test.
      boolean otherEndIsTypeOf = _generator.hasTag( oe, MDFTag.TYPE_OF );
      line( "mdfInternalUpdateScopeFlagRemovedCase(removedObject," + 
          isComposite( oe ) + "," + 
          isComposite( te ) + "," +
          otherEndIsTypeOf + "," +
          thisEndIsTypeOf+ ");");
      eblock();
      genStructuredSyncCheckRegistration(te, oe, "removedObject");
      line( "break;" );
    }
  }
  // --------------------------------------------------------------------
  
  
  
  private void elementRemovedCase( Attribute at ) {
    // Attribute removal: set attributes log a remove and list attributes a remove with position.
    // Undo, change log with the attribute kind, container sync, documentation and event follow, in
    // that order.
    _jmi.genName( at );
    line( "case " + _jmi.genCollectionId( at ) + " : " );  sblock();
    line("// GenMMImplObject.elementRemovedCase (2)");
    if( JMIUtil.isSet( at ) ) {
      sif("needUndo()");  line( "logItemRemove(list, _removeMethod, _addMethod, removedObject);" ); eif();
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
      sif("needUndo()");  line( "logItemRemoveAt(list, _removeAtMethod, _addAtMethod, removedObject, position);" ); eif();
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

    /**
     * Accepts only types that are not the root of any container.
     */
    class SubTypeIsRootOfAnyContainerFilter implements GenMMInterfaceWriter.ITypesFilter {
        /**
         * Rejects any class that is root of a container.
         */
        @Override
        public boolean shouldAddType(MofClass mofClass) {
            Collection<MofContainer> containerOfRoot = (Collection) GenMMImplObject.this._generator.getRootClassesToContainers()
                    .get(mofClass);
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
    // Emits the part of updateMDFContainerFor that decides whether this object changes container
    // once its composite parent __arg has changed. If there is no parent container and this
    // object's container is the one being replaced, a non-root object leaves it. Otherwise the
    // object may switch to __arg's container, depending on whether its class is an attribute
    // class, a non-root class, or a root somewhere.
    boolean otherEndIsComposite = AggregationKindEnum.COMPOSITE == otherAssociationEnd.getAggregation();
    if (!_jmi.isGenerateContainerSupport() || !otherEndIsComposite) {
      return;
    }
    line("// opposite end is composite");
    // check for null before switch current container to the _mdfContainer of this object if not root object
    sif("(__arg == null || __arg.mdfGetMDFContainer() == null) && _mdfContainer == containerToBeReplaced");
    // Leaving the container also updates the related objects, passing the container just left.
    sif("_mdfContainer != null && !mdfIsMDFContainerRoot()");
    line(MContainer.class.getCanonicalName() + "<?> currentContainer = _mdfContainer;");
    line("_mdfContainer.mdfRemoveContainedElement(" + genGetReferenceObjectForTimeSlice("this") + ");");
    line("_mdfContainer = null;");
    // make sure that all children objects that might be a non-attribute of thisCls are reassigned to the
    // new container.
    line("updateMDFContainerOfRelatedObjects(currentContainer);");
    eif();

    pelse();
    // Attribute classes, and classes that are root of no container, follow the parent's container.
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
        // With no possible container at all: return on a null parent, otherwise switch when the
        // object has no container or holds the replaced one.
        if (otherEndIsComposite) {
          genExitCondition();
          genUpdateMDFContainerNonRootSwitchMDFContainer();
        }
        // Closes the outer else before the early return, keeping the emitted braces balanced.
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
        // Applies to each possible non-root container holding a class assignable to the parent's
        // type. If this class is a subtype there (roots excluded) or the container forces
        // non-version objects, an if/else-if arm switches to the parent's container when the
        // parent is of that class in that container. The first arm also opens the precondition and
        // reads the container name.
        boolean addedToMessage = false;
        if (rootContainers.contains(mofContainer)) { // there is always a switch in this cases
          continue;
        }
        for (MofContainerElement mofContainerElement : mofContainer.getMofContainedElement()) {
          if (mofContainerElement instanceof MofClass) { // check if opposite end can be assigned to containedClass
            MofClass containedClass = (MofClass) mofContainerElement;
            if (isAssignableFrom(containedClass, (MofClass) otherAssociationEnd.getType())) { // this has only to be checked
              // if opposite association end can be casted to containedClass
              Set<MofClass> subTypes = getAllSubTypes(containedClass, new SubTypeIsRootOfAnyContainerFilter());
              String containedClassAsJavaInterfaceName = _jmi.getPackagePath(containedClass.getContainer()) + "."
                + _jmi.nameOfInterface(containedClass);
              // container switch is necessary since other end can be contained in non-root-container or 'this' class is
              // a subClass of a version-object in the non-root container with which the relation exteins the scope
              if (subTypes.contains(thisCls) || isContainerForcingNonVersionObjects(mofContainer)) {
                // A class that is a root elsewhere and appears here as a non-root is recorded for
                // the error reported after the loop.
                if (rootContainers.size() > 0 && !addedToMessage) {
                  clsIsRootAndNonRoot = true;
                  addedToMessage = true;
                  containerNames.append(mofContainer.getName());
                  containerNames.append("\n");
                }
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
      // Fallback when no named arm matched. A possible root morphs the parent to an instance if
      // needed and stops; otherwise the object switches to the parent's container.
      if (otherEndIsComposite) {
        if (rootContainers.size() > 0) {
          sif("mdfIsPossibleMDFContainerRoot()");
          line("morphToInstanceIfNecessary(__arg);");
          line("return;");
          eif();
        }
        genSwitchMDFContainer();
        line("return;");
      }
      // Closes the name chain and the precondition opened with the first arm.
      if (!first) {
        eif();
        eif();
      }
    }
    eif();
  }

  /**
   * Emits a return on a null parent, then opens an if that the caller must close: the object has
   * no container, or holds the one being replaced.
   */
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
   * True when cls is superClass or any subtype below it, found breadth-first through getSubtypes
   * with a visited set. Example: A has subtype B, and B has subtype C. isAssignableFrom(C, A)
   * visits B, then C, and returns true; isAssignableFrom(A, C) returns false.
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

  /**
   * Switches when the object has no container yet, or holds the replaced container while not being
   * a container root that may be one, or while that container is a container type.
   */
  private void genUpdateMDFContainerNonRootSwitchMDFContainer() {
    sif("_mdfContainer == null || (_mdfContainer == containerToBeReplaced && (!(this.mdfIsMDFContainerRoot() && this.mdfIsPossibleMDFContainerRoot()) || _mdfContainer instanceof " + MContainerType.class.getCanonicalName() + "<?>))");
    genSwitchMDFContainer();
    line("return;");
    eif();
  }

  /**
   * Switches only when the parent is set and has a container; the related objects are then updated
   * with containerToBeReplaced.
   */
  private void genSwitchMDFContainer() {
    sif("__arg != null && __arg.mdfGetMDFContainer() != null");
    line("mdfSwitchToMDFContainer(__arg.mdfGetMDFContainer());");
    line("updateMDFContainerOfRelatedObjects(containerToBeReplaced);");
    eif();
  }

  // checks if two classes can be related to each other in a
  // non version-container
  protected boolean isLegalNonRootRelation(AssociationEnd thisEnd, AssociationEnd otherEnd) {
    // True when some subtype of the other end's type belongs to a container that directly contains
    // thisCls and that thisCls is not root of. Each container is checked once. Every match also
    // writes a comment into the method being emitted, so calling this has output as a side effect.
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
   * Builds an OR of name comparisons against thisContainerName. Example: containers A and B give
   * ("A" == thisContainerName || "B" == thisContainerName). The list must not be empty, because
   * get(0) is read first.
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

  /**
   * For a composite end here, emits a call on the related object named by variableName to
   * updateMDFContainerFor<this end>(this, containerToBeReplaced). A null containerToBeReplaced is
   * first taken from the related object's container. The target class gets a Helper suffix when
   * the generator builds a helper for it.
   */
  protected void generateRefUpdateMDFContainerOfRelatedObjects(AssociationEnd thisAssociationEnd,
    AssociationEnd otherAssociationEnd, String variableName, Pair<List<MofContainer>, MofClass> specificOppositeType) {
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
      sif("containerToBeReplaced == null && ((" + MDFObject.class.getCanonicalName() + ") " + variableName + ").mdfGetMDFContainer() != null");
      line("containerToBeReplaced = ((" + MDFObject.class.getCanonicalName() + ") " + variableName + ").mdfGetMDFContainer();");
      eif();
    }
    line("((" + elementType + ")" + variableName + ").updateMDFContainerFor" + NameUtil.uname(_jmi
      .genName(thisAssociationEnd)) + "(this, containerToBeReplaced);");
    eif();
  }

  /**
   * Emits a loop over a snapshot of the internal list that calls updateMDFContainerFor on each
   * element. With a composite end and possible containers, containerToBeReplaced may be taken from
   * a non-root element in a matching container. It is restored after each element, so one
   * element's value does not carry over to the next.
   */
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

    sforeach(vnameInternalValue(otherAssociationEnd) + ".toArray()", elementType, "element");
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

      line(MContainer.class.getCanonicalName() + "<?> savedContainerToBeReplaced = containerToBeReplaced;");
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

  /**
   * Emits updateMDFContainerFor<opposite end>(__arg, containerToBeReplaced) only with container
   * support and a composite opposite end. The method starts with the shadow delegation.
   */
  protected void genUpdateMDFContainerForAssociationEnd(AssociationEnd thisAssociationEnd,
      AssociationEnd otherAssociationEnd, boolean fallBackToSuper) {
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
    // A class that is root somewhere has two paths. If a legal non-root relation exists, it treats
    // its own container as the one to replace and runs the non-root logic; otherwise it only
    // morphs __arg to an instance if necessary.
    if (rootContainersForThisClass.size() != 0) {
      if(isLegalNonRootRelation(thisAssociationEnd,otherAssociationEnd)) {
        line("// allow to convert root-class to normal member-class");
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

    // fallBackToSuper appends the inherited updateMDFContainerFor call after this class's
    // handling.
    if (fallBackToSuper) {
      line("super.updateMDFContainerFor" + NameUtil.uname(_jmi.genName(otherAssociationEnd)) +
          "(__arg, containerToBeReplaced);");
    }
    eblock();
  }

  /**
   * One case of the mdfUpdateMDFContainerFor switch, working on that method's mdfObject parameter.
   */
  protected void generateRefCaseUpdateMDFContainerFor(AssociationEnd thisAssociationEnd,
      AssociationEnd otherAssociationEnd, Pair<List<MofContainer>, MofClass> specificOppositeType) {
    if (!_jmi.isGenerateContainerSupport()) {
      return;
    }
    line("case " + _jmi.genCollectionId(otherAssociationEnd) + ":");
    sblock();
    generateUpdateMDFContainerFor(thisAssociationEnd, otherAssociationEnd, specificOppositeType);
    line("break;");
    eblock();
  }

  private void generateUpdateMDFContainerFor(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd, Pair<List<MofContainer>, MofClass> specificOppositeType) {
    generateRefUpdateMDFContainerOfRelatedObjects(thisAssociationEnd, otherAssociationEnd, "mdfObject", specificOppositeType);
  }

  /**
   * Collection ends also emit the single-object update on mdfObject, not the list loop.
   */
  protected void generateCollectionCaseUpdateMDFContainerFor(AssociationEnd thisAssociationEnd,
      AssociationEnd otherAssociationEnd, Pair<List<MofContainer>, MofClass> specificOppositeType) {
    if (!_jmi.isGenerateContainerSupport()) {
      return;
    }
    line("case " + _jmi.genCollectionId(otherAssociationEnd) + ":");
    sblock();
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

  /**
   * Emits a call that morphs the single related object to an instance; nothing is emitted without
   * container support.
   */
  public void generateMorphRelatedRef(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd) {
    if (_jmi.isGenerateContainerSupport()) {
      line("internalMorphRelatedObjectInstance(" + vnameInternalValue(otherAssociationEnd) + ");");
    }
  }

  public void generateMorphRelatedList(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd) {
    if (_jmi.isGenerateContainerSupport()) {
      line("internalMorphRelatedListToInstance(" + vnameInternalValue(otherAssociationEnd) + ");");
    }
  }


    protected void morphToInstanceIfNecessary(String varName) {
        line("morphToInstanceIfNecessary(" + varName + ");");
    }





    /**
     * Writes up to two methods. internalCollectTaggedRelationNames lists opposite-end names whose
     * opposite end carries the tag; the OtherSide variant lists those whose own end carries it.
     * The seven tags are handled in a fixed order, and methodGenerated ensures the header is
     * written at the first tag with names. A method is left out entirely when no tag has any
     * names.
     */
    private void genInternalCollectedTaggedRelations() {
        boolean methodGenerated = false;
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.TYPE_OF, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.REQUIRES_CHECKIN, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.SYNC_CONTEXT_ONLY, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.REQUIRES_SHARED_LOCK, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.IS_ORDER_RELEVANT, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.CONTEXT_SENSITIVE, true, methodGenerated);
        genInternalCollectTaggedRelationsMethodEnd(methodGenerated, true);
        
        methodGenerated = false;
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.TYPE_OF, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.REQUIRES_CHECKIN, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.SYNC_CONTEXT_ONLY, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.REQUIRES_SHARED_LOCK, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.IS_ORDER_RELEVANT, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.CONTEXT_SENSITIVE, false, methodGenerated);
        genInternalCollectTaggedRelationsMethodEnd(methodGenerated, false);
    }

    /**
     * Closes the switch after a default case and adds the super call when the impl hierarchy is
     * enabled and there is an extended class, then closes the method.
     */
    private void genInternalCollectTaggedRelationsMethodEnd(boolean methodGenerated, boolean mdfThisTag) {
        if (methodGenerated) {
            line("default:");
            line("break;");
            eblock();
            
            String methodName = mdfThisTag ? "internalCollectTaggedRelationNames" : "internalCollectTaggedRelationOtherSideNames";
            
            if (_jmi.isImplHierarchieEnabled() && extendedClass(thisCls) != null) {
                line("super." + methodName + "(mdfTag,relationNames);");
            }

            eblock();
        }
    }

    private boolean genInternalCollectTaggedRelationsNames(MDFTag mdfTag, boolean mdfThisTag, boolean methodGenerated) {

        Collection<String> names = getTaggedRelations(mdfTag, mdfThisTag);
        
        if (!names.isEmpty() && !methodGenerated) {
            String methodName = mdfThisTag ? "internalCollectTaggedRelationNames" : "internalCollectTaggedRelationOtherSideNames";
            
            line("@Override");
            line("protected void " + methodName + "("+MDFTag.class.getCanonicalName() + " mdfTag,Collection<String> relationNames)");
            sblock();
            
            line("switch(mdfTag)");
            sblock();
            methodGenerated = true;
        }
        genTaggedRelationCase(mdfTag, names);
        return methodGenerated;
    }

    /**
     * Writes one case label per tag that has names, one add per name, then break; an empty
     * collection writes nothing. The names come from a HashSet, so their emitted order follows its
     * iteration.
     */
    private void genTaggedRelationCase(MDFTag mdfTag, Collection<String> names) {
        boolean firstCase = true;

        for (String name : names) {
            if(firstCase) {
                line("case " + mdfTag.name() + ":");
                firstCase = false;
            }
            line("relationNames.add(\"" + name + "\");");
        }

        if(!firstCase) {
            line("break;");
        }
    }

    private Collection<String> getTaggedRelations(MDFTag mdfTag, boolean mdfThisTag) {
        
        // With mdfThisTag, the tag is looked up on the opposite end; otherwise on the end typed by
        // the class. Either way, the opposite end's name is collected.
        Set<String> names = new HashSet<String>();
        
        for (MofClass mofClass : notImpl()) {
            
            for (Object mofElement : JMIUtil.elementsByType(mofClass)) {
                if(mofElement instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) mofElement;
                    AssociationEnd otherAssociationEnd =  JMIUtil.oppositeEnd(thisAssociationEnd);
                    if(mdfThisTag) {
                        if(_generator.hasTag(otherAssociationEnd, mdfTag)) {
                            names.add(otherAssociationEnd.getName());                            
                        }
                    } else {
                            if(_generator.hasTag(thisAssociationEnd, mdfTag)) {
                                names.add(otherAssociationEnd.getName());                            
                            }
                    }
                }
            }
        }
        
        return names;
        
    }

    protected void generateSpecialChecksForTaggedAssociations(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd, boolean addCheck) {
        // Runs over the MDF tags of the other end. For RU core or boundary aggregation, the
        // emitted code reports a missing checkout of this object. On add, while the repository
        // checks reuse-unit constraints, it rejects non-version objects, objects already in the
        // other reuse-unit set, objects with an ancestor in the unit, and objects that are an
        // ancestor of a unit member.
        for (Iterator<MDFTag> iterator = MDFObjectUtil.getMDFTags(otherAssociationEnd).iterator(); iterator.hasNext();) {
            MDFTag mdfTag = iterator.next();
            switch (mdfTag) {
            case RU_BOUNDARY_AGGREGATION:
            case RU_CORE_AGGREGATION:
                line("//Generated by GenMMImplObject#generateSpecialChecksForTaggedAssociations");
                line(MDFObject.class.getCanonicalName()+" mdfObject = (" + MDFObject.class.getCanonicalName()+")newElement;");
                sif("!mdfIsCheckedOut()");
                line("mdfReportMissingCheckOut(this);");
                eif();

                if(addCheck) {
                    
                    sif("repository.isCheckingReuseUnitConstraints()");
                        
                    sif("!mdfObject.mdfIsMDFContainerRoot()");
                    line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,mdfObject,\"Non-Version-Objects are not allowed in reuse unit core\");");
                    eif();

                    // With the RU core tag, the emitted check is against mdfGetReuseUnitBoundary;
                    // with the boundary tag, against mdfGetReuseUnitCore.
                    boolean isBoundary = MDFTag.RU_CORE_AGGREGATION.equals(mdfTag);
                    if(isBoundary) {
                        sif("this.mdfGetReuseUnitBoundary().contains(mdfObject)");
                    } else {
                        sif("this.mdfGetReuseUnitCore().contains(mdfObject)");
                    }
                    line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,mdfObject,\"Artifact with uuid \" +  mdfObject.getUUID() +\" is already in reuse unit\");");
                    eif();
    
                    // Walks refImmediateComposite upwards from the new element to the top.
                    line(MDFObject.class.getCanonicalName()+" parent = mdfObject.refImmediateComposite();");
                    line("while(parent != null)");
                    sblock();
                    sif("this.mdfGetReuseUnitCore().contains(parent) || this.mdfGetReuseUnitBoundary().contains(parent)");
                    line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,mdfObject,\"Parent artifact with uuid \"+ parent.getUUID()+\" is already part of reuse unit\");");
                    eif();
                    line("parent = parent.refImmediateComposite();");
                    eblock();
                    
                    // Shared by both member loops below, so an ancestor already walked is not
                    // walked again. Each walk reuses the parent variable declared above.
                    line("Set<"+MDFObject.class.getCanonicalName()+"> allreadyCheckedParents = new HashSet<"+MDFObject.class.getCanonicalName()+">();");
                    
                    line("for("+MDFObject.class.getCanonicalName()+" object : this.mdfGetReuseUnitCore())");
                    sblock();
                    genCheckParent();
                    eblock();
                    
                    line("for("+MDFObject.class.getCanonicalName()+" object : this.mdfGetReuseUnitBoundary())");
                    sblock();
                    genCheckParent();
                    eblock();
                    
                    eif();
                }
                
                break;
                
            case IS_ORDER_RELEVANT:
                // IS_ORDER_RELEVANT only declares mdfObject, for code emitted after it.
                line(MDFObject.class.getCanonicalName()+" mdfObject = (" + MDFObject.class.getCanonicalName()+")newElement;");
                break;
            default:
            }
        }
        
    }

    /**
     * Emitted loop body for one unit member: walks the member's ancestors, stopping at one already
     * checked, and throws when the new element is among them.
     */
    private void genCheckParent() {
        line("parent = object.refImmediateComposite();");
        line("while(parent != null && allreadyCheckedParents.add(parent))");
        sblock();
        sif("parent.equals(mdfObject)");
        line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,mdfObject,\"Child artifact with uuid \"+ object.getUUID()+\" is already part of reuse unit\");");
        eif();
        line("parent = parent.refImmediateComposite();");
        eblock();
    }

    /**
     * Emits two collectors over instanceOtherEnds. internalCollectMDFReferences adds an
     * MDFReference with getter, constant and role names; internalCollectInternalMDFReferences adds
     * an MDFInternalReference with the raw value. An end is included when the environment accepts
     * its relation info and either empty relations are wanted or it has a value (for composites,
     * when isCurrentParentRole holds).
     */
    private void generateInternalCollectMDFReferences() throws GGenException {

        override();
        line("protected void internalCollectMDFReferences("+Collection.class.getCanonicalName()+"<"+MDFReference.class.getCanonicalName()+"> mdfRelations,"+MDFReferenceIteratorEnvironment.class.getCanonicalName()+" environment)");
        sblock();
        for (Iterator<AssociationEnd> it = instanceOtherEnds.iterator(); it.hasNext();) {

            AssociationEnd otherEnd = it.next();
            AssociationEnd thisEnd = JMIUtil.oppositeEnd(otherEnd);

            String relationInfo = JMIUtil.getRelationInfoConstant(JMIUtil.getName(otherEnd));
            String thisName = NameUtil.getConstantName(getName(otherEnd));
            String thisRoleName = "\"" + getName(thisEnd) + "\"";
            String otherRoleNameFullyQualified = "\"" + getRefNameFullyQualified(otherEnd) + "\"";
            String thisRoleNameFullyQualified = "\"" + getRefNameFullyQualified(thisEnd) + "\"";
            String getter = JMIUtil.getter(JMIUtil.getName(otherEnd));

            String condition = "environment.isIncludeEmptyRelations() || ";

            if (isComposite(otherEnd)) {
                condition +=  "isCurrentParentRole("+ NameUtil.getConstantName(getName(otherEnd)) +")";
            } else {
                condition +=  vnameValue(otherEnd)+" != null";
            }
            String methodParameter = createMethodParameterString(new String[]{"this",getter,thisName,thisRoleName,otherRoleNameFullyQualified,thisRoleNameFullyQualified,relationInfo});
            sif("environment.acceptRelation("+ relationInfo +") && (" + condition + ")");
            
            line("mdfRelations.add(new "+MDFReference.class.getCanonicalName()+"("+methodParameter+"));");
            eif();
        }

        if (extendedClass(thisCls) != null)
            line("super.internalCollectMDFReferences(mdfRelations,environment);");
        
        eblock();
        
        override();
        line("protected void internalCollectInternalMDFReferences("+Collection.class.getCanonicalName()+"<"+MDFInternalReference.class.getCanonicalName()+"> mdfRelations,"+MDFReferenceIteratorEnvironment.class.getCanonicalName()+" environment)");
        sblock();
        for (Iterator<AssociationEnd> it = instanceOtherEnds.iterator(); it.hasNext();) {

            AssociationEnd otherEnd = it.next();

            String relationInfo = JMIUtil.getRelationInfoConstant(JMIUtil.getName(otherEnd));
            String getter;
            String condition = "environment.isIncludeEmptyRelations() || ";
            
            if (isComposite(otherEnd)) {
                getter = JMIUtil.getter(getName(otherEnd));
                condition +=  "isCurrentParentRole("+ NameUtil.getConstantName(getName(otherEnd)) +")";
            } else {
                // Non-composite multi-valued ends pass the internal list and single ones the
                // internal getter, so the internal collector does not go through the public
                // getters.
                if(JMIUtil.isMulti(otherEnd)) {
                    getter = "((" + MDFListImpl.class.getCanonicalName() + ") " + JMIUtil.getter(getName(otherEnd))+ ").internalGetList()";
                } else {
                    getter = JMIUtil.getterInternal(_jmi.genName(otherEnd));
                }
                condition += vnameValue(otherEnd)+" != null";
            }
            
            String methodParameter = createMethodParameterString(new String[]{"this",getter,relationInfo});
            sif("environment.acceptRelation("+ relationInfo +") && (" + condition + ")");
            
            line("mdfRelations.add(new "+MDFInternalReference.class.getCanonicalName()+"("+methodParameter+"));");
            eif();
        }

        if (extendedClass(thisCls) != null)
            line("super.internalCollectInternalMDFReferences(mdfRelations,environment);");
        
        eblock();

    }
    
    /**
     * Joins the parameters with commas.
     */
    private String createMethodParameterString(String[] parameter) {
        // Example: {"this", "x", "Y"} gives this,x,Y; an empty array gives an empty string.
        StringBuffer methodParameter = new StringBuffer();
        for (int i = 0; i < parameter.length; i++) {
            String string = parameter[i];
            methodParameter.append(string);
            if(i < parameter.length -1) {
                methodParameter.append(",");
            }
        }
        
        
        return methodParameter.toString();
    }

    /**
     * Opens one if(mdfNeedChangeDocumentation()) at the first tagged attribute. Inside it, emits a
     * registration call per AUTO_VALUE_CREATION and AUTO_VALUE_ID tag with the tag's first value.
     * Nothing is emitted when no attribute of the classes in notImpl() is tagged.
     */
    private void generateAutoValueCreation() {
        boolean block = false;
        for (Iterator<MofClass> i = notImpl().iterator(); i.hasNext();) {
            MofClass cl = i.next();
            for (Iterator<?> i2 = cl.getContents().iterator(); i2.hasNext();) {
                Object m = i2.next();
                if (m instanceof Attribute) {
                    Map<MDFTag, Tag> tags = _generator.getTags((ModelElement)m);
                    String name = ((Attribute)m).getName();
                    Tag t1 = tags.get(MDFTag.AUTO_VALUE_CREATION);
                    Tag t2 = tags.get(MDFTag.AUTO_VALUE_ID);
                    if ((t1 != null) || (t2 != null)) {
                        if (!block) {
                            sif("mdfNeedChangeDocumentation()");
                            block = true;
                        }
                        List<?> values;
                        if (t1 != null) {
                            values = t1.getValues();
                            line("mdfSetAutoValueCreation(\"" + name + "\", \"" + (String)values.get(0) + "\");");
                        }
                        if (t2 != null) {
                            values = t2.getValues();
                            line("mdfSetAutoValueID(\"" + name + "\", \"" + (String)values.get(0) + "\");");
                        }
                    }
                }
            }
        }
        if (block)
            eif();
    }


    /**
     * For every LINKED_WITH-tagged attribute of thisCls and all its supertypes, emits a getter
     * that resolves the attribute's value against the target named in the tag. With several such
     * tags, the last one's first value is used.
     */
    private void generateLinkedWithMethods() {
        Set<MofClass> allSupertypes = new TreeSet<MofClass>(new ModelElementComparator());
        GenMM.getAllSupertypes(thisCls, allSupertypes);
        allSupertypes.add(thisCls);
        
        for (Iterator<MofClass> i = allSupertypes.iterator(); i.hasNext();) {
            MofClass cl = i.next();
            for (Iterator<?> i2 = cl.getContents().iterator(); i2.hasNext();) {
                Object m = i2.next();
                if (m instanceof Attribute) {
                    if (_generator.hasTag((ModelElement)m, MDFTag.LINKED_WITH)) {
                        line("public ru.jallezo.mdf.ext.MDFObject " + JMIUtil.getLinkedWithMethodName((Attribute)m));
                        sblock();
                        Collection<?> tags = ((ModelElement)m).getTag();
                        String target = null;
                        for (Iterator<?> iter = tags.iterator(); iter.hasNext();) {
                            Tag tag = (Tag) iter.next();
                            if (MDFTag.LINKED_WITH.getTagName().equals(tag.getTagId())) {
                                List<String> values = tag.getValues();
                                target = values.get(0);
                            }
                        }
                        
                        line("java.lang.Object value = mdfGetValue(\"" + ((Attribute)m).getName() + "\");");
                        line("return mdfGetLinkedValue(\"" + target + "\", value);");
                        
                        eblock();
                    }
                }
            }
        }
    }

    /**
     * Generate MDFObject#mdfHasChildren methods. Class can contain one-to-many and one-to-one composite relations.
     */
    private void generateMDFHasChildren() {
        // The composite relations are the opposite ends whose own end is composite; without any,
        // neither override is emitted. mdfHasChildren(feature) answers for the named feature and
        // mdfHasChildren() for any feature, both from internal values; everything else goes to
        // super.
        Set<AssociationEnd> allCompositeRelations = new TreeSet<AssociationEnd>(new ModelElementComparator());
        for (Iterator<AssociationEnd> it= instanceOtherEnds.iterator();it.hasNext();) {
            AssociationEnd oe = it.next();
            AssociationEnd te = JMIUtil.oppositeEnd(oe);
            if(AggregationKindEnum.COMPOSITE == te.getAggregation()) {
                allCompositeRelations.add(oe);
            }            
        }
        
        if(!allCompositeRelations.isEmpty()) {
            override();
            line("public boolean mdfHasChildren(String feature)");
            sblock();
            for (Iterator<AssociationEnd> it = allCompositeRelations.iterator(); it.hasNext();) {
                AssociationEnd otherEnd = it.next();
                sif("\""+getName(otherEnd)+"\".equals(feature)");
                if(upper(otherEnd) == 1){
                    line("return "+JMIUtil.getterInternal(_jmi.genName(otherEnd))+" != null;");
                } else {
                    line("return !(("+MDFListImpl.class.getCanonicalName()+")"+JMIUtil.getter(_jmi.genName(otherEnd))+").internalGetList().isEmpty();");
                }
                eif();
            }
            
            line("return super.mdfHasChildren(feature);");
            eblock();
            
            override();
            line("public boolean mdfHasChildren()");
            sblock();
            for (Iterator<AssociationEnd> it = allCompositeRelations.iterator(); it.hasNext();) {
                AssociationEnd otherEnd = it.next();
                if(upper(otherEnd) == 1){
                    sif(JMIUtil.getterInternal(_jmi.genName(otherEnd))+" != null");
                } else {
                    sif("!(("+MDFListImpl.class.getCanonicalName()+")"+JMIUtil.getter(_jmi.genName(otherEnd))+").internalGetList().isEmpty()");
                }
                line("return true;");
                eif();
            }
            
            line("return super.mdfHasChildren();");
            eblock();
        }

    }

	/**
	 * Only single-valued SYNC_CONTEXT_ONLY ends are checked: the emitted method returns true when
	 * such a linked artifact is part of the clone environment. Multi-valued ones are logged as
	 * errors and left out.
	 */
	private void generateMDFNeedsContextcopyWhileCloning() {
		Set<AssociationEnd> contextOnlySyncRelations = new TreeSet<AssociationEnd>(new ModelElementComparator());
		for (AssociationEnd oe:instanceOtherEnds) {
			if (_generator.hasTag(oe, MDFTag.SYNC_CONTEXT_ONLY)) {
				contextOnlySyncRelations.add(oe);
			}
		}
		if (!contextOnlySyncRelations.isEmpty()) {
			override();
			line("public boolean needsContextCopyWhileCloning("+CloneEnvironment.class.getCanonicalName()+" cloneEnvironment)");
			sblock();
			for (AssociationEnd se:contextOnlySyncRelations) {
				if (upper(se)==1) {
					line(MDFObject.class.getCanonicalName()+" artifact = "+JMIUtil.getter(_jmi.genName(se))+";");
					sif("artifact != null && isPartOfCloneEnvironment(cloneEnvironment,artifact)");
					line("return true;");
					eif();
				} else {
					// only single-valued ends are supported
					Log.errorMessage("Association tagged with syncContextOnly with multiplicity > 1 found. Name {0}",new Object[] {getName(se)} );
				}
			}
			line("return super.needsContextCopyWhileCloning(cloneEnvironment);");
			eblock();
		}

	}

	/**
	 * Emits mdfGetAttributes, which maps the fully qualified name of each non-derived,
	 * non-internal attribute to getStringValue of its accessor, before the super call.
	 */
	private void generateMDFGetAttributes() {
			
		override();
		
		line("public void mdfGetAttributes(Map<String, String> attributes)");
		line("//Generated by GenMMImplObject#generateMDFGetAttributes");

		sblock();
		
		Set<MofClass> notImpl = notImpl();
		// thisCls is added so that its own attributes are listed along with those of the classes
		// in notImpl().
		notImpl.add(thisCls);

		for (MofClass cls:notImpl) {
			for (Iterator<?> iter= cls.getContents().iterator();iter.hasNext();) {
				MDFObject me = (MDFObject) iter.next();
				if (me instanceof StructuralFeature) {
					StructuralFeature f = (StructuralFeature)me;
					if (me instanceof Attribute) {
						Attribute att = (Attribute)me;
						if (!att.isDerived() && !_generator.hasTag(att, MDFTag.INTERNAL)) {
							line("attributes.put(\""+_jmi.getFullyQualifiedName(f)+"\","+"getStringValue("+JMIUtil.accessor(f)+"));");
						}
					}
				}
			}
		}
		line("super.mdfGetAttributes(attributes);");
		
		eblock();
	}

	/**
	 * Registers a structured sync change for one association end, if the association
	 * of thisEnd is tagged with MDFTag.STRUCTURED_SYNC.
	 *
	 * @param thisEnd  association end whose container is checked for MDFTag.STRUCTURED_SYNC
	 * @param otherEnd other end of association
	 * @param targetObjectVariable - variable name that contains Collection or MDFObject
	 */
	protected void genStructuredSyncCheckRegistration(AssociationEnd thisEnd, AssociationEnd otherEnd, String targetObjectVariable) {
		// Emitted only when the association is tagged STRUCTURED_SYNC; the tag's first value names
		// the sync service that is passed on.
		if (_generator.hasTag(thisEnd.getContainer(), MDFTag.STRUCTURED_SYNC)) {
			Tag tag = _generator.getTag(thisEnd.getContainer(), MDFTag.STRUCTURED_SYNC);
			String structuredSyncServiceIdentifier = (String) tag.getValues().get(0);
			line("repository.registerStructuredSyncChangedArtifact(this," + _jmi.getConstantFullyQualified(thisEnd, otherEnd) + "," + targetObjectVariable + "," + _jmi.getConstantFullyQualified(otherEnd, thisEnd) + "," + "\"" + structuredSyncServiceIdentifier + "\");");
		}
	}

	/**
	 * Registers a structured sync change without a changed artifact, for the first
	 * association end whose association is tagged with MDFTag.STRUCTURED_SYNC.
	 *
	 * @param owner Classifier for which structured sync setter is called
	 */
	protected void genStructuredSyncCheckRegistration(ModelElement owner) {
		// Used by the constructors: one registration with null artifacts for the first tagged end
		// found, after which the loop stops.
		for (AssociationEnd ae : instanceOtherEnds) {
			if (_generator.hasTag(ae.getContainer(), MDFTag.STRUCTURED_SYNC)) {
				Tag tag = _generator.getTag(ae.getContainer(), MDFTag.STRUCTURED_SYNC);
				String structuredSyncServiceIdentifier = (String) tag.getValues().get(0);
				line("repository.registerStructuredSyncChangedArtifact(this, null, null, null, \"" + structuredSyncServiceIdentifier + "\"); //generated for " + owner.getName() + "#" + ae.getName());
				break;
			}
		}
	}

	/**
	 * Generates serialization methods.
	 * Non-lazy boolean attributes are not written one by one; they are stored as bits
	 * in the _flagBlock byte fields, each flag block holding 8 boolean values.
	 */
	protected void generateSerialization() throws GGenException {
		// Splits the non-volatile, non-internal attributes of the classes in notImpl(). Non-lazy
		// booleans are only counted, since they travel in flag blocks; all other attributes go
		// into a sorted set. Writer and reader iterate the same set and use the same block
		// arithmetic, which keeps the byte order of write and read in step.
		Set<Attribute> attributes = new TreeSet<Attribute>(new ModelElementComparator());
		int countBooleanAttributes = 0;
		for (MofClass cls : notImpl()) {
			for (Iterator iterator = cls.getContents().iterator(); iterator.hasNext();) {
				Object member = iterator.next();
				if ((member instanceof Attribute) &&
						!((Attribute) member).isVolatile() &&
						!_generator.hasTag((ModelElement) member, MDFTag.INTERNAL)) {
					if (JMIUtil.isBoolean(((Attribute) member).getType()) && !_generator.isLazyFeature((TypedElement)member)) {
						countBooleanAttributes++;
					}
					else {
						attributes.add((Attribute) member);
					}
				}
			}
		}

		generateSerialize(attributes, countBooleanAttributes);
		generateDeserialize(attributes, countBooleanAttributes);
	}

	/**
	 * Generates writeAttributes and writeRelations.
	 * If there are boolean attributes in this class, the _flagBlock bytes that start
	 * with one of them are written first.
	 *
	 * @param attributes attributes, without boolean attributes
	 * @param countBooleanAttributes count of boolean attributes in this class
	 */
	private void generateSerialize(Set<Attribute> attributes, int countBooleanAttributes) throws GGenException {
		override();
		line("public void writeAttributes(" + IMDFModelSerializationWriter.class.getCanonicalName() + " writer) throws " + IOException.class.getCanonicalName());
		sblock();

		if (countBooleanAttributes > 0) {
			// index is the position of this class's first boolean among all booleans of the
			// object. Example: 11 booleans in total, 5 of them here, gives index 6. Block 0 starts
			// with earlier booleans and is not written; its 2 free bits are used up, 3 remain, and
			// the loop writes _flagBlock1 and stops. With 5 in total and all 5 here, only
			// _flagBlock0 is written.
			int allBooleanAttributeCount = getAllNonVolatileBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL);

			// position of the first boolean attribute of this class among all boolean attributes
			int index = allBooleanAttributeCount - countBooleanAttributes;

			int flagBlockNumber = (int) Math.floor(index / 8);

			int countBooleanAttributesThatCanFitTheBlock = countBooleanAttributes;

			index = index % 8;

			assertTrue("error in calculating index of boolean attribute in flag block", index >= 0);

			do {
				// only a block starting at its first bit is written here
				if (index % 8 == 0) {
					line("writer.writeByteAttribute(_flagBlock" + flagBlockNumber + ");");
				}
				final int freeIndexesInTheBlock = 8 - index;
				countBooleanAttributesThatCanFitTheBlock -= (freeIndexesInTheBlock);
				// next flagBlock
				index = 0;
				flagBlockNumber++;

			} while (countBooleanAttributesThatCanFitTheBlock > 0);
		}


		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			Attribute a = (Attribute) iterator.next();
			Classifier dataType = a.getType();
			if (JMIUtil.isMultiple(a)) {
				// a multi-valued attribute is written as the list of its stored values
				line("writer.writeBoxedValueAttribute(new java.util.ArrayList(((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(a)) + ").internalGetList()));");
			}
			else if (JMIUtil.isString(dataType)) {
				// Strings go through handleEmptyString before they are written.
				line("writer.writeStringAttribute(handleEmptyString(" + vnameValue(a) + "));");
			}
			else if (JMIUtil.isBoolean(dataType)) {
				//boolean attributes should be written in _flagBlock as bit vector
				throw new GGenException("Error in algorithm, boolean attributes should be already written.");
			}
			else if (JMIUtil.isInteger(dataType)) {
				line("writer.writeIntAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isLong(dataType)) {
				line("writer.writeLongAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isShort(dataType)) {
				line("writer.writeShortAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isFloat(dataType)) {
				line("writer.writeFloatAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isDouble(dataType)) {
				line("writer.writeDoubleAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isByte(dataType)) {
				line("writer.writeByteAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isEnum(dataType)) {
				line("writer.writeEnumAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isDate(dataType)) {
				if(_generator.isLazyFeature(a)) {
					line("writer.writeSimpleDateAttribute(" + vnameValue(a) + ");");					
				}
				else {
					// A non-lazy date is written as its five byte fields, passed as name_0 through
					// name_4 in order.
					String dateParmeter="";
					for (int i=0; i < 5; i++) {
						dateParmeter += vname(a)+"_"+i;
						if (i < 4) {
							dateParmeter += ", ";
						}
					}
					line("writer.writeMDFDateAttribute(" + dateParmeter + ");");
				}
			}
			else if (JMIUtil.isSimpleDate(dataType)) {
				line("writer.writeSimpleDateAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isRichText(dataType)) {
				line("writer.writeRichTextAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isStruct(dataType)) {
				throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + a.getName());
			} else if (JMIUtil.isBigInteger(dataType)) {
				line("writer.writeBigIntegerAttribute(" + vnameValue(a) + ");");
			}
			else if (JMIUtil.isBigDecimal(dataType)) {
				line("writer.writeBigDecimalAttribute(" + vnameValue(a) + ");");
			}
			else if(JMIUtil.isBoxed(dataType)) {
				line("writer.writeBoxedValueAttribute(" + vnameValue(a) + ");");
			}
			else {
				throw new GGenException("Unsupported attribute type of attribute "+a.getName());
			}
		}

		line("super.writeAttributes(writer);");
		eblock();

		override();
		line("public void writeRelations(" + IMDFModelSerializationWriter.class.getCanonicalName() + " writer) throws " + IOException.class.getCanonicalName());
		sblock();

		// Only non-composite ends are written: multi-valued ones from the internal value, single
		// ones together with this object.
		for (Iterator iterator = instanceOtherEnds.iterator(); iterator.hasNext();) {
			AssociationEnd end = (AssociationEnd) iterator.next();
			if (!isComposite(end)) {
				if (JMIUtil.isMulti(end)) {
					line("writer.writeMultiRelation(" + vnameInternalValue(end) + ");");
				} else {
					line("writer.writeSingleRelation(this,"+vnameInternalValue(end)+");");
				}
			}
		}

		line("super.writeRelations(writer);");
		eblock();

	}

	/**
	 * Generates readAttributes and readRelations.
	 * If there are boolean attributes in this class, the _flagBlock bytes that start
	 * with one of them are read first.
	 *
	 * @param attributes attributes, without boolean attributes
	 * @param countBooleanAttributes count of boolean attributes in this class
	 */
	private void generateDeserialize(Set<Attribute> attributes, int countBooleanAttributes) throws GGenException {
		override();
		line("public void readAttributes(" + IMDFModelSerializationReader.class.getCanonicalName() + " reader) throws " + IOException.class.getCanonicalName());

		sblock();

		if (countBooleanAttributes > 0) {
			// The same block arithmetic as in writeAttributes, so the same blocks are read in the
			// same order.
			int allBooleanAttributeCount = getAllNonVolatileBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL);

			// position of the first boolean attribute of this class among all boolean attributes
			int index = allBooleanAttributeCount - countBooleanAttributes;

			int flagBlockNumber = (int) Math.floor(index / 8);

			int countBooleanAttributesThatCanFitTheBlock = countBooleanAttributes;

			index = index % 8;

			assertTrue("error in calculating index of boolean attribute in flag block", index >= 0);

			do {
				// only a block starting at its first bit is read here
				if (index % 8 == 0) {
					line("_flagBlock" + flagBlockNumber + " = reader.readByteAttribute();");
				}
				final int freeIndexesInTheBlock = 8 - index;
				countBooleanAttributesThatCanFitTheBlock -= (freeIndexesInTheBlock);
				// next flagBlock
				index = 0;
				flagBlockNumber++;

			} while (countBooleanAttributesThatCanFitTheBlock > 0);
		}


		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			Attribute a = (Attribute) iterator.next();
			Classifier dataType = a.getType();
			if (JMIUtil.isMultiple(a)) {
				// read back into the attribute's list without informing the owner, as relations are
				line("for (Object value : (java.util.Collection) reader.readBoxedValueAttribute()) ((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(a)) + ").internalAdd(value);");
			}
			else if (JMIUtil.isString(dataType)) {
				line(vnameAssignment(a, "reader.readStringAttribute()",false) + ";");
			}
			else if(JMIUtil.isBoolean(dataType)) {
				//boolean attributes were read already in _flagBlock as bit vector
				throw new GGenException("Error in algorithm, boolean attributes should be already written.");
			}
			else if (JMIUtil.isInteger(dataType)) {
				line(vnameAssignment(a, "reader.readIntAttribute()",false) + ";");
			}
			else if (JMIUtil.isLong(dataType)) {
				line(vnameAssignment(a, "reader.readLongAttribute()",false) + ";");
			}
			else if (JMIUtil.isShort(dataType)) {
				line(vnameAssignment(a, "reader.readShortAttribute()",false) + ";");
			}
			else if (JMIUtil.isFloat(dataType)) {
				line(vnameAssignment(a, "reader.readFloatAttribute()",false) + ";");
			}
			else if (JMIUtil.isDouble(dataType)) {
				line(vnameAssignment(a, "reader.readDoubleAttribute()",false) + ";");
			}
			else if (JMIUtil.isByte(dataType)) {
				line(vnameAssignment(a, "reader.readByteAttribute()",false) + ";");
			}
			else if (JMIUtil.isEnum(dataType)) {
				line(vnameAssignment(a, "(" + _jmi.type(dataType) + ") reader.readEnumAttribute(mdfGetClass())",false) + ";");
			}
			else if (JMIUtil.isDate(dataType)) {
				if(_generator.isLazyFeature(a)) {
					line(vnameAssignment(a, "reader.readSimpleDateAttribute()",false)+";");
				}
				else {
					sblock();
					// The five date bytes come back in one array and are assigned to _0 to _4 in
					// order. The block scopes the local dateBytes.
					line("byte[] dateBytes = reader.readMDFDateAttribute();");
					for (int i=0; i < 5; i++) {
						line(vname(a)+"_"+i+" = dateBytes["+i+"];");
					}
					eblock();
				}
			}
			else if (JMIUtil.isSimpleDate(dataType)) {
				line(vnameAssignment(a, "reader.readSimpleDateAttribute()",false) + ";");
			}
			else if (JMIUtil.isRichText(dataType)) {
				line(vnameAssignment(a, "reader.readRichTextAttribute(repository)",false) + ";");
			}
			else if (JMIUtil.isStruct(dataType)) {
				throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + a.getName());
			} else if (JMIUtil.isBigInteger(dataType)) {
				line(vnameAssignment(a, "reader.readBigIntegerAttribute()",false) + ";");
			}
			else if(JMIUtil.isBigDecimal(dataType)) {
				line(vnameAssignment(a, "reader.readBigDecimalAttribute()",false) + ";");
			}
			else if(JMIUtil.isBoxed(dataType)) {
				line(vnameAssignment(a, "(" + _jmi.type(a) + ")reader.readBoxedValueAttribute()",false) + ";");
			}
			else {
				throw new GGenException("Unsupported attribute type of attribute "+a.getName());
			}
		}

		line("super.readAttributes(reader);");
		eblock();

		override();
		line("public void readRelations(" + IMDFModelSerializationReader.class.getCanonicalName() + " reader) throws " + IOException.class.getCanonicalName());
		sblock();


		for (Iterator iterator = instanceOtherEnds.iterator(); iterator.hasNext();) {
			AssociationEnd otherEnd = (AssociationEnd) iterator.next();
			if (!isComposite(otherEnd)) {
				line("//read " + getName(otherEnd));
				AssociationEnd thisEnd = JMIUtil.oppositeEnd(otherEnd);

				// Multi-valued ends are read with both collection ids. A lazy one is attached to
				// the repository instead of being stored in the field.
				if (JMIUtil.isMulti(otherEnd)) {
					String oppositeCollectionId = _jmi.genCollectionId(thisEnd);
					String readMulti = "reader.readMultiRelation(this,"
							+ JMIUtil.getRelationInfoConstant(JMIUtil.getName(otherEnd))
							+ "," + _jmi.genCollectionId(otherEnd)
							+ "," + oppositeCollectionId
							+ ")";
					if (_generator.isLazyFeature(otherEnd)) {
						line("repository.attachLazyFeature("+NameUtil.getConstantName(JMIUtil.getName(otherEnd))+", this, "+readMulti+");");																
					} else {
						line(vname(otherEnd) + " = " + readMulti + ";");
					}
				}

				else {
					line(vnameAssignment(otherEnd,"reader.readSingleRelation(this,"+JMIUtil.getRelationInfoConstant(JMIUtil.getName(otherEnd))+")",false)+";");
				}
			}
		}

		line("super.readRelations(reader);");
		eblock();
	}

    /**
     * Emits calculateMemoryUsageOfObject: super's figure plus, for each non-volatile,
     * non-internal, non-boolean, non-lazy attribute, a pointer or fixed size by type and the
     * measured size of strings, rich text, big numbers and collections. Each non-composite,
     * non-lazy link adds a pointer, plus its list size for multi-valued links, and the total goes
     * through addPadding.
     */
    private void generateCalculateMemorySize() throws GGenException {

        override();
        line("public long calculateMemoryUsageOfObject(" +
                MDFSizeCalculationStatistic.class.getCanonicalName() +
                " statistic)");
        sblock();
        line("long result = super.calculateMemoryUsageOfObject(statistic);");

        for (MofClass cls : notImpl()) {
            // boolean attributes are not sized here
            for (Object m : cls.getContents()) {
                if (m instanceof Attribute &&
                        !((Attribute) m).isVolatile() &&
                        !_generator.hasTag((ModelElement) m, MDFTag.INTERNAL) &&
                        !JMIUtil.isBoolean(((Attribute) m).getType()) &&
                        !_generator.isLazyFeature((TypedElement) m)) {
                    Attribute attribute = (Attribute) m;
                    Classifier dt = attribute.getType();
                    line("//" + getName(attribute));
                    if (JMIUtil.isMultiple(attribute)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        genCollectionSize(vname(attribute));
                    } else if (JMIUtil.isString(dt)) {
                        // Strings add a pointer plus their measured size. The statistic gets a
                        // STRING entry, 0 for null.
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("long stringSize = " + MDFSizeCalculationUtil.class.getCanonicalName() + ".calculateSizeOfString(" + vname(attribute) + ");");
                        sif("statistic != null");
                        line("statistic.addMemorySizeForType(" +
                                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                "." +
                                MDFSizeCalculationStatistic.CalculatingSizeType.STRING.name() +
                                ",stringSize);");
                        eif();
                        line("result += stringSize;");
                        pelse();
                        sif("statistic != null");
                        line("statistic.addMemorySizeForType(" +
                                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                "." +
                                MDFSizeCalculationStatistic.CalculatingSizeType.STRING.name() +
                                ",0L);");
                        eif();
                        eif();
                    } else if (JMIUtil.isBoolean(dt)) {
                        throw new GGenException("Error in algorithm, boolean attributes are handled else where");
                    } else if (JMIUtil.isInteger(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".INT_SIZE;");
                    } else if (JMIUtil.isLong(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".LONG_SIZE;");
                    } else if (JMIUtil.isShort(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".SHORT_SIZE;");
                    } else if (JMIUtil.isFloat(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".FLOAT_SIZE;");
                    } else if (JMIUtil.isDouble(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".DOUBLE_SIZE;");
                    } else if (JMIUtil.isByte(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".BYTE_SIZE;");
                    } else if (JMIUtil.isEnum(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_BASE_SIZE;");
                    } else if (JMIUtil.isDate(dt)) {
                        // Non-lazy dates count as their five byte fields.
                        line("result += 5;");
                    } else if (JMIUtil.isSimpleDate(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".calculateSizeOfDate();");
                        eif();
                    } else if (JMIUtil.isRichText(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("long richTextSize = " + vname(attribute) + ".calculateMemorySize();");
                        sif("statistic != null");
                        line("statistic.addMemorySizeForType(" +
                                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                "." +
                                MDFSizeCalculationStatistic.CalculatingSizeType.MDFRICHTEXT.name() +
                                ",richTextSize);");
                        eif();
                        line("result += richTextSize;");
                        pelse();
                        sif("statistic != null");
                        line("statistic.addMemorySizeForType(" +
                                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                "." +
                                MDFSizeCalculationStatistic.CalculatingSizeType.MDFRICHTEXT.name() +
                                ",0L);");
                        eif();
                        eif();
                    } else if (JMIUtil.isStruct(dt)) {
                        throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
                    } else
                    if (JMIUtil.isBoxed(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        // A non-null boxed value counts as an object header plus 8.
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_BASE_SIZE + 8;");
                        eif();
                    } else if (JMIUtil.isBigInteger(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".calcualteSizeOfBigInteger(" + vname(attribute) + ");");
                        eif();
                    } else if (JMIUtil.isBigDecimal(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".calcualteSizeOfBigDecimal(" + vname(attribute) + ");");
                        eif();
                    } else {
                        throw new GGenException("Unsupported attribute type of attribute " + attribute.getName());
                    }
                }
            }

            // Links count a pointer each; multi-valued ones add their list's size.
            for (Object member : JMIUtil.elementsByType(cls)) {
                TypedElement te = (TypedElement) member;
                if (te instanceof AssociationEnd) {
                    AssociationEnd ae = (AssociationEnd) te;
                    AssociationEnd oe = JMIUtil.oppositeEnd(ae);
                    if (!isComposite(oe) && !_generator.isLazyFeature(oe)) {
                        line("//" + getName(oe));
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        if (JMIUtil.isMulti(oe)) {
                            genCollectionSize(vname(oe));
                        }
                    }
                }
            }
        }
        line("return " + MDF_SIZE_CALCULATION_UTIL + ".addPadding(result);");
        eblock();
    }

    /**
     * Emits the size of the list held in the given field of a multi-valued feature.
     */
    private void genCollectionSize(String field) {
        sif("" + field + "!= null");
        // The generated code casts the field to MDFListImpl, so a multi-valued
        // feature held in any other list type throws ClassCastException at run
        // time.
        line("long collectionSize = ((" + MDFListImpl.class.getCanonicalName() + ")" + field + ").calculateMemorySize();");
        sif("statistic != null");
        line("statistic.addMemorySizeForType(" +
                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                "." +
                MDFSizeCalculationStatistic.CalculatingSizeType.COLLECTION.name() +
                ",collectionSize);");
        eif();
        line("result += collectionSize;");
        pelse();
        sif("statistic != null");
        line("statistic.addMemorySizeForType(" +
                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                "." +
                MDFSizeCalculationStatistic.CalculatingSizeType.COLLECTION.name() +
                ",0L);");
        eif();
        eif();
    }

    /**
     * Abstract classes get no getEstimatedMemoryUsage. The counts come from the non-volatile,
     * non-internal, non-lazy attributes of the classes getAllSuperTypes returns for thisCls, and
     * from the non-composite, non-lazy opposite ends of _thisAssociationEnds. Boxed and big-number
     * types are not counted.
     */
    private void generateEstimatedMemoryUsage() throws GGenException {
        if (thisCls.isAbstract()) {
            return;
        }
        int countStringAttributes = 0;
        int countBooleanAttributes = 0;
        int countIntAttribtues = 0;
        int countLongAttributes = 0;
        int countShortAttributes = 0;
        int countDoubleAttributes = 0;
        int countFloatAttributes = 0;
        int countEnumAttributes = 0;
        int countDateAttributes = 0;
        int countSimpleDateAttribute = 0;
        int countRichTextAttributes = 0;
        int countByteAttributes = 0;

        int countRelationsMulti = 0;
        int countRelationsSingle = 0;

        for (MofClass cls : getAllSuperTypes(thisCls, null)) {
            for (Object m : cls.getContents()) {
                if (m instanceof Attribute
                        && !((Attribute) m).isVolatile()
                        && !_generator.hasTag((ModelElement) m, MDFTag.INTERNAL)
                        && !_generator.isLazyFeature((TypedElement) m)) {
                    Attribute attribute = (Attribute) m;
                    Classifier dt = attribute.getType();
                    if (JMIUtil.isString(dt)) {
                        countStringAttributes++;
                    } else if (JMIUtil.isBoolean(dt)) {
                        countBooleanAttributes++;
                    } else if (JMIUtil.isInteger(dt)) {
                        countIntAttribtues++;
                    } else if (JMIUtil.isLong(dt)) {
                        countLongAttributes++;
                    } else if (JMIUtil.isShort(dt)) {
                        countShortAttributes++;
                    } else if (JMIUtil.isFloat(dt)) {
                        countFloatAttributes++;
                    } else if (JMIUtil.isDouble(dt)) {
                        countDoubleAttributes++;
                    } else if (JMIUtil.isEnum(dt)) {
                        countEnumAttributes++;
                    } else if (JMIUtil.isDate(dt)) {
                        countDateAttributes++;
                    } else if (JMIUtil.isSimpleDate(dt)) {
                        countSimpleDateAttribute++;
                    } else if (JMIUtil.isRichText(dt)) {
                        countRichTextAttributes++;
                    } else if (JMIUtil.isStruct(dt)) {
                        throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
                    } else if (JMIUtil.isBoxed(dt)) {
                        continue; //boxed data types are not counted
                    } else if (JMIUtil.isBigInteger(dt)) {
                        continue; //big integer data types are not counted
                    } else if (JMIUtil.isBigDecimal(dt)) {
                        continue; //big decimal data types are not counted
                    } else if (JMIUtil.isByte(dt)) {
                        countByteAttributes++;
                    } else {
                        throw new GGenException("Unsupported attribute type of attribute " + attribute.getName());
                    }
                }
            }
        }
        for (AssociationEnd te : _thisAssociationEnds) {
            AssociationEnd oe = JMIUtil.oppositeEnd(te);
            if (!isComposite(oe) && !_generator.isLazyFeature(oe)) {
                if (JMIUtil.isMulti(oe)) {
                    countRelationsMulti++;
                } else {
                    countRelationsSingle++;
                }
            }
        }
        override();
        line("public long getEstimatedMemoryUsage()");
        sblock();
        line("long estimatedSize = " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_BASE_SIZE;");
        if (countByteAttributes > 0) {
            line("//byte attributes (not flag blocks for boolean attributes)");
            line("estimatedSize += " + Integer.toString(countByteAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".BYTE_SIZE;");
        }
        if (countIntAttribtues > 0) {
            line("//int attributes");
            line("estimatedSize += " + Integer.toString(countIntAttribtues) + " * " + MDF_SIZE_CALCULATION_UTIL + ".INT_SIZE;");
        }
        if (countShortAttributes > 0) {
            line("//short attributes");
            line("estimatedSize += " + Integer.toString(countShortAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".SHORT_SIZE;");
        }
        if (countFloatAttributes > 0) {
            line("//float attributes");
            line("estimatedSize += " + Integer.toString(countFloatAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".FLOAT_SIZE;");
        }
        if (countDoubleAttributes > 0) {
            line("//double attributes");
            line("estimatedSize += " + Integer.toString(countDoubleAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".DOUBLE_SIZE;");
        }
        if (countLongAttributes > 0) {
            line("//long attributes");
            line("estimatedSize += " + Integer.toString(countLongAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".LONG_SIZE;");
        }
        if (countBooleanAttributes > 0) {
            line("//boolean attributes");
            // Booleans are estimated as whole bytes, n / 8 + 1 in the emitted integer arithmetic.
            // Example: 3 booleans give 1 byte, 8 give 2, 16 give 3.
            line("estimatedSize += ((" + Integer.toString(countBooleanAttributes) + " / 8) + 1) * " + MDF_SIZE_CALCULATION_UTIL + ".BYTE_SIZE;");
        }
        if (countDateAttributes > 0) {
            line("//date attributes");
            // Dates are 5 bytes each, as in the exact calculation.
            line("estimatedSize += " + Integer.toString(countDateAttributes) + " * 5;");
        }
        if (countSimpleDateAttribute > 0) {
            line("//string attributes");
            line("estimatedSize += " + Integer.toString(countSimpleDateAttribute) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            line("estimatedSize += " + Integer.toString(countSimpleDateAttribute) + " * " + MDF_SIZE_CALCULATION_UTIL + ".SIZE_SIMPLE_DATE;");
        }
        if (countStringAttributes > 0) {
            line("//string attributes");
            line("estimatedSize += " + Integer.toString(countStringAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            line("estimatedSize += " + Integer.toString(countStringAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".AVERAGE_STRING_SIZE;");
        }
        if (countEnumAttributes > 0) {
            line("//Enum attributes");
            line("estimatedSize += " + Integer.toString(countEnumAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            line("estimatedSize += " + Integer.toString(countEnumAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_BASE_SIZE;");
        }
        if (countRichTextAttributes > 0) {
            line("//richtext attributes");
            line("estimatedSize += " + Integer.toString(countRichTextAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            line("estimatedSize += " + Integer.toString(countRichTextAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".AVERAGE_RICHTEXT_SIZE;");
        }
        if (countRelationsMulti > 0) {
            line("//multi relations");
            line("estimatedSize += " + Integer.toString(countRelationsMulti) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            line("estimatedSize += " + Integer.toString(countRelationsMulti) + " * " + MDF_SIZE_CALCULATION_UTIL + ".AVERAGE_MDF_COLLECTION_SIZE;");
        }
        if (countRelationsSingle > 0) {
            line("//single relations");
            line("estimatedSize += " + Integer.toString(countRelationsSingle) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
        }
        line("return estimatedSize;");
        eblock();
    }

    /**
     * Collects marker names from MARKER_ATTRIBUTE tag values of the form Marker=<name>. The key is
     * compared case-insensitively and split at the first '='; "ChangedMarker" is always included.
     * Example: "marker=Foo" adds Foo and records the attribute; "Foo" without '=' is ignored.
     */
    private void generateAccumulatedMarkerFlags() {
        List<Attribute> markerAtts = new ArrayList<>();
        Set<String> markers = new HashSet<>();

        // Add marker we want in any case
        markers.add("ChangedMarker");

        // Process all instance attribute and check accumulation rule
        for (Attribute at : instanceAttributes) {
            Tag tag = _generator.getTag(at, MDFTag.MARKER_ATTRIBUTE);
            if (tag != null) {
                for (Object tagContent : tag.getValues()) {
                    String name = (String) tagContent;
                    int indexOf = name.indexOf("=");
                    if (indexOf != -1) {
                        String property = name.substring(0, indexOf);
                        String value = name.substring(indexOf + 1);

                        if ("Marker".equalsIgnoreCase(property)) {
                            markerAtts.add(at);
                            markers.add(value);
                        }
                    }
                }
            }
        }

        line("@Override");
        line("public boolean mdfIsMarkedAsChanged(" + String.class.getCanonicalName()
                + " marker)");

        sblock();

        sswitch("marker");
        // One case per marker, in HashSet order. Each case ORs the accessors of the marker
        // attributes whose name contains the marker text, followed by the super call. Example:
        // marker Foo with a marker attribute named xFooFlag returns that accessor ||
        // super.mdfIsMarkedAsChanged(marker). Unknown markers throw IllegalArgumentException.
        for (String marker : markers) {
            scase("\"" + marker + "\"");
            {
                String parameter = "";

                List<Attribute> atToCheck = new ArrayList<>();

                for (Attribute at : markerAtts) {
                    if (JMIUtil.getName(at).contains(marker)) {
                        atToCheck.add(at);
                    }
                }

                Iterator<Attribute> iter = atToCheck.iterator();

                while (iter.hasNext()) {
                    parameter += JMIUtil.accessor(iter.next());
                    if (iter.hasNext())
                        parameter += " || ";
                }

                if (parameter.length() > 0)
                    parameter += " || ";

                parameter += "super.mdfIsMarkedAsChanged(marker)";

                ecaseReturn(parameter);
            }
        }
        sDefaultCase();
        line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(\"unknown marker \" + marker);");
        eDefaultCase();
        eswitch();

        eblock();
    }

    /**
     * Nothing is emitted when the generator knows no marker attribute tags. For each known tag,
     * the attributes whose parsed tag equals it are set to the tag's initial value inside one
     * if/else-if arm on the marker name. Tags with no matching attribute open no arm.
     */
    private void generateMDFResetMarkerAttributes() {
        if (_generator.getMarkerAttributeTags().isEmpty())
            return;
        override();
        line("public void mdfResetAllMarkerAttributes(String marker)");

        sblock();

        boolean first = true;

        for (GenMarkerAttributeTag<Tag> markerAttributeTag : _generator.getMarkerAttributeTags()) {
            boolean generatedIfElse = false;
            for (Attribute attribute : instanceAttributes) {
                final Tag tag = _generator.getTag(attribute, MDFTag.MARKER_ATTRIBUTE);
                if (tag != null) {
                    final GenMarkerAttributeTag<Tag> parseTag = MofMarkerAttributeTagParser.parseTag(tag);
                    if (parseTag.equals(markerAttributeTag)) {
                        if (!generatedIfElse) {
                            generatedIfElse = true;
                            final String expression = "\"" + markerAttributeTag.getMarker() + "\"" + ".equals(marker)";
                            if (first) {
                                first = false;
                                sif(expression);
                            }
                            else {
                                selseIf(expression);
                            }
                        }
                        line(JMIUtil.mutator(attribute, Boolean.toString(markerAttributeTag.getInitialValue())) + ";");
                    }
                }
            }
        }

        if (!first)
            eif();

        line("super.mdfResetAllMarkerAttributes(marker);");

        eblock();
    }

    /**
     * Emits a switch from each instance-level, non-internal attribute constant of the classes in
     * notImpl() to its initial value as an object; any other name goes to super. The TreeSet
     * orders the classes, so the cases come out in a stable order.
     */
    private void generateMdfGetInitialValue() throws GGenException {
        line("@Override");
        line("public Object mdfGetInitialValue(String attributeName)");
        sblock();
        sswitch("attributeName");

        Set<MofClass> supertypes = new TreeSet<>(new ModelElementComparator());
        supertypes.addAll(notImpl());

        for (MofClass cl : supertypes) {
            for (Object m : cl.getContents()) {
                if (m instanceof Attribute && ScopeKindEnum.INSTANCE_LEVEL == ((Attribute) m).getScope()
                        && !_generator.hasTag((ModelElement) m, MDFTag.INTERNAL)) {
                    scase(_jmi.getConstantFullyQualified((Attribute) m));
                    ecaseReturn(getInitValueAsObject((Attribute) m));
                }
            }
        }

        sDefaultCase();
        line("return super.mdfGetInitialValue(attributeName);");
        eDefaultCase();
        eswitch();

        eblock();
    }

    /**
     * Emits internalCommit. After super, it copies from the shadow the flag blocks created by the
     * attribute API, the non-volatile, non-lazy, non-boolean attributes (dates as their five
     * bytes) and the non-composite, non-lazy links. A multi-valued link is copied only when this
     * object holds no list yet.
     */
    private void genShadowCommit() {
        if (!_jmi.isGenerateTimeSlice())
            return;

        override();
        line("protected void internalCommit(" + IShadowableObject.class.getCanonicalName()
                + " shadow)");
        sblock();
        line("super.internalCommit(shadow);");
        final String implType = _jmi.implType(thisCls, "", false, false);

        final Collection<String> createdFlagBlocks = _genAttributeAPI.getCreatedFlagBlocks();
        for (String flagBlock : createdFlagBlocks) {
            line(flagBlock + " =(" + "(" + implType + ")shadow)." + flagBlock + ";");
        }

        // setting own instance attributes
        for (Attribute attribute : instanceAttributes) {
            if (((MOFAttributeImpl) attribute).isVolatile())
                continue;
            if (_generator.isLazyFeature(attribute))
                continue;
            if (JMIUtil.isBoolean(attribute))
                continue;
            if (JMIUtil.isDate(attribute.getType())) {
                line(vname(attribute) + "_0 = ((" + implType + ")shadow)." + vname(attribute) + "_0;");
                line(vname(attribute) + "_1 = ((" + implType + ")shadow)." + vname(attribute) + "_1;");
                line(vname(attribute) + "_2 = ((" + implType + ")shadow)." + vname(attribute) + "_2;");
                line(vname(attribute) + "_3 = ((" + implType + ")shadow)." + vname(attribute) + "_3;");
                line(vname(attribute) + "_4 = ((" + implType + ")shadow)." + vname(attribute) + "_4;");
                continue;
            }
            line(vname(attribute) + " =((" + implType + ")shadow)." + vname(attribute) + ";");
        }

        // set own socket links
        for (AssociationEnd oe : instanceOtherEnds) {
            if (_generator.isLazyFeature(oe))
                continue;

            if (isComposite(oe))
                continue;

            if (JMIUtil.isMulti(oe)) {
                sif(vname(oe) + " == null");
                line(vname(oe) + " =((" + implType + ")shadow)." + vname(oe) + ";");
                eif();
            }
            else {
                line(vname(oe) + " =((" + implType + ")shadow)." + vname(oe) + ";");
            }
        }
        eblock();
    }

    /**
     * Emits notifyChangeOfTypeForReuseSync with __arg, the current value and the relation info,
     * passing wrappedCall as the body of a lambda.
     */
    protected void generateNotifyChangeOfTypeForReuseSync(AssociationEnd otherEnd, String wrappedCall)
            throws GGenException {
        line("notifyChangeOfTypeForReuseSync(__arg," + vnameValue(otherEnd) + "," + JMIUtil.getRelationInfoConstant(otherEnd)+ ",()->{");
        line(wrappedCall);
        line("});");

    }

    /**
     * Accepts only types that are roots of the given container.
     */
    class SuperTypeBelongToSameContainerOfRoot implements GenMMInterfaceWriter.ITypesFilter {
        private MofContainer _containerOfRoot;

        SuperTypeBelongToSameContainerOfRoot(MofContainer containerOfRoot) {
            _containerOfRoot = containerOfRoot;
        }

        @Override
        public boolean shouldAddType(MofClass mofClass) {
            Collection<MofContainer> containerOfRoots = (Collection) GenMMImplObject.this._generator.getRootClassesToContainers()
                    .get(mofClass);
            return containerOfRoots.contains(_containerOfRoot);
        }
    }
  
  // ----------------------------------------------------------------

}
