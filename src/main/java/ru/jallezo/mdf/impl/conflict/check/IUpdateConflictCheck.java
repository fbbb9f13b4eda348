/*
 * Contract for one conflict rule: inspect a difference, record conflicts into the given result.
 */
package ru.jallezo.mdf.impl.conflict.check;

import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;

public interface IUpdateConflictCheck {


	void executeConflictCheck(UpdateDifference difference,
			UpdateConflictResult conflictResult);
}
