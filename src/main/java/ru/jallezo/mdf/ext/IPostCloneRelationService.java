package ru.jallezo.mdf.ext;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import ru.jallezo.mdf.impl.CloneEnvironment;

/**
 * Interface used to implement a post clone handler for relations.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IPostCloneRelationService {

    /**
     * This method is called after a relation has been cloned.
     */
    public void relationHasBeenCloned(CloneEnvironment cloneEnvironment);
}
