package ru.jallezo.mdf.ext.undo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Undo/redo history of one repository. The application registers it with
 * {@link MDFOutermostPackage#addUndoManager(MDFUndoManager)} and brackets each user-level change
 * with {@link #beginOperation()} and {@link #endOperation()}. While such an operation is open the
 * repository hands every change it makes to {@link #enlistUndo(MDFUndoableAction)}; the actions of
 * the outermost operation form one undo step. {@link #undo()} takes the newest step back, undoing
 * its actions in reverse order, and {@link #redo()} applies the newest undone step again in
 * recording order. A new step clears the redo history.
 * <p>
 * Operations nest: only the outermost begin and end open and close a step. Each begin and end also
 * opens and finishes an operation of the repository, and undo and redo run inside one, so the
 * feature events of a step, of its undo and of its redo are flushed at its end; the events of
 * undo and redo are flagged as caused by undo or redo, since the repository asks
 * {@link #isUndoing()} and {@link #isRedoing()}.
 * <p>
 * Missing states recorded while check-in states and locks are ignored are enlisted separately
 * ({@link #enlistMissingStateUndo(MDFUndoableAction)}): undoing the model changes of a step records
 * such states again, so they are undone after, and redone after, the model changes of the step.
 */
public class MDFUndoManager {

	/**
	 * The actions of one undo step, in recording order.
	 */
	private static final class Operation {
		private final List<MDFUndoableAction> _actions = new ArrayList<MDFUndoableAction>();
		private final List<MDFUndoableAction> _missingStateActions = new ArrayList<MDFUndoableAction>();

		boolean isEmpty() {
			return _actions.isEmpty() && _missingStateActions.isEmpty();
		}
	}

	private final MDFOutermostPackageImpl _repository;

	private final Deque<Operation> _undoStack = new ArrayDeque<Operation>();

	private final Deque<Operation> _redoStack = new ArrayDeque<Operation>();

	/**
	 * The step being recorded; null while no operation is open.
	 */
	private Operation _currentOperation;

	private int _operationDepth;

	private boolean _undoing;

	private boolean _redoing;

	/**
	 * @param repository the repository whose changes this manager records; it must be an
	 *            MDFOutermostPackageImpl
	 */
	public MDFUndoManager(MDFOutermostPackage repository) {
		_repository = (MDFOutermostPackageImpl) repository;
	}

	/**
	 * Opens an operation. The outermost one starts a new undo step.
	 *
	 * @throws IllegalStateException while undoing or redoing
	 */
	public void beginOperation() {
		if (_undoing || _redoing) {
			throw new IllegalStateException("no operation can be started while undoing or redoing");
		}
		if (_operationDepth == 0) {
			_currentOperation = new Operation();
		}
		_operationDepth++;
		_repository.operationStarted();
	}

	/**
	 * Closes the innermost open operation. Closing the outermost one finishes the repository's
	 * operation (checks, listeners and events) and then stores the recorded step, unless it is
	 * empty; a stored step clears the redo history. Changes made by listeners at the end of the
	 * operation belong to the step.
	 *
	 * @throws IllegalStateException if no operation is open
	 */
	public void endOperation() {
		if (_operationDepth == 0) {
			throw new IllegalStateException("no open operation");
		}
		try {
			_repository.operationFinished();
		} finally {
			_operationDepth--;
			if (_operationDepth == 0) {
				Operation operation = _currentOperation;
				_currentOperation = null;
				if (!operation.isEmpty()) {
					_undoStack.push(operation);
					_redoStack.clear();
				}
			}
		}
	}

	/**
	 * Ends all open operations after a failure: the changes recorded so far are undone in reverse
	 * order, nothing is stored in the history, and the repository's operation count, which a
	 * failed change may have left unbalanced, is reset. The events of the rolled back changes are
	 * flushed as events caused by undo. Does nothing if no operation is open.
	 */
	public void abortOperation() {
		if (_operationDepth == 0) {
			return;
		}
		Operation operation = _currentOperation;
		_currentOperation = null;
		_operationDepth = 0;
		_undoing = true;
		try {
			try {
				undoActions(operation);
			} finally {
				_repository.resetOperationCount(this);
				_repository.operationStarted();
				_repository.operationFinished();
			}
		} finally {
			_undoing = false;
		}
	}

	public boolean canUndo() {
		return _operationDepth == 0 && !_undoStack.isEmpty();
	}

	public boolean canRedo() {
		return _operationDepth == 0 && !_redoStack.isEmpty();
	}

	/**
	 * Takes the newest step back and makes it the newest redoable step. If an action fails, the
	 * history is cleared, since the model no longer matches it, and the failure is rethrown.
	 *
	 * @throws IllegalStateException if there is nothing to undo or an operation is open
	 */
	public void undo() {
		if (!canUndo()) {
			throw new IllegalStateException("nothing to undo");
		}
		Operation operation = _undoStack.pop();
		boolean done = false;
		_undoing = true;
		try {
			_repository.operationStarted();
			try {
				undoActions(operation);
			} finally {
				_repository.operationFinished();
			}
			done = true;
		} finally {
			_undoing = false;
			if (done) {
				_redoStack.push(operation);
			} else {
				clear();
			}
		}
	}

	/**
	 * Applies the newest undone step again and makes it the newest undoable step. If an action
	 * fails, the history is cleared and the failure is rethrown.
	 *
	 * @throws IllegalStateException if there is nothing to redo or an operation is open
	 */
	public void redo() {
		if (!canRedo()) {
			throw new IllegalStateException("nothing to redo");
		}
		Operation operation = _redoStack.pop();
		boolean done = false;
		_redoing = true;
		try {
			_repository.operationStarted();
			try {
				for (MDFUndoableAction action : operation._actions) {
					action.redo();
				}
				for (MDFUndoableAction action : operation._missingStateActions) {
					action.redo();
				}
			} finally {
				_repository.operationFinished();
			}
			done = true;
		} finally {
			_redoing = false;
			if (done) {
				_undoStack.push(operation);
			} else {
				clear();
			}
		}
	}

	private static void undoActions(Operation operation) {
		for (int i = operation._actions.size() - 1; i >= 0; i--) {
			operation._actions.get(i).undo();
		}
		for (int i = operation._missingStateActions.size() - 1; i >= 0; i--) {
			operation._missingStateActions.get(i).undo();
		}
	}

	/**
	 * Forgets all undoable and redoable steps.
	 */
	public void clear() {
		_undoStack.clear();
		_redoStack.clear();
	}

	/**
	 * Records a change of the open operation. Ignored while undoing or redoing and while no
	 * operation is open.
	 */
	public void enlistUndo(MDFUndoableAction action) {
		if (isExecuting()) {
			_currentOperation._actions.add(action);
		}
	}

	/**
	 * Records a missing state of the open operation, collected while check-in states and locks are
	 * ignored. Ignored while undoing or redoing and while no operation is open.
	 */
	public void enlistMissingStateUndo(MDFUndoableAction action) {
		if (isExecuting()) {
			_currentOperation._missingStateActions.add(action);
		}
	}

	/**
	 * @return <code>true</code> while an operation is open and its changes are recorded
	 */
	public boolean isExecuting() {
		return _operationDepth > 0 && !_undoing && !_redoing;
	}

	/**
	 * @return <code>true</code> while a step is being undone, or an aborted operation rolled back
	 */
	public boolean isUndoing() {
		return _undoing;
	}

	/**
	 * @return <code>true</code> while a step is being redone
	 */
	public boolean isRedoing() {
		return _redoing;
	}

	/**
	 * A change made now is outside the timeline of this history: no operation records it, and it
	 * is no undo or redo either. The history may then no longer match the model, which is why
	 * this is only "probably".
	 *
	 * @return <code>true</code> if neither an operation is recorded nor a step undone or redone
	 */
	public boolean isProbablyOutOfTimelineChange() {
		return _operationDepth == 0 && !_undoing && !_redoing;
	}
}
