package ru.jallezo.mdf.ext;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public interface IMDFNameProvider {
    /**
     * This holds the fully qualified name of this interface. Renaming or moving the interface
     * changes the key.
     */
    public static String SERVICE_NAME = IMDFNameProvider.class.getName();

    /**
     * Return true, if a call to getName() or setName() for the passed element will be successful or not.
     */
    public boolean canDetermineNameFor(IM2MModelElement element);

    /**
     * Get the name for the passed element as a string. This name is placed into user interface elements like the decorator
     * label.
     */
    public String getName(IM2MModelElement element);

    /**
     * Set for the passed element the passed name and return a string describing the the element @ parameters where the name
     * should be changed
     */
    public String setName(IM2MModelElement element, String name);
}
