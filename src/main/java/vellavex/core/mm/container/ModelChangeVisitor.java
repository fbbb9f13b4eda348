/*
 * Subclasses inherit do-nothing handlers for registration, deregistration and each change kind,
 * including branch, context-mapping, object-flag and container changes. They override only the
 * callbacks they need.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * provides an empty implementation of IModelChangeVisitor that supports derived
 * implementations.
 */
public class ModelChangeVisitor<T_Trigger> implements IModelChangeVisitor<T_Trigger> {
	
	public void registered(MDFOutermostPackage outermostPackage) {
	}
	public void deregistered(MDFOutermostPackage outermostPackage) {
	}
	
	public void handleCreate(T_Trigger triggeringContainer, MDFCreateChange<T_Trigger> mdfCreateChange) {
	}
	public void handleDelete(T_Trigger triggeringContainer, MDFDeleteChange<T_Trigger> mdfDeleteChange) {
	}
	public void handleAttributeChange(T_Trigger triggeringContainer, MDFAttributeChange<T_Trigger> mdfAttributeChange) {
	}
	public void handleRelationChange(T_Trigger triggeringContainer, MDFRelationChange<T_Trigger> mdfRelationChange) {
	}
	public void handleBranch(T_Trigger triggeringContainer, MDFBranchChange<T_Trigger> mdfBranchChange) {
	}
	public void handeContextMapping(T_Trigger triggeringContainer, MDFContextMappingChange<T_Trigger> mdfContextMappingChange) {
	}
	public void handleObjectFlagChange(T_Trigger triggeringContainer, MDFObjectFlagChange<T_Trigger> mdfObjectFlagChange) {
	}
	public void handleContainerChange(T_Trigger triggeringContainer, MDFContainerChange<T_Trigger> mdfContainerChange) {
	}

	/**
	 * Default of false. The visitor inside ModelChangeVisitorWithEventPartitionizer overrides it
	 * to return true.
	 */
	public boolean notifyForIntermediateEvents() {
		return false;
	}
}
