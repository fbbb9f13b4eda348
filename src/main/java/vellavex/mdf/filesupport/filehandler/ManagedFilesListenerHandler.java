package vellavex.mdf.filesupport.filehandler;

import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.filehandler.ManagedFilesChangedEvent.TYPE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Handler to save the global {@link IManagedFilesChangedListener}.
 */
public final class ManagedFilesListenerHandler {
    /** the singleton instance */
    private static ManagedFilesListenerHandler instance;

    /**
     * Collection with all Listeners for the ManagedFilesChangedListener, which get notified if some files had been
     * changed.
     */
    private List<IManagedFilesChangedListener> _managedFilesChangedListeners = new ArrayList<>();

    /**
     * This handler class must be a pure singleton and no one would be able to create an instance.
     */
    private ManagedFilesListenerHandler() {
        // private constructor.
    }

    /**
     * @return the unique instance {@link #instance} singleton of this class.
     */
    public static synchronized ManagedFilesListenerHandler getInstance() {
        // The instance is created on first use.
        if (instance == null) {
            instance = new ManagedFilesListenerHandler();
        }
        return instance;
    }

    /**
     * Adds a {@link IManagedFilesChangedListener} to the {@link #_managedFilesChangedListeners}.
     *
     * @param listener the {@link IManagedFilesChangedListener} to add.
     */
    public synchronized void addManagedFileChangedListener(IManagedFilesChangedListener listener) {
        // A listener that is already registered (by equals) is not added again.
        if (!_managedFilesChangedListeners.contains(listener)) {
            _managedFilesChangedListeners.add(listener);
        }
    }

    /**
     * Removes a {@link IManagedFilesChangedListener} to the {@link #_managedFilesChangedListeners}.
     *
     * @param listener the {@link IManagedFilesChangedListener} listener to remove.
     */
    public synchronized void removeManagedFileChangedListener(IManagedFilesChangedListener listener) {
        _managedFilesChangedListeners.remove(listener);
    }

    /**
     * Notifies all {@link IManagedFilesChangedListener}s of the {@link #_managedFilesChangedListeners}.
     *
     * @param outermostPackage the outermost package the files belong to.
     * @param eventType the type of the event
     * @param managedFilesResources the changed resources.
     */
    public void notifyToFillCache(MDFOutermostPackage outermostPackage, TYPE eventType, Collection<IMDFResource> managedFilesResources) {
        // Resources that share the same MDFFile collapse into one entry.
        Set<MDFFile> managedFiles = new HashSet<>();
        for (IMDFResource resource : managedFilesResources) {
            managedFiles.add(resource.getMDFFile());
        }
        notifyToFillCache(outermostPackage, managedFiles, eventType);
    }

    /**
     * Notifies all {@link IManagedFilesChangedListener}s; a change event without files is not sent.
     *
     * @param outermostPackage the outermost package the files belong to.
     * @param managedFiles the changed MDFFiles.
     * @param eventType the type of the event
     */
    public void notifyToFillCache(MDFOutermostPackage outermostPackage, Collection<MDFFile> managedFiles, TYPE eventType) {
        ManagedFilesChangedEvent managedFileChangedEvent = new ManagedFilesChangedEvent(outermostPackage, managedFiles, eventType);
        // Only CHANGED events with null or empty files are dropped. Other types are sent even
        // without files.
        if (TYPE.CHANGED == eventType && (managedFiles == null || managedFiles.isEmpty())) {
            return;
        }
        // Iterating over a copy lets listeners add or remove listeners during dispatch without a
        // ConcurrentModificationException. An exception from one listener stops the notification
        // of the rest.
        List<IManagedFilesChangedListener> copyOfManagedFilesChangedListeners;
        synchronized (this) {
            copyOfManagedFilesChangedListeners = new ArrayList<>(_managedFilesChangedListeners);
        }
        for (IManagedFilesChangedListener listener : copyOfManagedFilesChangedListeners) {
            listener.managedFilesChanged(managedFileChangedEvent);
        }
    }
}
