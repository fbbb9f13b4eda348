package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IAddedRelation;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * A relation to the target was added at the index.
 */
class AddedRelation extends AbstractRelationChange implements IAddedRelation {

	AddedRelation(final int index, final MDFObjectWrapper target) {
		super(index, target);
	}
}
