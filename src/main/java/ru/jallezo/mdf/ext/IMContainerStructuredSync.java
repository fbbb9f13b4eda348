package ru.jallezo.mdf.ext;

/**
 * OSGi service that keeps reusable containers structurally in sync. The repository collects all
 * registered services of this type.
 */
public interface IMContainerStructuredSync {
}
