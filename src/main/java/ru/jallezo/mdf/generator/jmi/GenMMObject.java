/*
 * Generates the Java source of one public interface for a MOF class, writing it into the file
 * named after the class's interface. The constructor does the work in a fixed order: package line,
 * Javadoc, interface header with its extends clause, a CLASS_NAME constant, attribute and
 * reference methods, template operations, an mdfClone declaration and the linked-with getters.
 * Exceptions found among the class contents go to their own files through GenTemplateException.
 * Template operations are handed to GenTemplateOperation through a CommonState that carries this
 * writer's buffer, counter and indent level. The file is closed in a finally block.
 */
package ru.jallezo.mdf.generator.jmi;

import vellavex.mdf.ICloneEnvironment;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofException;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Operation;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;

/**
 * Class interface generator.
 */
public final class GenMMObject extends GenMMInterfaceWriter {
    /**
     * JMI helper, assigned first in the constructor, before any private generator that reads it
     * runs.
     */
    private JMIUtil jmi;

    /**
     * Creates a class interface generator.
     *
     * @param g        the super-ordinate generator
     * @param c        the class to be generated
     * @param jmiUtil  the JMI helper
     * @exception GGenException if some error occurred
     */
    public GenMMObject(GenMM g, MofClass c, JMIUtil jmiUtil)
			throws IOException, GGenException {
		// The output package comes from the class's container and the file name is the interface
		// name plus ".java", so the target file is fixed before any text is written.
		super(g, jmiUtil.javaInterfacePackage(c.getContainer()),
				jmiUtil.nameOfInterface(c) + ".java", jmiUtil);

		// The finally block closes the file even when a generation step throws an IOException or
		// GGenException.
		try {
            jmi = jmiUtil;
            jmiUtil.nameOfInterface(c);
            prolog();

            line("package " + jmiUtil.javaInterfacePackage(c.getContainer()) + ";");
            println();

            writeComment(c);
            declareInterface(c);
            // Opens the interface body; every member below goes inside it until eblock closes it
            // after the linked-with getters.
            sblock();

            // Holds the model name of the class, e.g. a class named Order yields CLASS_NAME =
            // "Order".
            line("public final static String CLASS_NAME = \"" + c.getName() + "\";");

            // generate attributes's and references's methods
            generateMethods(c);
            generateTemplateOperation( c);
            generateClone( c);

            generateLinkedWithMethod( c);
            eblock();
        } finally {
            close();
		}
	}

    /**
     * For each attribute tagged LINKED_WITH, declares a no-argument getter returning MDFObject,
     * named "mdfGetLinked" followed by NameUtil.getId1 of the attribute name; other contents are
     * ignored.
     */
    private void generateLinkedWithMethod(MofClass thisCls){

        Iterator i = thisCls.getContents().iterator();
        while (i.hasNext()) {
            Object m = i.next();

            if( m instanceof  Attribute ){

                if( _generator.hasTag( (ModelElement)m, MDFTag.LINKED_WITH ) ){
                    String methodName = "mdfGetLinked" + NameUtil.getId1(((Attribute) m).getName());

                    String mdfClassName = "ru.jallezo.mdf.ext.MDFObject";
                    line( "public " + mdfClassName + " " + methodName + "();" );
                }
            }
        }
    }

    /**
     * Declares mdfClone taking an ICloneEnvironment and returning an ICloneResult bounded by this
     * interface, e.g. for interface Order the result type is ICloneResult<? extends Order>, both
     * written with canonical names.
     */
    private void generateClone( MofClass c ){

        String dstnInterfaceType = jmi.nameOfInterface( c );
        line("public "
                + ICloneResult.class.getCanonicalName() + "<? extends " + dstnInterfaceType + "> mdfClone("
                + ICloneEnvironment.class.getCanonicalName() + " environment" + ");");


    }

    /**
     * Collects only public, instance-level operations; classifier-level or non-public ones are
     * dropped, and the collection is passed on even when empty.
     */
    private void generateTemplateOperation( MofClass c ) throws IOException {
        Collection<Operation> col = new ArrayList<Operation>();

        Iterator i = c.getContents().iterator();

        while( i.hasNext() ){
            Object obj = i.next();
            if( obj instanceof Operation ){

                Operation op = (Operation)obj;
                if( op.getVisibility() ==VisibilityKindEnum.PUBLIC_VIS
                        && op.getScope() ==ScopeKindEnum.INSTANCE_LEVEL
                        ) {

                    col.add( op );
                }
            }
        }

        // Passing the character buffer, iteration counter and indent level lets the nested
        // generator write into this same file at the current indentation.
        CommonState commonState = new CommonState(
                getGenerator(),
                this.jmi,
                this._charArray,
                this._iterNum,
                this._indentLevel );

        GenTemplateOperation genTemplateOperation = new GenTemplateOperation( commonState, col );
        genTemplateOperation.generate();


    }

    /**
     * Generate the interface declaration.
     *
     * @param c  the class
     */
    private void declareInterface(MofClass c) {
        // True when the class itself is a MofFile, which decides which configured base interface
        // it extends.
        boolean file = c instanceof MofFile;

        String nm = jmi.nameOfInterface(c);
        sline("public interface " + nm + " extends ");

        java.util.Iterator i = c.getSupertypes().iterator();
        boolean isFileInterface = false;
        // With no supertypes the interface extends a single base interface read from the generator
        // properties, "gen.name.interface.file" for files or "gen.name.interface.object"
        // otherwise; the reuse-unit tag interfaces below are appended only in the other branch.
        if (!i.hasNext()) { // no superclass defined
            String superIface;
            if (file) {
                superIface = this.getGenerator().getProperties().get(
                        "gen.name.interface.file");
                print( superIface );
            } else {

                superIface = this.getGenerator().getProperties().get(
                        "gen.name.interface.object");
                print( superIface );
            }

            println(); // interface "extends" clause is finished ...
        } else {
            // Tracks whether a separator is needed, so supertypes come out as "A, B" with no
            // leading comma.
            boolean first = true;
            while (i.hasNext()) {

                MofClass sc = (MofClass) i.next();

                // Records that some supertype is already a file, so the file base interface is not
                // added a second time.
                if( sc instanceof MofFile ){
                    isFileInterface = true;

                }

                if (first) {
                    first = false;
                } else {
                    print(", ");
                }
                print(jmi.type(sc));

            }


            if (file && !isFileInterface) {
                if (!first)
                    print(", ");

                String superIface = this.getGenerator().getProperties().get(
                        "gen.name.interface.file");
                print( superIface );
            }


            // Each reuse-unit tag on the class adds its marker interface with a leading comma;
            // tags without a case here add nothing.
            Set<MDFTag> tags = MDFObjectUtil.getMDFTags( c );
            Iterator iterator = tags.iterator();

            while( iterator.hasNext() ){
                MDFTag mdfTag = (MDFTag)iterator.next();

                switch( mdfTag ){
                    case RU_CORE_INTEGRATION :
                        print(", " + MDFReuseUnitCoreIntegration.class.getCanonicalName() );
                        break;
                    case RU_BOUNDARY_INTEGRATION :
                        print(", " + MDFReuseUnitBoundaryIntegration.class.getCanonicalName() );
                        break;
                    case RU_AGGREGATION_CONTAINER:
                        print(", " + MDFReuseUnit.class.getCanonicalName() );
                        break;
                    case RU_CORE_INTEGRATION_OWNER :
                        print(", " + MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName() );
                        break;
                    case RU_BOUNDARY_INTEGRATION_OWNER :
                        print(", " + MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName() );
                        break;
                }

            }

            println(); // interface "extends" clause is finished ...
        }
    }

    /**
     * Generate all public methods within the class.
     *
     * @param c  the class
     * @exception IOException on error
     * @exception GGenException on error
     */
    private void generateMethods(MofClass c) throws IOException,
            GGenException {

        // References and ordinary attributes are buffered so the output order is marker attributes
        // first, then other attributes, then references, whatever their order in the model.
        List<Reference> references = new ArrayList();
        List<Attribute> attributes = new ArrayList();

        Iterator i = c.getContents().iterator();
        while (i.hasNext()) {
            ModelElement m = (ModelElement) i.next();

            if (m instanceof MofException) {
                String pkg;
                // An exception directly in a package uses that package; otherwise the container's
                // own container decides, e.g. an exception nested in a class takes the package of
                // the class's container.
                if( m.getContainer() instanceof MofPackage ){
                    pkg = jmi.javaInterfacePackage(
                            m.getContainer() );
                }else{
                    pkg = jmi.javaInterfacePackage(
                            m.getContainer().getContainer() );

                }

                // The exception file name is the interface name of the exception plus
                // "Exception.java".
                String file = jmi.nameOfInterface(m)
                        + "Exception.java";


                GenTemplateException genTemplateException = new GenTemplateException(
                        getGenerator(),
                        jmi,
                        (MofException) m,
                        pkg,
                        file );
                genTemplateException.generate();
            } else if (m instanceof Reference) {

                references.add( (Reference)m );

            } else if (m instanceof Attribute) {
                Attribute at = (Attribute)m;

                // Attributes tagged INTERNAL get no methods at all.
                if( _generator.hasTag(at, MDFTag.INTERNAL) ){
                    continue;
                }

                // Marker attributes are written immediately, ahead of the buffered ordinary
                // attributes.
                if (_generator.hasTag(at, MDFTag.MARKER_ATTRIBUTE)) {
                    line("// attribute : " + getName((Attribute)m) + " generated in "
                            + this.getClass().getCanonicalName() + "#" + "generateMethods");
                    this.generateAttribute( (Attribute)m );
                }else{
                    attributes.add( at );
                }
            }
        }

        Iterator<Attribute> attrIterator = attributes.iterator();
        while( attrIterator.hasNext() ){
            Attribute at = attrIterator.next();

            line("// attribute : " + getName(at) + " generated in "
                    + this.getClass().getCanonicalName() + "#" + "generateMethods");
            this.generateAttribute( at );
        }


        Iterator<Reference> refreIterator = references.iterator();
        while( refreIterator.hasNext() ){
            Reference reference = refreIterator.next();

            line("// reference : " + getName(reference) + " generated in "
                            + this.getClass().getCanonicalName() + "#" + "generateMethods");
            this.generateReference( reference );
        }
    }

    /**
     * Generate a public mutator for an attribute.
     *
     * @param at  the attribute
     * @param m  the multiplicity
     * @param ty  the type
     */
    @Override
    protected void generateAttrMutator(Attribute at, MultiplicityType m,
            String ty) {
        // Mutators are declared only for instance-level attributes with upper bound 1;
        // multi-valued and classifier-level attributes get none, and an attribute that is neither
        // optional nor single also gets none.
        if (m.getUpper() != 1 || ScopeKindEnum.INSTANCE_LEVEL != at.getScope()) {
            return;
        }

        if (JMIUtil.isOptional(at)) {
            ty += " newValue";
            writeComment(at);
            line("public void " + JMIUtil.mutator(at, ty) + ";");
        } else if (JMIUtil.isSingle(at)) {
            // For a dual type the parameter uses the scalar type of the dereferenced DataType
            // instead of the passed type name.
            if (JMIUtil.isDualType(at.getType())) {
                // dual type: the parameter uses the scalar type
                String tmpTy = JMIUtil.scalarType((DataType) JMIUtil
                        .dereference(at.getType()))
                        + " newValue";

                writeComment(at);
                line("public void " + JMIUtil.mutator(at, tmpTy) + ";");
            } else { // regular single-valued attribute
                ty += " newValue";
                writeComment(at);
                line("public void " + JMIUtil.mutator(at, ty) + ";");
            }
        }
    }

    /**
     * Generate a public accessor for an attribute.
     *
     * @param at  the attribute
     * @param m   the multiplicity
     * @param ty  the type
     */
    @Override
    protected void generateAttrAccessor(Attribute at, MultiplicityType m,
            String ty) {
        // Classifier-level attributes get no accessor.
        if (ScopeKindEnum.CLASSIFIER_LEVEL == at.getScope()) {
            return;
        }

        // Multi-valued attributes return the collection interface built from the element type and
        // multiplicity.
        if (JMIUtil.isMultiple(at)) {
            String c = JMIUtil.javaCollectionInterface(ty, m);
            writeComment(at);
            line("public " + c + " " + JMIUtil.accessor(at) + ";");
        } else {
            // Outside the multiple case, an accessor is written only when the upper bound is 1,
            // and then only for optional or single attributes.
            if (m.getUpper() == 1) { // single-valued running attribute
                if (JMIUtil.isOptional(at)) {
                    writeComment(at);
                    line("public " + ty + " " + JMIUtil.accessor(at) + ";");
                } else if (JMIUtil.isSingle(at)) {
                    // Dual types return the scalar type of the dereferenced DataType, matching the
                    // mutator parameter above.
                    if (JMIUtil.isDualType(at.getType())) {
                        // dual type: the accessor returns the scalar type
                        writeComment(at);
                        line("public "
                                + JMIUtil
                                        .scalarType((DataType) JMIUtil
                                                .dereference(at.getType()))
                                + " " + JMIUtil.accessor(at) + ";");
                    } else { // regular single-valued attribute
                        writeComment(at);
                        line("public " + ty + " " + JMIUtil.accessor(at) + ";");
                    }
                }
            }
        }
    }
}
