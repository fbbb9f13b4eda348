/*
 * Maps file-manager IDs to IMDFFileManager services from the OSGi registry and caches them in a
 * static map guarded by the class lock. A cache hit returns at once. A miss scans every registered
 * service, keeps the highest SERVICE_RANKING for each getId value, and then answers from the
 * refreshed map. This class never removes entries, so an ID that no service provides triggers a
 * full rescan on each request.
 */
package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class MDFFileManagerRegistry
{
    public static final String FILE_MANAGER = "FileManager";
    public static final String FILE_MANAGER_NONSEGREGATING = "NonSegregatingFileManager";

    private static Map<String, IMDFFileManager> _fileManagers = new HashMap<String, IMDFFileManager>();

    /**
     * Liefert einen IMDFFileManager je nach der übergebenen ID. Mit der ID kann zwischen dem
     * segregierenden und dem NON_SEGREGATING FileManager unterschieden werden.
     * 
     * @param id
     *            die ID des FileManagers
     * @return der IMDFFileManager mit der übergebenen ID. Ansonsten wird <code>null</code> zurückgegeben.
     */
    public static final synchronized IMDFFileManager getFileManager(String id)
    {
        if (_fileManagers.containsKey(id))
        {
            return _fileManagers.get(id);
        }

        MDFActivator mdfActivator = MDFActivator.getDefault();
        if (mdfActivator == null)
        {
            return null;
        }
        BundleContext bundleCtx = mdfActivator.getBundle().getBundleContext();
        try
        {
            ServiceReference[] servRefs =
                    bundleCtx.getServiceReferences(IMDFFileManager.class.getName(), null);
            if (servRefs == null || servRefs.length == 0)
            {
                Log.warning("currently no service registered for {0}", IMDFFileManager.class.getName());
                return null;
            }
            Map<String, Integer> fileManPriorities = new HashMap<String, Integer>();
            for (ServiceReference<?> servRef : servRefs)
            {
                @SuppressWarnings("unchecked")
                IMDFFileManager fileManager = (IMDFFileManager) bundleCtx.getService(servRef);
                String fileManId = fileManager.getId();
                Object propertyPrio = servRef.getProperty(Constants.SERVICE_RANKING);
                // A missing ranking counts as 0. The value is parsed from its string form, so a
                // non-integer ranking throws NumberFormatException, which the catch below does not
                // cover.
                int priority = Integer.parseInt(propertyPrio != null ? propertyPrio.toString() : "0");

                // This tests the shared cache, not the per-scan map, so a rescan also warns for
                // IDs cached by earlier scans.
                if (_fileManagers.containsKey(fileManId))
                {
                    Log.warning("Multiple file managers with same ID are registered");
                }

                // keep the manager with the highest ranking per ID
                if (fileManPriorities.containsKey(fileManId) && fileManPriorities.get(fileManId) < priority
                        || !fileManPriorities.containsKey(fileManId))
                {
                    // For ID "FileManager" with rankings 5 then 10, the second replaces the first.
                    // With equal rankings, the one seen first stays. Per-scan priorities start
                    // empty, so entries cached by earlier scans are overwritten.
                    _fileManagers.put(fileManId, fileManager);
                    fileManPriorities.put(fileManId, priority);
                }
            }
            // Returns null when no scanned service reports the requested ID.
            return _fileManagers.get(id);
        }
        catch (InvalidSyntaxException e)
        {
            Log.logException("An error occured while reading file manager", e);
            return null;
        }
    }
}
