package vellavex.mdf.filesupport.filehandler;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

/**
 * This interface needs to be implements for an OSGi-Service, providing a common interface managing files.<br/>
 *
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IDefaultManagedFilesDefinition {

    /**
     * Classes using this class should implement this method to return their file class.
     *
     * @return the file class
     */
    public Class<?> getFileClass();

}
