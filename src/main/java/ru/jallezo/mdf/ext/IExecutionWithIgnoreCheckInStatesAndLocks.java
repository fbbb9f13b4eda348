package ru.jallezo.mdf.ext;

/**
 * Scope in which changes are allowed without the required check-in states and locks; what would
 * have been required is collected in the result this scope gives access to. Closing it ends the
 * scope.
 */
public interface IExecutionWithIgnoreCheckInStatesAndLocks extends IIgnoreCheckInStatesAndLocksResult, AutoCloseable {

    @Override
    public void close();
}
