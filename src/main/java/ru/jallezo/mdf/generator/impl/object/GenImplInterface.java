/*
 * Emits Java source for the reference methods of a MOF class. generate walks the class contents,
 * keeps each Reference whose referenced end is navigable, and passes it to
 * generateReferenceMethods. That method picks the method shape from the referenced end's upper
 * bound.
 */
package ru.jallezo.mdf.generator.impl.object;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * Generates the abstract interface class of an MDF object.
 * 
 */
public class GenImplInterface extends GenMMImplObject
{
    /**
     * Constructor
     * 
     * @param c class to work with
     */
    public GenImplInterface(CommonState state, MofClass c) throws IOException
    {
        super(state, c);
    }

    /**
     * Genrates the interface methods into file.
     * 
     * @param c
     *            class for generation
     */
    public void generate(MofClass c)
    {
        // data definition generation
        Iterator i = c.getContents().iterator();
        while (i.hasNext()) {
            Object o = i.next();
            // Any content element that is not a Reference is skipped.
            if (o instanceof Reference) {
                Reference r = (Reference) o;
                AssociationEnd oe = r.getReferencedEnd();
                AssociationEnd te = JMIUtil.oppositeEnd(oe);
                // A non-navigable referenced end produces no methods at all.
                if (oe.isNavigable()) 
                    generateReferenceMethods(r, te, oe);
            }
        }
    }

    private final void generateReferenceMethods(Reference r,
            AssociationEnd te, AssociationEnd oe)
    {
        String oet = _jmi.type(oe.getType());
        // An upper bound of 1 means single-valued, so both an accessor and a setter are emitted;
        // any other bound yields only a collection-typed accessor.
        if (JMIUtil.upper(oe) == 1) {
            // accessor
            line("public final " + oet + " " + JMIUtil.accessor(r));
            sblock();
            // The body forwards to the getter named after the association end rather than the
            // reference.
            line("return " + JMIUtil.getter(_jmi.genName(oe)) + ";");
            eblock();

            // set
            sline("public final void ");
            println(JMIUtil.setter(getName(r), oet + " value"));
            sblock();
            line(JMIUtil.setter(_jmi.genName(oe), "value") + ";");
            eblock();

        } else {
            // accessor ONLY
            sline("public final " + JMIUtil.javaCollectionInterface(oet, r)
                    + " ");
            println(JMIUtil.accessor(r));
            sblock();
            line("return " + JMIUtil.getter(_jmi.genName(oe)) + ";");
            eblock();
        }
    }
}
