package ru.jallezo.mdf.ext;

import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.Pair;

import java.util.Collection;

/**
 * OSGi service that checks a missing state collected while check-in states and locks were
 * ignored.
 */
public interface IMissingStateValidator {

    /**
     * @param artifact the artifact the state is missing on
     * @param missingState the missing state
     * @return the objects and states actually required instead, or <code>null</code> if the state
     *         is not needed at all
     */
    public Collection<Pair<MDFObject, ModifiableState>> validate(MDFObjectWrapper artifact, ModifiableState missingState);
}
