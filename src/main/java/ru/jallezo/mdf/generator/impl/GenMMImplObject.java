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

public class GenMMImplObject extends GenMMInterfaceWriter {
	private static final boolean DEBUG = false;

	protected MofClass thisCls;

	/**
	 * Emits the whole implementation class into one file. The call order below is the member order
	 * in the generated class. The finally block closes the output file even when a step throws.
	 */
	public GenMMImplObject(GenMM g, MofClass c, JMIUtil jmi, boolean generateHook, boolean generateSimpleHook)
			throws IOException, GGenException {
		super(g, jmi.javaClassPackage(container(c)), jmi.nameOfClass(getName(jmi, c)) + ".java", jmi);
		try {
			thisCls = c;
			_file = thisCls instanceof MofFile;

			_generateHook = generateHook;
			_generateSimpleHook = generateSimpleHook;

			CommonState state = new CommonState(g, jmi, _charArray, _iterNum, _indentLevel);

			// instanceAttributes and instanceOtherEnds are still empty here.
			// collectInstanceFeatures fills them below, before genMdfApi.generate() runs.
			GenMdfAPI genMdfApi = new GenMdfAPI(state, c, instanceAttributes, instanceOtherEnds, false);
			GenMdfFileAPI genMdfFileAPI = new GenMdfFileAPI(state, c);
			_genAttributeAPI = new GenAttributeAPI(state, c, ScopeKindEnum.INSTANCE_LEVEL);
			GenMDFReuseUnit genReuseUnit = new GenMDFReuseUnit(state, c);
			GenMMImplObjectRefAPI genRefApi = new GenMMImplObjectRefAPI(state, c);

			// This must run before the four association generators below, because each one is
			// given _thisReuseAsssociationEnds.
			buildReuseAssocationEndsCache();

			genRefRef = new GenImplRefRefAssociation(state, c, _thisReuseAsssociationEnds);
			genSetSet = new GenImplSetSetAssociation(state, c, _thisReuseAsssociationEnds);
			genRefList = new GenImplRefListAssociation(state, c, _thisReuseAsssociationEnds);
			genListSet = new GenImplListSetAssociation(state, c, _thisReuseAsssociationEnds);
			genImplInterface = new GenImplInterface(state, c);

			// The container-owned filter reads _thisAssociationEnds, so the ends must be collected
			// first.
			_thisAssociationEnds = collectThisAssociationEnds();
			_thisContainerOwnedAsssociationEnds = filterContainerOwnedAssocationEnds();
			collectInstanceFeatures();
			
			prolog();
			
			classDeclaration();
			sblock();

			generateConstructors(thisCls, "");
			
			generateIsPossibleContainerRoot(thisCls);

			generateReplaceData(notImpl());
			
			generateNotImplStructure();
			
			generateUpdateMDFContainer();
			generateMDFContainerForAllAssociationsEnds();
			generateCompositionSupport();
			generateLoadedCompositionSupport();
			generateInternalCompositionSupport();
			generateCheckForInvisibleElementContents();
			
			mdfGetInterfaceClass(c);
			
			generateDetachModelReferences();
			generateInternalElementEvent();

			canBeElementAdded();
			canBeElementRemoved();

			elementAdded();
			elementRemoved();
			elementSetAt();

			genMdfApi.generate();
			_genAttributeAPI.generate();
			generateCleanup();
			generateCleanupLazyAndVolatileAttributes();
			generateMdfGetInitialValue();

			genRefApi.generate();
			genMdfFileAPI.generate();
			genReuseUnit.generate();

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

			// The shadow-commit method is emitted only when time-slice generation is enabled.
			if (_jmi.isGenerateTimeSlice()) {
				genShadowCommit();
			}
			eblock();
		} finally {
			close();
		}
	}

	private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> _thisContainerOwnedAsssociationEnds;

	// Composite association ends of this class that are not already handled by a not-implemented supertype
	private void generateMDFContainerForAllAssociationsEnds() {
		if (thisCls.getSupertypes().size() == 0) {
			return;
		}

		// Ordering by ModelElementComparator keeps the generated methods in a stable order and
		// drops duplicate ends.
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
			// Only ends whose opposite end is a composite aggregate get container-update code; all
			// other ends are skipped.
			if (otherAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
				genUpdateMDFContainerForAssociationEnd(thisAssociationEnd, otherAssociationEnd, false);
			}
		}
	}

	/**
	 * This constructor opens no file and generates nothing. It sets only thisCls and the instance
	 * features, so the association-end fields stay null.
	 */
	public GenMMImplObject(CommonState state, MofClass c) {
		super(state);
		thisCls = c;
		collectInstanceFeatures();
	}

	/**
	 * True as soon as a non-derived association has a list-valued opposite end on one of the
	 * classes from utilNotImpl; attributes are not checked here.
	 */
	private boolean isNeedElementSetAt(MofClass cls) {
		for (MofClass c : utilNotImpl(cls, extendedClass(cls))) {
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

	private void elementSetAt() {
		if (!isNeedElementSetAt(thisCls))
			return;
		line("public void elementSetAt(" + MDFListImpl.class.getCanonicalName()
				+ " list, int collectionId, int position, Object removed, Object added)");
		sblock();
		line("switch(collectionId)");
		sblock();

		Map<String, TypedElement> caseID = new HashMap<String, TypedElement>();

		for (MofClass c : notImpl()) {
			for (Object element : JMIUtil.elementsByType(c)) {
				TypedElement ty = (TypedElement) element;
				if (ty instanceof AssociationEnd) {
					AssociationEnd ae1 = (AssociationEnd) ty;
					AssociationEnd ae2 = JMIUtil.oppositeEnd(ae1);

					Association asc = (Association) ae2.getContainer();
					if (!asc.isDerived() && JMIUtil.isList(ae2)) {
						String collectionid = _jmi.genCollectionId(ae2);
						// A Java switch may not repeat a case label, so only the first end or
						// attribute that maps to a given collection id gets a case; later ones
						// only leave a marker comment in the output.
						if (caseID.get(collectionid) == null) {
							caseID.put(collectionid, ae2);
							elementSetAtCase(ae1, ae2);
						} else {
							line("// ignore elementSetAtCase30 for " + collectionid);
						}
					}
				}
			}
			Iterator<?> i = thisCls.getContents().iterator();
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
		// delegate to the superclass if any supertype also generates elementSetAt
		Set<MofClass> s = notImpl();
		s.remove(thisCls);
		for (MofClass cc : s) {
			if (isNeedElementSetAt(cc)) {
				// The break emits at most one default label, which hands unmatched ids to the
				// superclass.
				line("default: super.elementSetAt(list, collectionId, position, removed, added);");
				break;
			}
		}
		// The first eblock closes the switch, the second closes the method.
		eblock();
		eblock();
	}
	
	private void generateTemplateOperation(MofClass c) throws IOException {
		Collection<Operation> col = new ArrayList<Operation>();
		Iterator i = c.getContents().iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof Operation) {
				Operation op = (Operation) obj;
				// Only public, instance-level operations are passed on to GenImplOperation.
				if (op.getVisibility() == VisibilityKindEnum.PUBLIC_VIS && op.getScope() == ScopeKindEnum.INSTANCE_LEVEL) {
					col.add(op);
				}
			}
		}
		
		CommonState state = new CommonState(getGenerator(), _jmi, _charArray, _iterNum, _indentLevel);
		
		new GenImplOperation(state, col).generate();
	}

	public void mdfGetInterfaceClass(MofClass cl) {
		line("public Class mdfGetInterfaceClass()");
		sblock();
		// The class literal is written fully qualified, so the generated file needs no import for
		// it.
		line("return " + _jmi.javaInterfacePackage(container(cl)) + "." + _jmi.nameOfInterface(cl) + ".class;");
		eblock();
	}

	@Override
	protected void generateConstructors(ModelElement c, String sfx) {
		// With container support on, the two container constructors are emitted before the plain
		// ones.
		if (_jmi.isGenerateContainerSupport()) {
			generateAdditionalConstructorsForMDFContainer(c, sfx);
		}
		line("public " + _jmi.nameOfClass(name(c), sfx) + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r)");
		sblock();
		{
			line("super(r);");
			generateAutoValueCreation();
			genStructuredSyncCheckRegistration(c);
		}
		eblock();
		// The uuid/xmiid constructor skips auto-value creation and sync-check registration, which
		// the plain constructor performs.
		line("public " + _jmi.nameOfClass(name(c), sfx) + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, String uuid, String xmiid)");
		sblock();
		{
			line("super(r,uuid,xmiid);");
		}
		eblock();
		if (_jmi.isGenerateContainerSupport()) {
			generateHandlMDFContainerCreation(c);
		}
	}

	private void generateHandlMDFContainerCreation(ModelElement c) {
		if (c instanceof MofClass) {
			MofClass mofClass = (MofClass)c;
			
			// Abstract classes never get handleMDFContainerCreation.
			if (!mofClass.isAbstract()) {
				Collection<MofContainer> mofContainersForRoot = _generator.getRootClassesToContainers().get(mofClass);
				String interfaceName = _jmi.getFullQualifiedInterfaceName((MofClass)c);
				
				if (mofContainersForRoot.size() > 0) {
					// More than one container for a root class is reported as an error, but
					// generation goes on with whichever container the iterator returns first.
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
						// When createContainer is false, the generated method leaves _mdfContainer
						// untouched.
						sif("!createContainer");
						{
							line("return;");
						}
						eif();
						
						// A model root always gets a container instance; a missing contextUUID is
						// replaced by a fresh UUID.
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
							line(MContainerType.class.getCanonicalName() + "<" + interfaceName
									+"> mofContainerType = containerType != null ? containerType.castTo(" + interfaceName + ".class)"
									+ " : new " + MContainerTypeImpl.class.getCanonicalName()
									+ "<" + interfaceName + ">(r);");

							configureContainer(mofContainer);
							// A non-root gets a container instance only when a contextUUID is
							// given; otherwise the container type itself becomes its
							// _mdfContainer.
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

						// In both branches the container type is registered with r.
						line("r.addReusableContainer(mofContainerType);");
					}

					eblock();
				}
			}
		}
	}

	/**
	 * The generated code needs mofContainerType, contextUUID, r and this in scope, so this is only
	 * valid inside handleMDFContainerCreation.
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

	private void configureContainer(MofContainer mofContainer) {
		line("mofContainerType.mdfSetName(\"" + mofContainer.getName() + "\");");
	}

	private void generateAdditionalConstructorsForMDFContainer(ModelElement c, String sfx) {
		line("// generated by " + getClass().getSimpleName() + "#generateConstructors");
		
		// Unlike the other constructors, this one runs neither auto-value creation nor sync-check
		// registration.
		line("public " + _jmi.nameOfClass(name(c), sfx) + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, " + MContainer.class.getCanonicalName() +" mdfContainer)");
		sblock();
		{
			line("super(r);");
			// If super(r) already left the element in a container, it is removed there first, so
			// it is contained in only one container.
			sif("_mdfContainer != null");
			{
				line("_mdfContainer.mdfRemoveContainedElement(this);");
			}
			eif();
			line("_mdfContainer = mdfContainer;");
			line("_mdfContainer.mdfAddContainedElement(this);");
		}
		eblock();
		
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

	private List<AssociationEnd> _thisAssociationEnds;
	private boolean _generateSimpleHook;
	private boolean _generateHook;

	protected List<AssociationEnd> _thisReuseAsssociationEnds;

	/**
	 * These sets are sorted by ModelElementComparator, so generated features come out in a stable
	 * order.
	 */
	protected Set<AssociationEnd> instanceOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());

	protected Set<Attribute> instanceAttributes = new TreeSet<Attribute>(new ModelElementComparator());

	protected GenImplRefRefAssociation genRefRef = null;
	protected GenImplSetSetAssociation genSetSet = null;
	protected GenImplRefListAssociation genRefList = null;
	protected GenImplListSetAssociation genListSet = null;
	protected GenImplInterface genImplInterface = null;

	private boolean _isModelRootGenerated = false;

	private boolean _file;

	private GenAttributeAPI _genAttributeAPI;

}
