package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IRemovedRelation;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * A relation to the target was removed from the index.
 */
class RemovedRelation extends AbstractRelationChange implements IRemovedRelation {

	RemovedRelation(final int index, final MDFObjectWrapper target) {
		super(index, target);
	}
}
