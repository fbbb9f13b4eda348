package ru.jallezo.mdf.generator.impl;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.util.UUIDFactory;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;

import org.eclipse.core.runtime.Assert;

import ru.jallezo.mdf.ext.CloneResult;
import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

public class GenMMImplObject extends GenMMInterfaceWriter
{
	protected MofClass thisCls;
	protected Set<Attribute> instanceAttributes = new TreeSet<Attribute>(new ModelElementComparator());
	private boolean      _generateSimpleHook;
	private boolean      _generateHook;
	private boolean      _file;

	private void genCloneMethod()
	{
		String qname = _jmi.getFullQualifiedInterfaceName(thisCls);
		line("public "+ICloneResult.class.getCanonicalName()+"<? extends "+qname+"> mdfClone("+ICloneEnvironment.class.getCanonicalName()+" environment)");
		sblock();
		line(qname + " clone = (" + qname + ") super.mdfCloneInternal(environment);");
		line("return new "+CloneResult.class.getCanonicalName()+"<"+qname+">(clone);");
		eblock();
		
		line("public "+qname+" internalClone("+CloneEnvironment.class.getCanonicalName()+" cloneEnvironment)");
		sblock();
		line("boolean forceCheckout = false;");
		// An abstract class gets an internalClone that always throws.
		if(thisCls.isAbstract()){
			line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"no cloning supported in abstract class\");");
		}else{
			// The three nested conditions make reuse inside the same destination package throw
			// only when the object is not reusable and the repository does not ignore disabled
			// reuse by branching; otherwise the clone goes ahead.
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
			if(_generateHook){
				nameOfClass = _jmi.getPackageOfBehaviorHookClass(thisCls, _generateSimpleHook)+"."+_jmi.getNameOfBehaviorHookClass(thisCls, _generateSimpleHook);
			}else{
				nameOfClass = _jmi.nameOfClass(name(thisCls), "");
			}
			line(nameOfClass+" result;");
			// Under reuse the clone keeps the original's version ID as its UUID; otherwise it gets
			// a fresh one.
			line("String uuid = cloneEnvironment.isReuse(this) ? this.mdfGetVersionID() : "+UUIDFactory.class.getCanonicalName()+".createUUID();");
			
			if(!_jmi.isGenerateContainerSupport()){
				line("result = new "+nameOfClass+"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage);");
				if(_generateHook){
					line("result.businesshookMDFSetAdditionalData((("+nameOfClass+") this).businesshookMDFGetAdditionalData());");
				}
			}else{		
				sif("cloneEnvironment._containerToLinkWith != null");
					line("result = new "+nameOfClass+"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage, cloneEnvironment._containerToLinkWith);");
					// The link container is cleared after first use, so only this clone attaches
					// to it and later clones in the same environment take the else branch.
					line("cloneEnvironment._containerToLinkWith = null;");
				pelse();
					line(MContainerType.class.getCanonicalName()+"<?> containerType = null;");
					// A container is created only when this object is the root of its own
					// container.
					line("boolean createContainer = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetRoot() == this;");
					sif("createContainer");
						sif("cloneEnvironment.isReuse(this)");
							line("containerType = this.mdfGetMDFContainer() != null ? this.mdfGetMDFContainer().mdfGetContainerType() : null;");
						pelse();
							// Without reuse the container type is cloned; with reuse the same type
							// object is kept.
							line("containerType = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetContainerType() != null ? this.mdfGetMDFContainer().mdfGetContainerType().clone(): null;");
							line();
						eif();
					eif();
					// For a foreign destination, an existing reusable container with the same UUID
					// is used; only a new one gets revision and branch copied, and only under
					// reuse.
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
					line("containerType = internalHandleRevisionBranchWhileCloning(containerType,cloneEnvironment,uuid);");
					sif("containerType != null");
						// The clone's UUID is taken from the container type, so both carry the
						// same UUID.
						line("uuid = containerType.getUUID();");
					eif();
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
					// Synchronization is switched off for the clone's container.
					line("(("+MContainerImpl.class.getCanonicalName()+"<?>) result.mdfGetMDFContainer()).deactivateSynchronization();");
				eif();
			}
			sif("this.getXMIID() != null");
				sif("cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveXMIIDs");
					line("result.setXMIID(this.getXMIID());");
				pelse();
					line("result.mdfGenXmiId();");
				eif();
			eif();
			line("result.mdfInternalSetUUID(uuid);");
			if(_jmi.isGenerateContainerSupport()){
				sif("result.mdfGetMDFContainer() != null");
				line("cloneEnvironment._mdfContainers.add(result.mdfGetMDFContainer());");
				eif();
			}
			// Both maps are filled before cloneAttributes and cloneSameContainer are emitted, so
			// that generated code runs with the clone already mapped.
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

	private void genMDFIsReusable()
	{
		if(_jmi.isGenerateContainerSupport()){
			Tag te = _generator.getTag(this.thisCls, MDFTag.REUSEABLE);
			if(te != null){
				line("@Override");
				line("public boolean mdfIsReuseable()");
				sblock();
				List<?> tvalues = te.getValues();
				// The tag must carry exactly one value; Boolean.valueOf yields false for anything
				// other than "true", ignoring case.
				Assert.isTrue(tvalues.size() == 1);
				Boolean value = Boolean.valueOf((String)tvalues.get(0));
				line("return "+Boolean.toString(value.booleanValue())+";");
				eblock();
			}
		}
	}
	private void genCloneAttributes(){
		line("protected void cloneAttributes("+_jmi.nameOfClass(name(thisCls), "")+" destination,"+CloneEnvironment.class.getCanonicalName()+" cloneEnvironment)");
		sblock();
			line("try ("+MDFOutermostPackageImpl.MDFAutoCloseable.class.getCanonicalName()+" noChangeDoc = (("+MDFOutermostPackageImpl.class.getCanonicalName()+")destination.mdfGetOutermostPackage()).execWithChangeDocumentationDisabled())");
			sblock();
				// TreeSets with ModelElementComparator give each group a fixed order in the
				// generated code.
				Set<Attribute> configurationAttributes = new TreeSet<Attribute>(new ModelElementComparator());
				Set<Attribute> denyCopyContextAttributes = new TreeSet<Attribute>(new ModelElementComparator());
				Set<Attribute> forceCopyContextAttributes = new TreeSet<Attribute>(new ModelElementComparator());
				for(Attribute attr : instanceAttributes){
					// Volatile attributes are never copied.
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
						boolean autovalue = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
						// Each condition opened here is closed after the mutator in reverse order,
						// so the emitted if blocks nest correctly.
						if(autovalue){
							sif("cloneEnvironment._preserveAutoValues");
						}
						if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)){
							// For non-configuration attributes an ID auto value is copied under
							// reuse or when auto values are preserved.
							sif("cloneEnvironment.isReuse(this) || cloneEnvironment._preserveAutoValues");
						}
						line("// "+attr.getName());
						sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
							line("destination."+JMIUtil.mutator(attr, JMIUtil.accessor(attr))+";");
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
				if(!configurationAttributes.isEmpty()){
					sif("cloneEnvironment._copyContextAttributes");
						for(Attribute attr : configurationAttributes){
							boolean autovalue = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
							if(autovalue){
								sif("cloneEnvironment._preserveAutoValues");
							}
							if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)){
								// For configuration attributes the ID auto value is copied only
								// when not reusing, the opposite of the rule above.
								sif("!cloneEnvironment.isReuse(this)");
							}
							line("// "+attr.getName());
							sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
								line("destination."+JMIUtil.mutator(attr, JMIUtil.accessor(attr))+";");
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
				for(Attribute attr : forceCopyContextAttributes){
					// Force-tagged attributes are copied even when context attributes are not, if
					// the force tag is considered.
					sif("cloneEnvironment._copyContextAttributes || cloneEnvironment._considerForceAttributeCopyContext");
						line("// "+attr.getName()+" Tags: "+MDFTag.FORCE_ATTRIBUTE_COPY_CONTEXT.getTagName());
						sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
							line("destination."+JMIUtil.mutator(attr, JMIUtil.accessor(attr))+";");
						eif();
					eif();
				}
				for(Attribute attr : denyCopyContextAttributes){
					// Deny-tagged attributes are copied only when context attributes are copied
					// and the deny tag is not considered.
					sif("!cloneEnvironment._considerDenyAttributeCopyContext && cloneEnvironment._copyContextAttributes");
						line("// "+attr.getName()+" Tags: "+MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT.getTagName());
						sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
							line("destination."+JMIUtil.mutator(attr, JMIUtil.accessor(attr))+";");
						eif();
					eif();
				}
				// Superclass attributes are copied after this class's attributes, still inside the
				// try block.
				line("super.cloneAttributes(destination,cloneEnvironment);"); 
				eblock();
			// Modification documentation is emitted after the try block.
			generateModificationDocumentation(thisCls, "destination.");
		eblock();
	}
}
