package ru.jallezo.mdf.ext;

/**
 * OSGi service of the application that runs operations on repositories.
 */
public interface IOperationService {

    /**
     * @return <code>true</code> while an operation of the application runs on the repository
     */
    public boolean isOperationRunning(MDFOutermostPackage outermostPackage);
}
