package ru.jallezo.mdf.ext;

/**
 * Scope in which the check for disabled reuse by branching is ignored and the artifacts needing a
 * branch are collected instead; closing it ends the scope.
 */
public interface IExecutionWithIgnoreDisabledReuseByBranching extends IIgnoreDisabledReuseByBranching, AutoCloseable {

    @Override
    public void close();
}
