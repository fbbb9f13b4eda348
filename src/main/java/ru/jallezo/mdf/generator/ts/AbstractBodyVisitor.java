/*
 * Generates a MOF class's TypeScript class body as one string, with its sections in a fixed order.
 * Subclasses choose the features, render methods through the method visitor, and supply the
 * members, constructor, info tables, value access and element-added/removed handling. References
 * get getters that return Observables or MDFLists, plus setters and internalRefBy/internalUnrefBy
 * methods that keep both association ends in step. Attributes go through mdfInternalGetAttribute
 * and mdfInternalSetAttribute.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Collection;
import java.util.Set;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl;

public abstract class AbstractBodyVisitor extends BaseVisitor implements MofClassVisitor {
	@Override
	public String accept(MofClass mofClass) {
		StringBuilder b = new StringBuilder();
		b.append(createMembers(mofClass));
		b.append(createConstructor(mofClass));
		b.append(createGetType(mofClass));
		b.append(createAccessors(mofClass));
		b.append(createLogic(mofClass));
		b.append(createAttributeInfos(mofClass));
		b.append(createRelationInfos(mofClass));
		return b.toString();
	}

	private Object createGetType(MofClass mofClass) {
		CodeBuilder b = new CodeBuilder();
		String type = mofClass.getName();
		// The generated method returns the class name as a string literal; for example, class
		// Person gives return "Person";.
		b.append(getMethodVisitor().accept("public", "mdfGetType", "", ": string", "return \"" + type + "\";" + CR));
		return b.toString();
	}

	protected String createAccessors(MofClass mofClass) {
		StringBuilder b = new StringBuilder();
		Set<Feature> featuresToImplement = getFeaturesToImplement(mofClass);
		for (Object content : featuresToImplement) {
			if (content instanceof MOFReferenceImpl) {
				MOFReferenceImpl ref = (MOFReferenceImpl) content;
				// Every reference gets a getter. A setter is emitted only when the referenced end
				// is single-valued.
				b.append(getMethodVisitor()
						.accept("public", "get" + toUpperCase(ref.getName()), "", getAccessorType(ref), getBodyForGetter(ref)));
				if (JMIUtil.isSingle(ref.getReferencedEnd())) {
					// The parameter is "value" followed directly by getType's text, so that text
					// has to carry its own colon, as in the ": Observable<...>" form below.
					b.append(getMethodVisitor().accept("public", "set" + toUpperCase(ref.getName()), "value" + getType(ref), "",
							getBodyForSetter(ref)));
				}
			} else if (content instanceof MOFAttributeImpl) {
				MOFAttributeImpl att = (MOFAttributeImpl) content;
				// Attributes always get both a getter and a setter, whatever their multiplicity.
				b.append(getMethodVisitor().accept("public", "get" + toUpperCase(att.getName()), "", getType(att),
						getBodyForGetter(att)));
				b.append(getMethodVisitor().accept("public", "set" + toUpperCase(att.getName()), "value" + getType(att), "",
						getBodyForSetter(att)));
			}
		}

		return b.toString();
	}

	private String getAccessorType(MOFReferenceImpl ref) {

		// Multi-valued references keep getType's result. Single-valued ones are typed as an
		// Observable of the referenced class, which matches what the generated getter returns.
		if (JMIUtil.isMultiple(ref))
			return getType(ref);

		return ": Observable<" + ref.getType().getName() + ">";
	}

	public String createLogic(MofClass mofClass) {
		CodeBuilder b = new CodeBuilder();
		createElementAdded(mofClass, b);
		createElementRemoved(mofClass, b);
		createInternalRefBy(mofClass, b);
		createInternalUnrefBy(mofClass, b);
		createMdfGetSetValue(mofClass, b);
		return b.toString();
	}

	/**
	 * Emits a stringifyInternal override that copies each non-null attribute member into json
	 * under the attribute's name. It then calls the super implementation.
	 */
	private void createStringify(MofClass mofClass, CodeBuilder b) {
		CodeBuilder body = new CodeBuilder();
		body.body();
		for (Feature feature : getFeaturesToImplement(mofClass)) {
			if (feature instanceof MOFAttributeImpl) {
				body.append("if ({0} != null)", getMember(feature)).bl();
				body.append("json[\"{0}\"] = {1};", feature.getName(), getMember(feature)).cr();
				body.br();
			}
		}

		body.append("super.stringifyInternal(json);").cr();
		body.endBody();
		b.append(getMethodVisitor().accept("protected", "stringifyInternal", "json: {}", "", body.toString()));
	}

	abstract protected void createMdfGetSetValue(MofClass mofClass, CodeBuilder b);

	private void createInternalRefBy(MofClass mofClass, CodeBuilder b) {
		Collection<Feature> multiReferenceFeatures = getMultiReferenceFeatures(mofClass);
		for (Feature feature : getFeaturesToImplement(mofClass)) {
			if (!(feature instanceof MOFReferenceImpl))
				continue;
			MOFReferenceImpl reference = (MOFReferenceImpl) feature;
			String type = getSingleType((MOFReferenceImpl) feature);
			if (type.contains("MDFList")) {

			}
			String refName = reference.getName();
			String oppName = getOppositeReference(reference.getReferencedEnd()).getName();
			// Example: reference "owner" yields internalRefByOwner, and getSingleType supplies the
			// parameter's type text.
			String methodName = "internalRefBy" + toUpperCase(refName);
			String member = getMember(feature);
			CodeBuilder body = new CodeBuilder();
			body.body();
			// Features in the multi-reference collection hold a list, so the opposite is added to
			// it with no notification here. Otherwise the member is overwritten and a change from
			// null to opposite is reported.
			if (multiReferenceFeatures.contains(feature)) {
				body.append(member).append(".internalAdd(opposite);").cr();
			}
			else {
				body.append(member).append(" = opposite;").cr();
				body.append(createNotifyRelationChange(refName, oppName, " null, opposite")).cr();
			}

			body.endBody();
			b.append(getMethodVisitor().accept("public", methodName,
					"opposite" + type, "", body.toString()));
		}
	}

	private void createInternalUnrefBy(MofClass mofClass, CodeBuilder b) {
		Collection<Feature> multiReferenceFeatures = getMultiReferenceFeatures(mofClass);
		for (Feature feature : getFeaturesToImplement(mofClass)) {
			if (!(feature instanceof MOFReferenceImpl))
				continue;
			MOFReferenceImpl reference = (MOFReferenceImpl) feature;
			String type = getSingleType((MOFReferenceImpl) feature);
			String methodName = "internalUnrefBy" + toUpperCase(reference.getName());
			String member = getMember(feature);
			String refName = reference.getName();
			String oppName = getOppositeReference(reference.getReferencedEnd()).getName();
			CodeBuilder body = new CodeBuilder();
			body.body();
			if (multiReferenceFeatures.contains(feature)) {
				body.append(member).append(".internalRemove(opposite);").cr();
			}
			else {
				// The previous target is read before the member is cleared. A notification, from
				// that target to null, is emitted only when a target was stored.
				body.append("let oldTarget = ").append(member).append(";").cr();
				body.append("if (oldTarget != null)").bl();
				body.append(createNotifyRelationChange(refName, oppName, " oldTarget, null")).cr();
				body.br();
				body.append(member).append(" = null;").cr();
			}

			body.endBody();
			b.append(getMethodVisitor().accept("public", methodName, "opposite" + type, "",
					body.toString()));
		}
	}

	/**
	 * Example: "owner", "items" and " null, opposite" give
	 * this.notifyRelationChange("owner","items", null, opposite);. Callers therefore pass targets
	 * with a leading space and a comma between the two values.
	 */
	protected String createNotifyRelationChange(String refName, String oppName, String targets) {
		StringBuilder builder = new StringBuilder();
		builder.append("this.notifyRelationChange(")
				.append("\"" + refName + "\",")
				.append("\"" + oppName + "\",")
				.append(targets)
				.append(");");
		return builder.toString();
	}

	abstract protected void createElementAdded(MofClass mofClass, CodeBuilder b);

	abstract protected void createElementRemoved(MofClass mofClass, CodeBuilder b);

	protected String getAccessor(Feature feature) {
		return "this.get" + toUpperCase(feature.getName()) + "()";
	}

	protected String getMember(Feature feature) {
		return getMember(feature, true);
	}

	/**
	 * For attribute "name" this gives "this._name", or "_name" when withThis is false.
	 */
	protected String getMember(Feature feature, boolean withThis) {
		if (withThis)
			return "this._" + feature.getName();

		return "_" + feature.getName();
	}

	abstract protected String createMembers(MofClass mofClass);

	/**
	 * Filters the features with a predicate that is true for non-references and for references
	 * whose upper bound is 1. The ref/unref generators test the result to choose list handling.
	 */
	protected Collection<Feature> getMultiReferenceFeatures(MofClass mofClass) {
		Set<Feature> featuresToImplement = getFeaturesToImplement(mofClass);
		return FeatureFilterUtil.filter(new IFeatureFilter() {
			@Override
			public boolean filter(Feature feature) {
				return !(feature instanceof MOFReferenceImpl) ||
					(((MOFReferenceImpl) feature).getMultiplicity().getUpper() == 1);
			}
		}, featuresToImplement);
	}

	private Collection<Feature> getOppositeMultiReferenceFeatures(MofClass mofClass) {
		Set<Feature> featuresToImplement = getFeaturesToImplement(mofClass);
		return FeatureFilterUtil.filter(new IFeatureFilter() {
			@Override
			public boolean filter(Feature feature) {
				return !(feature instanceof MOFReferenceImpl) ||
					(getOppositeReference(((MOFReferenceImpl) feature).getReferencedEnd()).getMultiplicity().getUpper() == 1);
			}
		}, featuresToImplement);
	}

	abstract protected String createConstructor(MofClass mofClass);

	abstract protected AbstractMethodVisitor getMethodVisitor();

	abstract protected Set<Feature> getFeaturesToImplement(MofClass mofClass);

	abstract protected String createAttributeInfos(MofClass mofClass);

	abstract protected String createRelationInfos(MofClass mofClass);

	/**
	 * The body's shape depends on the multiplicities of both ends. When the referenced end is
	 * multiple, neither branch emits anything and the body is empty.
	 */
	private String getBodyForSetter(MOFReferenceImpl ref) {
		AssociationEnd ae = ref.getReferencedEnd();
		AssociationEnd oe = JMIUtil.oppositeEnd(ae);
		Reference oppRef = JMIUtil.referenceTo(oe);
		boolean multiple = JMIUtil.isMultiple(ae);
		boolean oppositeMultiple = JMIUtil.isMultiple(oe);
		String member = getMember(ref);
		String type = ref.getType().toString();
		CodeBuilder b = new CodeBuilder();
		b.body();

		String accessor = JMIUtil.accessor(oppRef);

		// Single-to-many case: the old target's opposite collection drops this, and a new
		// MDFObjectImpl value gets this added to its collection. Only a proxy value is stored
		// directly here and notified.
		if (!multiple && oppositeMultiple) {
			b.append("let old = {0};", member).cr();
			b.append("if ({0} instanceof MDFObjectImpl)", member).bl();
			b.append("({0} as any).{2}.remove(this);", member, type, accessor).cr();
			b.br();

			b.append("if (value instanceof MDFObjectImpl)").bl();
			b.append("value." + accessor + ".add(this);").cr();
			b.br(false).append("else if (value instanceof MDFObjectProxy)").bl();
			b.append("{0} = value;", member).cr();
			b.append(createNotifyRelationChange(ref.getName(), oppRef.getName(), " old, value")).cr();
			b.br();
		} else if (!multiple || !oppositeMultiple) {
			// One-to-one case: old is captured before anything changes. The old target is told to
			// unref and the new one to ref, then the member is set and the change from old to
			// value is reported.
			if (!multiple && !oppositeMultiple) {
				b.append("let old = {0};", member).cr();
				b.append("if ({0} instanceof MDFObjectImpl)", member).bl();
				b.append("({0} as any).internalUnrefBy{2}(this);", member, type, toUpperCase(oppRef.getName()))
						.cr();
				b.br();
				b.append("if (value instanceof MDFObjectImpl)").bl();
				b.append("(value as any).", type).append("internalRefBy")
						.append(toUpperCase(oppRef.getName())).append("(this);").cr();
				b.br();
				b.append("{0} = value;", member).cr();
				b.append(createNotifyRelationChange(ref.getName(), oppRef.getName(), " old, value")).cr();
			}
		}

		b.endBody();

		return b.toString();
	}

	private String getBodyForGetter(MOFReferenceImpl ref) {
		CodeBuilder codeBuilder = new CodeBuilder();
		codeBuilder.body();
		String member = getMember(ref);
		if (JMIUtil.isMultiple(ref)) {
			// The list is created on the first get, bound to this object and the reference name,
			// and reused after that.
			codeBuilder.append("if (").append(member).append(" == null)").bl();
			codeBuilder.append("{0} = new MDFList<{1}>(this, \"{2}\");", member, ref.getType(), ref.getName()).cr();
			codeBuilder.br();
			codeBuilder.append("return ").append(member).append(";").cr();
		} else {
			String typeName = ref.getType().getName();
			// A stored MDFObjectImpl is returned as its observable. A proxy is resolved through
			// the outermost package, and the member is replaced with the result, so later gets
			// skip resolution. Anything else, such as null, is returned as stored.
			codeBuilder.append("if ({0} instanceof MDFObjectImpl)", member).bl();
			codeBuilder.append("return {0}.asObservable() as Observable<{1}>;", member, typeName).cr();
			codeBuilder.br(false).append(" else if ({0} instanceof MDFObjectProxy)", member).bl();
			codeBuilder.append("let observable = this.getOutermostPackage().resolveProxy({0});", member).cr();
			codeBuilder.append("{0} = observable;", member).cr();
			codeBuilder.append("return observable as Observable<{0}>;", typeName).cr();
			codeBuilder.br();
			codeBuilder.append("return {0};", member).cr();
		}
		codeBuilder.endBody();
		return codeBuilder.toString();
	}

	private String getBodyForSetter(MOFAttributeImpl att) {
		CodeBuilder b = new CodeBuilder();
		b.body();
		// Both accessors use the generic attribute store keyed by the attribute's name.
		b.append("this.mdfInternalSetAttribute(\"{0}\", value);", att.getName()).cr();
		b.endBody();
		return b.toString();
	}

	private String getBodyForGetter(MOFAttributeImpl att) {
		CodeBuilder b = new CodeBuilder();

		b.body();
		b.append("return this.mdfInternalGetAttribute(\"{0}\");", att.getName()).cr();
		b.endBody();
		return b.toString();
	}

	/**
	 * Returns the first end of the containing association that is not ae itself, compared by
	 * identity, or null if the association holds no other end.
	 */
	protected AssociationEnd getOppositeReference(AssociationEnd ae) {
		Association asc = (Association) ae.getContainer();
		for (Object o : asc.getContents()) {
			if (o instanceof AssociationEnd && o != ae)
				return (AssociationEnd) o;
		}
		return null;
	}
}
