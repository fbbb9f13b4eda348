package ru.jallezo.mdf.generator.impl.object;

import java.io.IOException;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;

/**
 * Generation of methods for attributes of structural feature (attribute,
 * association)
 * 
 */
public abstract class GenImplAsc extends GenMMImplObject
{
    
    /**
     * Constructor
     * 
     * @param c       class-owner of the structural feature
     * @param state   state of generating
     */
    public GenImplAsc(CommonState state, MofClass c) 
        throws IOException
    {
        // Only hands the state and owning class to the base class; this type adds no state or
        // methods of its own.
        super(state, c);
    }
}
