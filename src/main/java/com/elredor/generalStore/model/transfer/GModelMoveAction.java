package com.elredor.generalStore.model.transfer;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;

/**
 * Decides which elements a move transfer may move, from the tags of the metamodel.
 */
public final class GModelMoveAction {

	private GModelMoveAction() {
	}

	/**
	 * An element is moveable unless its class or a supertype has the tag "moveable" with the value
	 * false. The children of an element whose class (or a supertype) has the tag
	 * "ChildrenAlwaysMoveable" with the value true are always moveable.
	 */
	public static boolean isMoveable(MDFObject element) {
		MDFObject parent = element.refImmediateComposite();
		if (parent != null && hasTag(MDFObjectUtil.getTypeClass(parent), MDFTag.CHILDREN_ALWAYS_MOVEABLE, Boolean.TRUE)) {
			return true;
		}
		return !hasTag(MDFObjectUtil.getTypeClass(element), MDFTag.MOVEABLE, Boolean.FALSE);
	}

	private static boolean hasTag(MofClass mofClass, MDFTag tag, Boolean value) {
		for (MofClass type : MDFObjectUtil.getAllTypes(mofClass)) {
			if (MDFObjectUtil.hasTag(type.getTag(), tag, value)) {
				return true;
			}
		}
		return false;
	}
}
