package vellavex.mdf.filesupport.filehandler;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

/**
 * This interface needs to be implemented for an OSGi-Service, providing the workspace data for a specific file directory.
 * 
 *
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IManagedFilesWorkspaceDefinition extends IDefaultManagedFilesDefinition {
}
