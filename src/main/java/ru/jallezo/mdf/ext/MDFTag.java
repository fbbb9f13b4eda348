package ru.jallezo.mdf.ext;

/**
 *
 * Enumeration of the MDF-Tags
 *
 */
public enum MDFTag {
	// @formatter:off

	IS_NAME_ATTRIBUTE("IsNameAttribute"),
	IS_PRIO_B("isPrioB"),
	COMPLEX_TYPE("ComplexType"),
	TYPE_OF("isTypeOf"),
	REQUIRES_CHECKIN("requiresCheckIn"),
	GENERIC_VERSION_OBJECT("isGenericVersionObject"),
	FORCE_CONTAINED_TO_NON_VERSION_OBJECT("forceContainedToNonVersionObject"),

	COPYABLE("copyable"),
	MOVEABLE("moveable"),
	DELETEABLE("deleteable"),
	REUSEABLE("reuseable"),
	HOOKABLE("hookable"),
	CONSTRAINT("constraint"),
	PROPAGATE("propagate"),
	UNIT("unit"),
	IMPLICIT("implicit"),
	UNIT_RELATION("unitRelation"),
	CHILDREN_ALWAYS_MOVEABLE("ChildrenAlwaysMoveable"),
	FORCE_COPY_CONTEXT("forceCopyContext"),
	LINKED_WITH("LinkedWith"),

	AUTO_VALUE_ID("AutoValue.ID"),
	AUTO_VALUE_CREATION("AutoValue.Creation"),
	AUTO_VALUE_LAST_MODIFICATION("AutoValue.LastModification"),
	INTERNAL("internal"),
	MARKER_ATTRIBUTE("markerAttribute"),
	IGNORE_ON_MARKER_ATTRIBUTE_GENERATION("IgnoreOnMarkerAttributeGeneration"),

	ALWAYS_OUT_OF_SCOPE_NAVIGABLE("alwaysNavigableOutOfScope"),
	IS_READ_ONLY("isReadOnly"),
	DISTRIBUTED_VOLATILE("distributedVolatile"),
	PROHIBIT_FILES("prohibitFiles"),
	PROPAGATE_CHANGE_TO_PARENT("PropagateMarkerToParent"),
	STOP_PROPAGATE_MARKER_TO_PARENT("StopPropagateMarkerToParent"),
	IGNORE_ON_CLIENT_COMMIT("IgnoreOnClientCommit"),
	DEPRECATED_MODEL_ELEMENT("deprecatedModelElement"),
	LAZY_FEATURE("lazyFeature"),
	MODEL_ROOT("modelRoot"),
	SET_ATTRIBUTE_RETURN_VALUE("setAttributeReturnValue"),
	DYNAMIC_LOAD_STRATEGY("dynamicLoadStrategy"),
	SYNC_CONTEXT_ONLY("syncContextOnly"),
	REQUIRES_SHARED_LOCK("requiresSharedLock"),
	USE_RIGHT_OF_OPPOSITE_ROLE("useRightOfOppositeRole"),
	CONTEXT_FREEZING_POINT("contextFreezingPoint"),
	STRUCTURED_SYNC("structuredSync"),
	FEATURE_CHANGE_CALLBACK("featureChangeCallback"),
	IGNORE_LOCK_STATE_FOR_REMOVE("ignoreLockStateForRemove"),
	REUSAGE_RELATION("reusageRelation"),
	CONTEXT_SENSITIVE("contextSensitive"),
	COMMIT_WITHOUT_LOCK("CommitWithoutLock"),
	IS_ORDER_RELEVANT("isOrderRelevant"),
	FORCE_ATTRIBUTE_COPY_CONTEXT("forceAttributeCopyContext"),
	DENY_ATTRIBUTE_COPY_CONTEXT("denyAttributeCopyContext"),
	DENY_RELATION_COPY_CONTEXT("denyRelationCopyContext"),

    // ReuseUnit tags
    RU_CORE_AGGREGATION("CoreAggregation"),
	RU_BOUNDARY_AGGREGATION("BoundaryAggregation"),
	RU_CORE_INTEGRATION("CoreIntegration"),
	RU_BOUNDARY_INTEGRATION("BoundaryIntegration"),

	RU_CONTAINED_REUSE_UNITS("ContainedReuseUnits"),
	RU_CORE_TO_INTEGRATE("CoreToIntegrate"),
	RU_BOUNDARY_TO_INTEGRATE("BoundaryToIntegrate"),
	RU_AGGREGATION_CONTAINER("AggregationContainer"),

	RU_TRACE_TO_ORIGIN_REUSE_UNIT("TraceToOriginReuseUnit"),
	RU_ORIGIN_REUSE_UNIT("OriginReuseUnit"),

	RU_CORE_INTEGRATION_OWNER("CoreIntegrationOwner"),
	RU_BOUNDARY_INTEGRATION_OWNER("BoundaryIntegrationOwner"),

    RU_TO_CONNECT("ToConnect"),
    RU_TO_INTEGRATE("ToIntegrate"),

	// The reuse unit class tags above under the names the implementation class writer reads:
	// MDFObjectUtil.getMDFTags yields both constants of a tag name (valueOfTagId the RU_ one).
	REUSE_UNIT("AggregationContainer"),
	REUSE_UNIT_CORE_INTEGRATION("CoreIntegration"),
	REUSE_UNIT_CORE_INTEGRATION_OWNER("CoreIntegrationOwner"),
	REUSE_UNIT_BOUNDARY_INTEGRATION("BoundaryIntegration"),
	REUSE_UNIT_BOUNDARY_INTEGRATION_OWNER("BoundaryIntegrationOwner");

	// @formatter:on

	/**
	 * Name of the tag
	 */
	private String _tagName;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param tagName
	 *            the tag name
	 */
	MDFTag(String tagName) {
		// Each constant keeps its own tag name, which often differs from the constant name
		// (PROPAGATE_CHANGE_TO_PARENT has "PropagateMarkerToParent").
		_tagName = tagName;
	}

	/**
	 * Returns the name of the tag
	 *
	 * @return the tag name
	 */
	public String getTagName() {
		return _tagName;
	}

	/**
	 * Returns the <code>MDFTag</code> value associated with a tag name.
	 *
	 * @param tagId
	 *            the tag identifier
	 * @return the <code>MDFTag</code> value
	 */
	public static MDFTag valueOfTagId(String tagId) {
		// Looks up by tag name first, then by constant name, so "isTypeOf" and "TYPE_OF" both give
		// TYPE_OF. Tag names are case-sensitive, and the first match in declaration order wins, so
		// keep them unique. If a tag name equals another constant's name, the tag name shadows
		// that constant.
		MDFTag[] values = values();

		for (MDFTag mdfTag : values) {
			if (mdfTag.getTagName().equals(tagId)) {
				return mdfTag;
			}
		}

		// if it's not a tag name, try to resolve it by its constant name
		return valueOf(tagId);
	}

}
