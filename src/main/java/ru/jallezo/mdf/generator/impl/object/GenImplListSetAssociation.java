/*
 * Generates the Java source of a model class's implementation for association ends whose opposite
 * side is a list or set. The text is written through line, sline, print, sif/eif and
 * sblock/eblock, using _jmi, _generator and thisCls from GenImplAsc. generateAssociationEnd emits,
 * for each end pair that isListSetAssociation accepts, a lazily created collection field, its
 * getter, the container update and a ref/unref pair. The three case methods emit only case arms
 * keyed by _jmi.genCollectionId(oe), so the caller must open the switch around them;
 * generateInternalGetOppositeCollection emits a whole method. Each method closes the blocks and
 * conditions it opens, and the container-support methods return without output unless that support
 * is on.
 */
package ru.jallezo.mdf.generator.impl.object;

import vellavex.utilities.Pair;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;

/**
 * Adds the list/set-specific parts of association generation on top of GenImplAsc, whose emitters
 * and generator state every method here writes through.
 */
public class GenImplListSetAssociation extends GenImplAsc
{

	/**
	 * Keeps the caller's list reference in _thisReuseAsssociationEnds, so later changes to that
	 * list are seen through the field.
	 */
	public GenImplListSetAssociation(CommonState commonState, MofClass cls, final List<AssociationEnd> thisReuseAssociationEnds ) throws IOException
	{
		super(commonState, cls);

		_thisReuseAsssociationEnds = thisReuseAssociationEnds;
	}

	/**
	 * Emits the case that checks a candidate before it joins the oe collection. The type check
	 * comes first, then the upper bound, instance, incoming list and outermost package, and
	 * duplicates come last.
	 */
	public void canBeElementAddedCase(AssociationEnd te, AssociationEnd oe)
	{
		_jmi.implType(oe.getType());
		_jmi.genName(oe);
		// The case label is oe's collection id constant, so this arm runs when a candidate is
		// offered to the oe collection.
		line("case " + _jmi.genCollectionId(oe) + ":");

		// verify type, otherwise throw a javax.jmi.reflect.TypeMismatchException
		{
			// A non-proxy is checked with instanceof on the interface type, and the same type is
			// passed to the exception as the expected class.
			sif("!(newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY + ") && ! (newElement instanceof " + _jmi.type(oe.getType()) + ") ");
			// The emitted condition is false for any proxy, so proxies skip the type check; only a
			// non-proxy that is not an instance of oe's type reaches this throw.
			line("throw new " + TypeMismatchException.class.getCanonicalName() +
				"(newElement, " + _jmi.type(oe.getType()) + ".class, " + genGetReferenceObjectForTimeSlice("this") + ");"
			);
			eif();
		}

		// Emitted ahead of the outermost-package and duplicate checks, so the generated arm
		// evaluates the bound against the current list first.
		upperBoundsControl(oe, "list", "(" + MDFObject.class.getCanonicalName() + ") newElement");
		mdfInstance("newElement", "");
		checkIncomingObjectList(te, oe, true);

		// Assigns outermostPackageFromNewElement, which the surrounding generated method must
		// already declare, and then passes it to outermostPackageEquals with the element.
		line(
				"outermostPackageFromNewElement = " +
				"((" + MDFBaseObjectImpl.class.getCanonicalName()+ ")newElement).mdfGetOutermostPackage();"
			);
		line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");

		// At most one duplicate rule is emitted. A unique end rejects an element already in list.
		// Failing that, an ordered end rejects a candidate whose own te collection already holds
		// this object. A non-unique unordered end gets no duplicate check.
		if (isUnique(oe))
		{
			sif("list.contains( newElement )");
			line(
				"throw new javax.jmi.reflect.DuplicateException( newElement, " +
				genGetReferenceObjectForTimeSlice("this") + ");"
			);
			eif();
		}
		else if (JMIUtil.isOrdered(oe))
		{
			final String implType = _jmi.implType(oe.getType());
			final String getter = JMIUtil.getter(_jmi.genName(te));

			// The ordered check looks from the other side: newElement is cast to oe's
			// implementation type, and its te getter is searched for this object's time-slice
			// reference.
			sif("((" + implType + ")newElement)." + getter + ".contains( " + genGetReferenceObjectForTimeSlice("this") + " )");
			line(
				"throw new javax.jmi.reflect.DuplicateException( newElement," +
				genGetReferenceObjectForTimeSlice("this") + ");"
			);
			eif();
		}
		// Ends the arm so the generated switch does not fall into the next case.
		line("break;");
	}

	/**
	 * Emits internalGetOppositeCollection(collectionId, o), which returns the collection on o that
	 * refers back to this class for a known id; ids without an arm are handed to the superclass
	 * version.
	 */
	public void generateInternalGetOppositeCollection()
	{
		line("public java.util.List internalGetOppositeCollection( int collectionId, Object o )");
		sblock();
		line("switch( collectionId )");
		sblock();

		// Walks the typed elements of thisCls and keeps only association ends; every other typed
		// element is skipped.
		for (final Iterator it = JMIUtil.elementsByType(thisCls).iterator(); it.hasNext();)
		{
			final TypedElement typedElement = (TypedElement) it.next();
			if (!(typedElement instanceof AssociationEnd))
			{
				continue;
			}
			final AssociationEnd te = (AssociationEnd) typedElement;
			final AssociationEnd oe = JMIUtil.oppositeEnd(te);

			// Only an ordered te gets an arm, which casts o to oe's implementation type and
			// returns its te getter. For example, an unordered te leaves its oe id unmatched, so
			// the generated method defers to super for it.
			if (JMIUtil.isOrdered(te))
			{
				_jmi.genName(oe);
				sline("case " + _jmi.genCollectionId(oe) + " : ");
				print("return ((" + _jmi.implType(oe.getType()) + ")o).");
				println(JMIUtil.getter(_jmi.genName(te)) + ";");
			}
		}
		// The switch block closes before the fallback return, so any id with no arm reaches super.
		eblock();
		line("return super.internalGetOppositeCollection( collectionId, o );");
		eblock();
	}

	/**
	 * Emits the arm run after an element leaves the oe collection, using the generated variables
	 * removedObject and position. Proxies are handled first and break early. Real objects are
	 * unreferenced, recorded for undo, synced, change-logged and announced, and ordered and
	 * unordered oe take different paths.
	 */
	public void elementRemovedCase(AssociationEnd te, AssociationEnd oe)
	{
		_jmi.genName(oe);
		line("case " + _jmi.genCollectionId(oe) + " : ");
		sblock();

		// refName is the constant name derived from oe's name and is emitted unquoted as an
		// identifier, whereas getRefName values are emitted inside string literals.
		final String refName = NameUtil.getConstantName(JMIUtil.getName(oe));

		// In the proxy branch only undo and change-log records and the scope flag update are
		// emitted, followed by break. A proxy therefore skips unreferencing, container sync and
		// events.
		sif("removedObject instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
		if (JMIUtil.isOrdered(oe))
		{
		sif("needUndo() ");
			line(
				"logProxyRelationRemoved(\"" + getRefName(oe) + "\", (" +
				ABSTRACT_MDFOBJECT_PROXY + ")removedObject, position);"
			);
			eif();
			sif("mdfNeedChangeLog()");
			line(
				"mdfChangeLogRelationRemoveAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
				"\", " + refName + ", getMDFObjectOrCreateProxyMDFObject(removedObject)" +
				", position, false);"
			);
			eif();
		}
		else
		{
			// For an unordered oe the proxy removal is recorded with position -1, and the change
			// log uses the position-free remove call.
			sif("needUndo() ");
			line(
				"logProxyRelationRemoved(\"" + getRefName(oe) + "\", (" +
				ABSTRACT_MDFOBJECT_PROXY + ")removedObject" + ", -1);"
			);
			eif();
			sif("mdfNeedChangeLog()");
			line(
				"mdfChangeLogRelationRemove(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
				"\", " + refName + ", getMDFObjectOrCreateProxyMDFObject(removedObject)" +
				", false);"
			);
			eif();
		}

		final boolean thisEndIsTypeOf = _generator.hasTag(te, MDFTag.TYPE_OF);
		final boolean otherEndIsTypeOf = _generator.hasTag(oe, MDFTag.TYPE_OF);
		// The scope flag call receives, in order, the composite flags of oe and te and then the
		// TYPE_OF flags of oe and te.
		line( "mdfInternalUpdateScopeFlagRemovedCase(removedObject," + isComposite(oe) + "," + isComposite(te) + "," + otherEndIsTypeOf + "," + thisEndIsTypeOf + ");");
		line("break;");
		eif();

		final String methName = _jmi.genName(te);
		final String oti = _jmi.implType(oe.getType());

		line("// GenImplListSetAssociation.elementRemovedCase");

		// For an ordered oe the removed object is unreferenced first. Undo then records the
		// removal on this side's list at position, and the arm ends with a position-aware remove
		// event.
		if (JMIUtil.isOrdered(oe))
		{
			genUnrefThis(methName, "((" + oti + ")removedObject)", isComposite(te), refName);
			generateSetMarkerAttributes(oe);

			sif(" needUndo() ");
			line(
				"logItemRemoveAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) +
				",_removeAtMethod, _addAtMethod, removedObject, position);"
			);
			eif();

			if (_jmi.isGenerateContainerSupport())
			{
				sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") removedObject) ");
				line(
					"syncRelationRemoveAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
					"\", " + refName + ", (" + MDFObject.class.getCanonicalName() +
					") removedObject, position);"
				);
				eif();
			}

			sif("mdfNeedChangeLog()");
			line(
				"mdfChangeLogRelationRemoveAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
				"\", " + refName + ", getMDFObjectOrCreateProxyMDFObject(removedObject)" +
				", position, false);"
			);
			eif();

			generateModificationDocumentation(thisCls);
			// When oe's container carries FEATURE_CHANGE_CALLBACK, a strategy callback invocation
			// is emitted with the tag's values; otherwise none is emitted.
			if(_generator.hasTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK)) {
				final Tag tag = _generator.getTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK);
				final List<?> values = tag.getValues();

				genereateStrategyCallbackInvokation(values, oe, te, "removedObject");
			}

			sif("needEvent()");
			line("fireItemRemoveAt(" + refName + ", removedObject, position);");
			eif();
		}
		else
		{
			// For an unordered oe, undo and sync are recorded on the opposite list held by
			// removedObject, so this object's index in that list is needed.
			line(
				MDFListImpl.class.getCanonicalName() + " oppositeList = (" + MDFListImpl.class
					.getCanonicalName() + ")((" + oti + ")removedObject)." + JMIUtil.getter(_jmi.genName(te)) + ";"
			);
			// The index is computed before the genUnrefThis code, so it is read from the opposite
			// list as it stood before that code runs.
			line(
				"int index = oppositeList.indexOfUnmanagedList(" + genGetReferenceObjectForTimeSlice("this") + ");"
			);
			genUnrefThis(methName, "((" + oti + ")removedObject)", isComposite(te), refName);
			generateSetMarkerAttributes(oe);

			sif(" needUndo() ");
			// Both undo and container sync are emitted under index != -1, so nothing is recorded
			// for them when this object is absent from the opposite list.
			sif("index != -1");
			line(
				"logItemRemoveAt(oppositeList," +
				"_removeAtMethod, _addAtMethod, " + genGetReferenceObjectForTimeSlice("this") + ", index);"
			);
			eif();
			eif();

			if (_jmi.isGenerateContainerSupport())
			{
				sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") removedObject) ");
				sif("index != -1");
				line(
					"syncRelationRemoveAt((" + MDFObject.class.getCanonicalName() +
					") removedObject, " + refName + ", \"" + getRefName(te) + "\", " + genGetReferenceObjectForTimeSlice(
						"this"
					) + ", index" +
					");"
				);
				eif();
				eif();
			}

			sif("mdfNeedChangeLog()");
			if(isOrdered(te))
			line(
				"mdfChangeLogRelationRemove(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
				"\", \"" + getRefName(oe) + "\", getMDFObjectOrCreateProxyMDFObject(removedObject), false);"
			);
			else line(
				"mdfChangeLogRelationRemoveAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
				"\", \"" + getRefName(oe) + "\", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);"
			);
			eif();

			generateModificationDocumentation(thisCls);

			sif("needEvent()");
			line("fireItemRemove( \"" + getName(oe) + "\", removedObject ); //fired rolename changed to other side");
			eif();
		}

		// Structured sync registration and the final scope flag update follow both non-proxy
		// paths, so each path emits exactly one scope flag call.
		genStructuredSyncCheckRegistration(te, oe, "removedObject" );

		final boolean thisEndIsTypeOf2 = _generator.hasTag(te, MDFTag.TYPE_OF);
		final boolean otherEndIsTypeOf2 = _generator.hasTag(oe, MDFTag.TYPE_OF);
		line( "mdfInternalUpdateScopeFlagRemovedCase(removedObject," + isComposite(oe) + "," + isComposite(te) + "," + otherEndIsTypeOf2 + "," + thisEndIsTypeOf2 + ");");

		// The case block closes before break here, while the proxy branch breaks inside its own
		// condition.
		eblock();
		line("break;");
	}

	/**
	 * Emits the arm run after newElement joins the oe collection, in the same shape as
	 * elementRemovedCase. Each branch emits its own case header, block and proxy handling. The
	 * scope flag update, block close, structured sync registration and break follow both branches.
	 */
	public void elementAddedCase(AssociationEnd te, AssociationEnd oe)
	{
		if (JMIUtil.isOrdered(oe))
		{
			_jmi.genName(oe);
			line("case " + _jmi.genCollectionId(oe) + " : ");
			sblock();

			final String refName = NameUtil.getConstantName(JMIUtil.getName(oe));

			// A proxy records undo and an insert change log, updates the scope flag and breaks,
			// skipping the reference and event code below.
			sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);

			sif("needUndo()");
			line(
				"logProxyRelationCreated(\"" + getRefName(oe) + "\", (" +
				ABSTRACT_MDFOBJECT_PROXY + ")newElement" + ", position);"
			);
			eif();
			sif("mdfNeedChangeLog()");
			line(
				"mdfChangeLogRelationInsertAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
				"\", " + refName + ", getMDFObjectOrCreateProxyMDFObject(newElement)" +
				", position, false);"
			);
			eif();

			final boolean thisEndIsTypeOf = _generator.hasTag(te, MDFTag.TYPE_OF);
			final boolean otherEndIsTypeOf = _generator.hasTag(oe, MDFTag.TYPE_OF);
			line( "mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(oe) + "," + isComposite(te) + "," + otherEndIsTypeOf + "," + thisEndIsTypeOf + ");");

			line("break;");
			eif();

			final String methName = _jmi.genName(te);
			final String oti = _jmi.implType(oe.getType());

			// For an ordered oe the back reference is made with composite false and relation info
			// built from (oe, te). The unordered branch passes isComposite(te) and (te, oe)
			// instead.
			genRefThis(methName,
				"((" + oti + ")newElement)",
				false, refName, _jmi.getRelationInfoFullyQualified(oe, te),
				oe, te, "newElement"
			);
			generateSetMarkerAttributes(oe);

			sif("needUndo()");
			line(
				"logItemAddAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) +
				",_addAtMethod, _removeAtMethod, newElement, position);"
			);
			eif();

			if (_jmi.isGenerateContainerSupport())
			{
				sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
				line(
					"syncRelationInsertAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
					"\", " + refName + ", (" + MDFObject.class.getCanonicalName() +
					") newElement, position);"
				);
				eif();
			}

			sif("mdfNeedChangeLog()");
			line(
				"mdfChangeLogRelationInsertAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
				"\", " + refName + ", getMDFObjectOrCreateProxyMDFObject(newElement)" +
				", position, false);"
			);
			eif();

			generateModificationDocumentation(thisCls);
			if(_generator.hasTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK)) {
				final Tag tag = _generator.getTag(oe.getContainer(), MDFTag.FEATURE_CHANGE_CALLBACK);
				final List<?> values = tag.getValues();

				genereateStrategyCallbackInvokation(values, oe, te, "newElement");
			}

			sif(" needEvent() ");
			line("fireItemAddAt(" + refName + ", newElement, position);");
			eif();
		}
		else
		{
			_jmi.genName(oe);
			line("case " + _jmi.genCollectionId(oe) + " : ");
			sblock();

			final String refName = NameUtil.getConstantName(JMIUtil.getName(oe));

			sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);

			sif("needUndo()");
			line(
				"logProxyRelationCreated(\"" + getRefName(oe) + "\", (" +
				ABSTRACT_MDFOBJECT_PROXY + ")newElement" + ", position);"
			);
			eif();
			sif("mdfNeedChangeLog()");
			line(
				"mdfChangeLogRelationInsertAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
				"\", " + refName + ", getMDFObjectOrCreateProxyMDFObject(newElement)" +
				", position, false);"
			);
			eif();

			final boolean thisEndIsTypeOf = _generator.hasTag(te, MDFTag.TYPE_OF);
			final boolean otherEndIsTypeOf = _generator.hasTag(oe, MDFTag.TYPE_OF);
			line( "mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(oe) + "," + isComposite(te) + "," + otherEndIsTypeOf + "," + thisEndIsTypeOf + ");");

			line("break;");
			eif();

			final String methName = _jmi.genName(te);
			final String oti = _jmi.implType(oe.getType());

			genRefThis(methName, "((" + oti + ")newElement)", isComposite(te), refName, _jmi.getRelationInfoFullyQualified(te, oe), te, oe, "newElement" );
			generateSetMarkerAttributes(oe);

			// A set end logs and syncs without a position and fires fireItemAdd, while a list end
			// uses position-based calls. An oe that is neither set nor list gets only the
			// reference and marker code.
			if (JMIUtil.isSet(oe))
			{
				sif("needUndo()");
				line(
					"logItemAdd((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) +
					",_addMethod, _removeMethod, newElement);"
				);
				eif();

				if (_jmi.isGenerateContainerSupport())
				{
					sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
					line(
						"syncRelationAdd(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
						"\", " + refName + ", (" + MDFObject.class.getCanonicalName() +
						") newElement);"
					);
					eif();
				}

				sif("mdfNeedChangeLog()");
				line(
					"mdfChangeLogRelationAdd(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
					"\", " + refName + ", getMDFObjectOrCreateProxyMDFObject(newElement)" +
					", false);"
				);
				eif();

				generateModificationDocumentation(thisCls);
				sif(" needEvent() ");
				line("fireItemAdd(" + refName + ", newElement);");
				eif();
			}
			else if (JMIUtil.isList(oe))
			{
				sif("needUndo()");
				line(
					"logItemAddAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) +
					",_addAtMethod, _removeAtMethod, newElement, position);"
				);
				eif();

				if (_jmi.isGenerateContainerSupport())
				{
					sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
					line(
						"syncRelationInsertAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
						"\", " + refName + ", (" + MDFObject.class.getCanonicalName() +
						") newElement, position);"
					);
					eif();
				}

				sif("mdfNeedChangeLog()");
				line(
					"mdfChangeLogRelationInsertAt(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(te) +
					"\", " + refName + ", getMDFObjectOrCreateProxyMDFObject(newElement)" +
					", position, false);"
				);
				eif();

				generateModificationDocumentation(thisCls);
				sif(" needEvent() ");
				line("fireItemAddAt(" + refName + ", newElement, position);");
				eif();
			}
		}

		// Emitted after either branch, so every non-proxy path ends with one scope flag update
		// after its event code.
		final boolean thisEndIsTypeOf4 = _generator.hasTag(te, MDFTag.TYPE_OF);
		final boolean otherEndIsTypeOf4 = _generator.hasTag(oe, MDFTag.TYPE_OF);
		line( "mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(oe) + "," + isComposite(te) + "," + otherEndIsTypeOf4 + "," + thisEndIsTypeOf4 + ");");
		// Unlike the removal arm, the structured sync registration and break are emitted after the
		// case block closes.
		eblock();
		genStructuredSyncCheckRegistration(te, oe, "newElement" );
		line("break;");
	}

	/**
	 * Emits the member code for one end pair when isListSetAssociation accepts it and nothing
	 * otherwise; a GGenException from the helpers propagates to the caller.
	 */
	public void generateAssociationEnd(AssociationEnd te, AssociationEnd oe)
		throws GGenException
	{
		if (isListSetAssociation(te, oe))
		{
			// A lazy oe gets no field here. Otherwise a null field is declared, typed by
			// colType(oe) when ordered and as java.util.Collection when not, and its trailing
			// comment points to the getter.
			if( _generator.isLazyFeature( oe ) == false ) {
				_jmi.genCollectionId(oe);
				_jmi.genName(oe);
				line("// generated in " + getClass().getSimpleName() + "#generateAssociationEnd");
				if (JMIUtil.isOrdered(oe))
					sline("protected " + colType(oe) + " " + vname(oe) + " = null; // will be generated in " +
						"get" + JMIUtil.getter(_jmi.genName(oe)) + " (1)" );
				else
					sline("protected java.util.Collection " + vname(oe) + " = null; // will be generated in " +
						"get" + JMIUtil.getter(_jmi.genName(oe)) + " (2)" );
			}

			// The getter, container update and ref/unref pair are emitted for lazy and non-lazy
			// ends alike.
			generateGetter(oe);
			genUpdateMDFContainerForAssociationEnd(te, oe, false);
			line("// gen ref-unref structure");
			generateRefUnref(te, oe);
		}
	}

	/**
	 * Emits a public final ref method and a public final unref method for oe, each taking one
	 * argument of oe's type named __arg.
	 */
	private void generateRefUnref(final AssociationEnd te, final AssociationEnd oe)
	{
		// The cast requires te's container to be an Association; it is passed on to the link
		// support generators.
		final Association association = (Association) te.getContainer();

		final String methodName = _jmi.genName( oe );
		final String ot = _jmi.type( oe.getType() );

		line("public final void " + JMIUtil.ref(
			methodName,
			ot + " __arg"
		)
		);

		sblock();
		// With the TYPE_OF tag on oe, ref first calls evaluateChangeOfType(__arg, null), and unref
		// calls it with the arguments swapped.
		if (_generator.hasTag(oe, MDFTag.TYPE_OF))
		{
			line( "evaluateChangeOfType(__arg,null);");
		}
		line("// internal add (GenImplListSetAssociation)");
		line(
			MDFListImpl.class
				.getCanonicalName() + " list = ( " + MDFListImpl.class
				.getCanonicalName() + ")" + JMIUtil
				.getter(_jmi.genName(oe)) + ";"
		);

		// The bound check is emitted only in ref, ahead of internalAdd; unref removes without one.
		upperBoundsControl( oe, "list", "__arg" );

		line(
			"list.internalAdd( __arg );"
		);
		generateSetMarkerAttributes(oe);
		// Link support calls are emitted only when association meta access is enabled, in both ref
		// and unref.
		if (_jmi.isAssociationMetaAccess()) {
			generateAddLinkSupport(association);
		}
		eblock();


		line("public final void " + JMIUtil.unref(
			methodName,
			ot + " __arg"
		)
		);

		sblock();
		if (_generator.hasTag(oe, MDFTag.TYPE_OF))
		{
			line( "evaluateChangeOfType(null,__arg);");
		}
		line("// internal remove (GenImplListSetAssociation)");
		line(
				"((" + " " +
				MDFListImpl.class
					.getCanonicalName() + ")" + JMIUtil
					.getter(_jmi.genName(oe)) + ").internalRemove( __arg );"
			);
        generateSetMarkerAttributes(oe);
		if (_jmi.isAssociationMetaAccess()) {
			generateRemoveLinkSupport(association);
		}
		eblock();
	}


	/**
	 * Returns with no output unless container support is on and the pair is a list/set
	 * association. A multiple otherAssociationEnd is delegated to the list helper; any other makes
	 * generation fail with a RuntimeException naming its upper bound.
	 */
	@Override
	public void generateUpdateMDFContainerOfRelatedObjects(final AssociationEnd thisAssociationEnd,
														   final AssociationEnd otherAssociationEnd,
														   final Pair<List<MofContainer>, MofClass> specificOppositeType) {
		if (!_jmi.isGenerateContainerSupport() || !isListSetAssociation(thisAssociationEnd, otherAssociationEnd))
			return;
		// The emitted trace comment names the method and both ends, as "ThisType over thisEnd -
		// otherEnd to OtherType".
		line(
			"// generated by " + getClass().getSimpleName() +
				"#generateUpdateMDFContainerOfRelatedObjects: " +
				thisAssociationEnd.getType().getName() +
				" over " + thisAssociationEnd.getName() +
				" - " + otherAssociationEnd.getName() + " to " +
				otherAssociationEnd.getType().getName()
		);

		if (JMIUtil.isMultiple(otherAssociationEnd))
			generateListUpdateMDFContainerOfRelatedObjects(thisAssociationEnd, otherAssociationEnd, specificOppositeType);
		else
			throw new RuntimeException("cannot process: " + upper(otherAssociationEnd));
	}

	/**
	 * Follows the same guard and multiplicity rule as generateUpdateMDFContainerOfRelatedObjects,
	 * but delegates to the collection case helper.
	 */
	public void generateCaseUpdateMDFContainerFor(final AssociationEnd thisAssociationEnd,
										  final AssociationEnd otherAssociationEnd,
										  final Pair<List<MofContainer>, MofClass> specificOppositeType) {
		if (!_jmi.isGenerateContainerSupport() || !isListSetAssociation(thisAssociationEnd, otherAssociationEnd))
			return;
		line(
			"// generated by " + getClass().getSimpleName() +
				"#generateCaseUpdateMDFContainerFor: " +
				thisAssociationEnd.getType().getName() +
				" over " + thisAssociationEnd.getName() +
				" - " + otherAssociationEnd.getName() + " to " +
				otherAssociationEnd.getType().getName()
		);

		if (JMIUtil.isMultiple(otherAssociationEnd))
			generateCollectionCaseUpdateMDFContainerFor(thisAssociationEnd, otherAssociationEnd, specificOppositeType);
		else
			throw new RuntimeException("cannot process: " + upper(otherAssociationEnd));
	}

    /**
     * Follows the same guard and multiplicity rule, delegating a multiple otherAssociationEnd to
     * generateMorphRelatedList after a trace comment.
     */
    public void generateMorphRelated(final AssociationEnd thisAssociationEnd, final AssociationEnd otherAssociationEnd) {
        if (!_jmi.isGenerateContainerSupport() || !isListSetAssociation(thisAssociationEnd, otherAssociationEnd))
            return;
        line("// generated by " + getClass().getSimpleName() + "#generateMorphRelated");

        if (JMIUtil.isMultiple(otherAssociationEnd))
            generateMorphRelatedList(thisAssociationEnd, otherAssociationEnd);
        else
            throw new RuntimeException("cannot process: " + upper(otherAssociationEnd));
    }
}
