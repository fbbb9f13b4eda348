package ru.jallezo.mdf.generator.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

/**
 * Generator for implementation classes of metamodel objects. Emits, among others,
 * marker, initial-value, shadow-commit and type filter helpers.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {
    protected MofClass thisCls;
    /**
     * Ordering by ModelElementComparator makes the generated members come out in a repeatable
     * order, and the comparator also decides which elements count as duplicates.
     */
    protected Set<AssociationEnd> instanceOtherEnds = new TreeSet<>(new ModelElementComparator());
    protected Set<Attribute> instanceAttributes = new TreeSet<>(new ModelElementComparator());
    private GenAttributeAPI _genAttributeAPI;

    private void generateAccumulatedMarkerFlags() {
        List<Attribute> markerAtts = new ArrayList<>();
        Set<String> markers = new HashSet<>();

        // Add marker we want in any case
        markers.add("ChangedMarker");

        // Process all instance attribute and check accumulation rule
        for (Attribute at : instanceAttributes) {
            Tag tag = _generator.getTag(at, MDFTag.MARKER_ATTRIBUTE);
            if (tag != null) {
                for (Object tagContent : tag.getValues()) {
                    String name = (String) tagContent;
                    // Tag values have the form "property=value" and are split at the first '=', so
                    // "Marker=Dirty" gives property "Marker" and value "Dirty". Entries without
                    // '=' are ignored.
                    int indexOf = name.indexOf("=");
                    if (indexOf != -1) {
                        String property = name.substring(0, indexOf);
                        String value = name.substring(indexOf + 1);

                        // The property name is matched case-insensitively, so "marker=Dirty" also
                        // counts.
                        if ("Marker".equalsIgnoreCase(property)) {
                            markerAtts.add(at);
                            markers.add(value);
                        }
                    }
                }
            }
        }

        line("@Override");
        line("public boolean mdfIsMarkedAsChanged(" + String.class.getCanonicalName()
                + " marker)");

        sblock();

        sswitch("marker");
        for (String marker : markers) {
            scase("\"" + marker + "\"");
            {
                String parameter = "";

                List<Attribute> atToCheck = new ArrayList<>();

                for (Attribute at : markerAtts) {
                    // An attribute is linked to a marker when the marker text appears anywhere in
                    // its name, so the marker "Dirty" matches an attribute named "isDirtyFlag".
                    if (JMIUtil.getName(at).contains(marker)) {
                        atToCheck.add(at);
                    }
                }

                Iterator<Attribute> iter = atToCheck.iterator();

                while (iter.hasNext()) {
                    parameter += JMIUtil.accessor(iter.next());
                    if (iter.hasNext())
                        parameter += " || ";
                }

                // This builds, for example, "a() || b() || super.mdfIsMarkedAsChanged(marker)".
                // With no matching attributes, only the super call is returned.
                if (parameter.length() > 0)
                    parameter += " || ";

                parameter += "super.mdfIsMarkedAsChanged(marker)";

                ecaseReturn(parameter);
            }
        }
        sDefaultCase();
        // The generated method throws for any marker string not collected above.
        line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(\"unknown marker \" + marker);");
        eDefaultCase();
        eswitch();

        eblock();
    }

    private void generateMDFResetMarkerAttributes() {
        // When there are no marker tags, no override is emitted at all.
        if (_generator.getMarkerAttributeTags().isEmpty())
            return;
        override();
        line("public void mdfResetAllMarkerAttributes(String marker)");

        sblock();

        // first stays true until the opening if is written. Later markers continue the chain with
        // else-if.
        boolean first = true;

        for (GenMarkerAttributeTag<Tag> markerAttributeTag : _generator.getMarkerAttributeTags()) {
            boolean generatedIfElse = false;
            for (Attribute attribute : instanceAttributes) {
                final Tag tag = _generator.getTag(attribute, MDFTag.MARKER_ATTRIBUTE);
                if (tag != null) {
                    final GenMarkerAttributeTag<Tag> parseTag = MofMarkerAttributeTagParser.parseTag(tag);
                    if (parseTag.equals(markerAttributeTag)) {
                        // Each marker tag opens at most one branch. Every attribute carrying that
                        // tag adds its reset line inside the same branch.
                        if (!generatedIfElse) {
                            generatedIfElse = true;
                            final String expression = "\"" + markerAttributeTag.getMarker() + "\"" + ".equals(marker)";
                            if (first) {
                                first = false;
                                sif(expression);
                            }
                            else {
                                selseIf(expression);
                            }
                        }
                        // The attribute is reset to the tag's initial value, rendered as "true" or
                        // "false".
                        line(JMIUtil.mutator(attribute, Boolean.toString(markerAttributeTag.getInitialValue())) + ";");
                    }
                }
            }
        }

        // The chain is closed only if it was opened.
        if (!first)
            eif();

        // The super call runs after whichever branch matched, or after none.
        line("super.mdfResetAllMarkerAttributes(marker);");

        eblock();
    }

    private void generateMdfGetInitialValue() throws GGenException {
        line("@Override");
        line("public Object mdfGetInitialValue(String attributeName)");
        sblock();
        sswitch("attributeName");

        Set<MofClass> supertypes = new TreeSet<>(new ModelElementComparator());
        // The TreeSet removes duplicate classes and fixes the order of the case labels.
        supertypes.addAll(notImpl());

        for (MofClass cl : supertypes) {
            for (Object m : cl.getContents()) {
                // Only instance-level attributes without the INTERNAL tag get a case. All other
                // names fall through to the super call.
                if (m instanceof Attribute && ScopeKindEnum.INSTANCE_LEVEL == ((Attribute) m).getScope()
                        && !_generator.hasTag((ModelElement) m, MDFTag.INTERNAL)) {
                    scase(_jmi.getConstantFullyQualified((Attribute) m));
                    ecaseReturn(getInitValueAsObject((Attribute) m));
                }
            }
        }

        sDefaultCase();
        line("return super.mdfGetInitialValue(attributeName);");
        eDefaultCase();
        eswitch();

        eblock();
    }

    private void genShadowCommit() {
        // The commit override exists only when time-slice generation is enabled.
        if (!_jmi.isGenerateTimeSlice())
            return;

        override();
        line("protected void internalCommit(" + IShadowableObject.class.getCanonicalName()
                + " shadow)");
        sblock();
        // Inherited state is copied first, then this class's own fields.
        line("super.internalCommit(shadow);");
        final String implType = _jmi.implType(thisCls, "", false, false);

        final Collection<String> createdFlagBlocks = _genAttributeAPI.getCreatedFlagBlocks();
        for (String flagBlock : createdFlagBlocks) {
            line(flagBlock + " =(" + "(" + implType + ")shadow)." + flagBlock + ";");
        }

        // setting own instance attributes
        for (Attribute attribute : instanceAttributes) {
            // Every instance attribute must be a MOFAttributeImpl, or generation fails with a
            // ClassCastException.
            if (((MOFAttributeImpl) attribute).isVolatile())
                continue;
            if (_generator.isLazyFeature(attribute))
                continue;
            if (JMIUtil.isBoolean(attribute))
                continue;
            // A date is held in five fields, _0 to _4, and each one is copied.
            if (JMIUtil.isDate(attribute.getType())) {
                line(vname(attribute) + "_0 = ((" + implType + ")shadow)." + vname(attribute) + "_0;");
                line(vname(attribute) + "_1 = ((" + implType + ")shadow)." + vname(attribute) + "_1;");
                line(vname(attribute) + "_2 = ((" + implType + ")shadow)." + vname(attribute) + "_2;");
                line(vname(attribute) + "_3 = ((" + implType + ")shadow)." + vname(attribute) + "_3;");
                line(vname(attribute) + "_4 = ((" + implType + ")shadow)." + vname(attribute) + "_4;");
                continue;
            }
            line(vname(attribute) + " =((" + implType + ")shadow)." + vname(attribute) + ";");
        }

        // set own socket links
        for (AssociationEnd oe : instanceOtherEnds) {
            if (_generator.isLazyFeature(oe))
                continue;

            // Composite ends are not copied from the shadow.
            if (isComposite(oe))
                continue;

            // A multi-valued end takes the shadow's value only when this object's field is still
            // null.
            if (JMIUtil.isMulti(oe)) {
                sif(vname(oe) + " == null");
                line(vname(oe) + " =((" + implType + ")shadow)." + vname(oe) + ";");
                eif();
            }
            else {
                line(vname(oe) + " =((" + implType + ")shadow)." + vname(oe) + ";");
            }
        }
        eblock();
    }

    protected void generateNotifyChangeOfTypeForReuseSync(AssociationEnd otherEnd, String wrappedCall)
            throws GGenException {
        // The generated code must have __arg in scope. wrappedCall runs inside the emitted lambda.
        line("notifyChangeOfTypeForReuseSync(__arg," + vnameValue(otherEnd) + "," + JMIUtil.getRelationInfoConstant(otherEnd)+ ",()->{");
        line(wrappedCall);
        line("});");

    }

    /**
     * Accepts only types that are not the root of any container.
     */
    class SubTypeIsRootOfAnyContainerFilter implements GenMMInterfaceWriter.ITypesFilter {
        @Override
        public boolean shouldAddType(MofClass mofClass) {
            Collection<MofContainer> containerOfRoot = (Collection) GenMMImplObject.this._generator.getRootClassesToContainers()
                    .get(mofClass);
            // Expects a non-null collection for every class passed in. An empty collection accepts
            // the type.
            if (containerOfRoot.size() > 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Rejects types that are the root of a container contained in the given parent container.
     */
    class SubTypeIsRootOfChildContainerFilter implements GenMMInterfaceWriter.ITypesFilter {
        private MofContainer _parentContainer;

        SubTypeIsRootOfChildContainerFilter(MofContainer parentContainer) {
            _parentContainer = parentContainer;
        }

        @Override
        public boolean shouldAddType(MofClass mofClass) {
            Collection<MofContainer> containerOfRoot = (Collection) GenMMImplObject.this._generator.getRootClassesToContainers()
                    .get(mofClass);
            if (containerOfRoot != null && containerOfRoot.size() > 0
                    && _parentContainer.getContainedMofContainers().contains(containerOfRoot.iterator().next())) {
                return false;
            }
            return true;
        }
    }

    /**
     * Accepts only types that are roots of the given container.
     */
    class SuperTypeBelongToSameContainerOfRoot implements GenMMInterfaceWriter.ITypesFilter {
        private MofContainer _containerOfRoot;

        SuperTypeBelongToSameContainerOfRoot(MofContainer containerOfRoot) {
            _containerOfRoot = containerOfRoot;
        }

        @Override
        public boolean shouldAddType(MofClass mofClass) {
            Collection<MofContainer> containerOfRoots = (Collection) GenMMImplObject.this._generator.getRootClassesToContainers()
                    .get(mofClass);
            // Expects a non-null collection for every class passed in.
            return containerOfRoots.contains(_containerOfRoot);
        }
    }

}
