/*
 * Generates the TypeScript body of an implementation class from a MofClass: private reference
 * fields, a constructor passing the outermost package to super, attribute and relation descriptor
 * methods, elementAdded/elementRemoved hooks, and generic mdfGetValue/mdfSetValue switches. Text
 * is built with CodeBuilder, and each method body is handed to a ClassMethodVisitor, which adds
 * header and braces. Every method iterates one feature set that is computed once and then cached,
 * so an instance must serve a single MofClass; a later call with another class would reuse the
 * first class's features.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Collection;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;
import javax.jmi.model.TypedElement;

import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl;

public class ClassBodyVisitor extends AbstractBodyVisitor {

	/** The {@link ClassDefinitionVisitor} which created this instance */
	private ClassDefinitionVisitor _classDefinition;
	
	/** Cached features to implement, computed on first use */
	private Set<Feature> _featuresToImplement;

	/**
	 * Construct a new {@link ClassBodyVisitor}
	 * 
	 * @param definitionVisitor
	 *            The {@link ClassDefinitionVisitor} which created this instance
	 */
	public ClassBodyVisitor(ClassDefinitionVisitor definitionVisitor) {
		_classDefinition = definitionVisitor;
	}

	/**
	 * Creates the private member declarations for the non-attribute features
	 * 
	 * @param mofClass the {@link MofClass} being generated
	 */
	@Override
	public String createMembers(MofClass mofClass) {
		CodeBuilder code = new CodeBuilder();
		// A type is computed for every feature, but attributes are skipped below, so only
		// references become fields: multi-valued ones keep ": MDFList<...>" and single-valued ones
		// are forced to ": any".
		for (Feature feature : getFeaturesToImplement(mofClass)) {
			String type = getType(feature);
			if ((feature instanceof MOFReferenceImpl)
					&& !JMIUtil.isMultiple((TypedElement) feature)) {
				type = ": any";
			}
			if (feature instanceof MOFAttributeImpl) {
				continue;
			}
			// MessageFormat fills the placeholders, joining member name and type directly, so a
			// single-valued reference yields a line ending in ": any;".
			code.append("private {0}{1};", getMember(feature, false), type).cr();
		}
		// The extra line separator leaves a blank line after the member block.
		code.append(CR);
		return code.toString();
	}

	/**
	 * Create the constructor for the specified {@link MofClass}
	 * 
	 * @param mofClass
	 *            the {@link MofClass} to generate a constructor for
	 * @return the constructor code
	 */
	@Override
	public String createConstructor(MofClass mofClass) {
		CodeBuilder code = new CodeBuilder();
		code.append("constructor(outermost: OutermostPackage)").bl();
		code.append("super(outermost);").cr();
		// br closes the constructor brace and the following cr adds a blank line before the next
		// member.
		code.br().cr();
		return code.toString();
	}

	@Override
	protected AbstractMethodVisitor getMethodVisitor() {
		return new ClassMethodVisitor();
	}

	@Override
	protected Set<Feature> getFeaturesToImplement(MofClass mofClass) {
		// Filled lazily on the first call; the arguments false and true match those used by
		// ClassDefinitionVisitor and ClassImportVisitor, so all three work on the same features.
		if (_featuresToImplement == null) {
			_featuresToImplement = TsGeneratorUtil.getFeaturesToImplement(mofClass, false, true);
		}
		return _featuresToImplement;
	}

	@Override
	protected String createAttributeInfos(MofClass mofClass) {
		CodeBuilder code = new CodeBuilder();
		code.body();
		code.append("let result: MDFAttributeInfo[] = [];").cr();
		for (Feature feature : getFeaturesToImplement(mofClass)) {
			if (feature instanceof MOFAttributeImpl) {
				MOFAttributeImpl attribute = (MOFAttributeImpl) feature;
				attribute.getType();
				String initialValue = attribute.getInitialValue();
				// A present initial value is quoted, so abc becomes "abc"; a missing one stays
				// null, which MessageFormat prints as the literal null, giving
				// MDFAttributeInfo("name", null).
				if (initialValue != null) {
					initialValue = "\"" + initialValue + "\"";
				}
				code.append("result.push(new MDFAttributeInfo(\"{0}\", {1}));", 
						feature.getName(), initialValue).cr();
			}
		}
		// This class's descriptors come first, and the superclass's are concatenated after them,
		// so inherited attributes are included too.
		code.append("return result.concat(super.mdfGetAttributeInfos());").cr();
		code.endBody();
		return getMethodVisitor().accept(BaseVisitor.PUBLIC, "mdfGetAttributeInfos", 
				BaseVisitor.EMPTY, ": MDFAttributeInfo[]", code.toString());
	}

	@Override
	protected String createRelationInfos(MofClass mofClass) {
		CodeBuilder code = new CodeBuilder();
		code.body();
		code.append("let result: MDFRelationInfo[] = [];").cr();
		for (Feature feature : getFeaturesToImplement(mofClass)) {
			if (feature instanceof MOFReferenceImpl) {
				MOFReferenceImpl reference = (MOFReferenceImpl) feature;
				AssociationEnd referencedEnd = reference.getReferencedEnd();
				AssociationEnd oppositeEnd = JMIUtil.oppositeEnd(referencedEnd);
				String oppositeName = oppositeEnd.getName();
				// Containment is read from the opposite end's aggregation, while oppositeContainer
				// comes from the referenced end. The booleans print as true or false in the
				// positional order name, opposite name, containment, oppositeContainer, many,
				// oppositeMany, ordered, oppositeOrdered, which must match the MDFRelationInfo
				// constructor.
				boolean containment = oppositeEnd.getAggregation() == AggregationKindEnum.COMPOSITE;
				boolean many = JMIUtil.isMultiple((TypedElement) reference);
				boolean ordered = JMIUtil.isOrdered((TypedElement) reference);
				boolean oppositeContainer = referencedEnd.getAggregation() == AggregationKindEnum.COMPOSITE;
				boolean oppositeMany = JMIUtil.isMultiple(oppositeEnd);
				boolean oppositeOrdered = JMIUtil.isOrdered(oppositeEnd);
				code.append("result.push(new MDFRelationInfo(\"{0}\", \"{1}\", {2}, {3}, {4}, {5}, {6}, {7}));",
						reference.getName(), oppositeName, 
						containment, oppositeContainer, many, oppositeMany, ordered, oppositeOrdered)
						.cr();
			}
		}
		code.append("return result.concat(super.mdfGetRelationInfos());").cr();
		code.endBody();
		return getMethodVisitor().accept(BaseVisitor.PUBLIC, "mdfGetRelationInfos", 
				BaseVisitor.EMPTY, ": MDFRelationInfo[]", code.toString());
	}

	@Override
	protected void createElementAdded(MofClass mofClass, CodeBuilder code) {
		// Only multi-valued references get a case. For example, a reference "items" whose opposite
		// is "owner" yields case "items", which calls internalRefByOwner(this) on the added
		// element when it is an MDFObjectImpl, then notifies and breaks.
		Collection<Feature> features = getMultiReferenceFeatures(mofClass);
		CodeBuilder body = new CodeBuilder();
		body.body();
		
		body.append("switch(relationName) ").bl();
		for (Feature feature : features) {
			MOFReferenceImpl reference = (MOFReferenceImpl) feature;
			body.append("case \"").append(reference.getName()).append("\": ").bl();
			String oppName = getOppositeReference(reference.getReferencedEnd()).getName();
			body.append("if (element instanceof MDFObjectImpl)").bl();
			body.append("(element as any").append(").internalRefBy").append(toUpperCase(oppName)).append("(this);").cr();
			body.br();			
			body.append(createNotifyRelationChange(reference.getName(), oppName, " null, element")).cr();
			body.append("break;").cr();
			body.br();			
		}
		// Relation names not handled here fall through to the superclass's elementAdded.
		body.append("default: super.elementAdded(relationName, element)").cr();
		body.br();
		body.endBody();
		
		code.append(getMethodVisitor().accept(PUBLIC, "elementAdded", 
				"relationName: string, element: MDFElement", "", body.toString()));
	}

	@Override
	protected void createElementRemoved(MofClass mofClass, CodeBuilder code) {
		Collection<Feature> features = getMultiReferenceFeatures(mofClass);
		CodeBuilder body = new CodeBuilder();
		body.body();
		
		body.append("switch(relationName) ").bl();
		for (Feature feature : features) {
			MOFReferenceImpl reference = (MOFReferenceImpl) feature;
			body.append("case \"").append(reference.getName()).append("\": ").bl();
			String oppName = getOppositeReference(reference.getReferencedEnd()).getName();
			body.append("if (element instanceof MDFObjectImpl)").bl();
			body.append("(element as any").append(").internalUnrefBy").append(toUpperCase(oppName)).append("(this);").cr();
			body.br();			
			// Mirrors elementAdded but calls internalUnrefBy instead, and the notification
			// arguments are swapped so that the element comes first and null second.
			body.append(createNotifyRelationChange(reference.getName(), oppName, " element, null")).cr();
			body.append("break;").cr();
			body.br();			
		}
		body.append("default: super.elementRemoved(relationName, element)").cr();
		body.br();
		body.endBody();
		
		code.append(getMethodVisitor().accept(PUBLIC, "elementRemoved", 
				"relationName: string, element: MDFElement", "", body.toString()));
	}

	@Override
	protected void createMdfGetSetValue(MofClass mofClass, CodeBuilder code) {
		CodeBuilder body = new CodeBuilder();
		body.body();
		body.append("switch(feature)").bl();
		for (Feature feature : getFeaturesToImplement(mofClass)) {
			body.append("case \"{0}\":", feature.getName()).cr();
			// Every feature, attribute or reference, gets a getter case returning its accessor
			// expression; unknown names reach the super.mdfGetValue call after the switch.
			body.body().append("return {0};", getAccessor(feature)).cr().endBody();
		}
		body.br();
		body.append("return super.mdfGetValue(feature);").cr();
		body.endBody();
		code.append(getMethodVisitor().accept(PUBLIC, 
				"mdfGetValue", 
				"feature: string", 
				": any", 
				body.toString()));
		
		body = new CodeBuilder();
		body.body();
		body.append("switch(feature)").bl();
		for (Feature feature : getFeaturesToImplement(mofClass)) {
			// References whose referenced end is not single-valued get no setter case, so they
			// reach super.mdfSetValue. Every other feature delegates to its generated setter; for
			// example, feature "owner" calls this.setOwner(value).
			if ((feature instanceof MOFReferenceImpl) && !JMIUtil.isSingle(((MOFReferenceImpl) feature).getReferencedEnd())) {
				continue;
			}
			body.append("case \"{0}\":", feature.getName()).cr();
			body.body().append("this.set{0}(value);", toUpperCase(feature.getName())).cr();
			body.append("return;").cr().endBody();
		}
		body.append("default:");
		body.br();
		body.append("super.mdfSetValue(feature, value);").cr();
		body.endBody();
		code.append(getMethodVisitor().accept(PUBLIC, 
				"mdfSetValue", 
				"feature: string, value: any", 
				"", body.toString()));
	}
	
}
