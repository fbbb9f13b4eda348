package vellavex.mdf.mdfdeltamodel;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

/**
 * Each implementation supplies one attribute name, so ignoring several names needs several
 * providers.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IIgnoreAttributeProvider {

    /**
     * @return Pattern to check for ("equals" method) Property Names which should
     * be ignored
     */
    String getAttributeNameToIgnore();

}
