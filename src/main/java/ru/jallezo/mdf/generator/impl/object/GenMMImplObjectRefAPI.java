/*
 * Emits the Java source text of the reflective methods for a generated object implementation
 * class, using the line and block helpers inherited from the base generator. generate runs the
 * same sequence whether or not the class has supertypes: refGetValue, refSetValue, the featured
 * methods, refGetClass. refGetValue and refSetValue each walk the class's own contents, emit one
 * name-check branch per attribute or reference, and end by delegating to the superclass method for
 * any other feature.
 */
package ru.jallezo.mdf.generator.impl.object;

import java.util.Iterator;

import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * Generates for MDFObjectImpl:
 *   genRefMetaObject
 *   genRefGetClass
 *   genQualifiedNameBlockForRefSetValue
 *   genRefSetValue
 *   genRefGetValue
 */
public class GenMMImplObjectRefAPI extends GenMMImplObject
{

  public GenMMImplObjectRefAPI( CommonState state, MofClass thisCls )
  {
    super(state, thisCls);
  }

  public void generate()
  {
    if ( superTypes(thisCls).size() == 0 )
    {
      rootAbstractMethods();
    }
    else
    {
      leafAbstractMethods();
    }
  }

  private void rootAbstractMethods()
  {
    genRefGetValue();
    genRefSetValue();
    refFeaturedMethods(thisCls);
    refBaseObjectMethods();
    genRefGetClass();
  }

  private void refBaseObjectMethods()
  {
    genRefMetaObject();
  }

  /**
   * Generates nothing.
   */
  private void genRefMetaObject()
  {
  }

  /**
   * Emits a refGetClass that looks up the metaclass only on its first call and caches it in
   * _metaClass. The class literal it passes is built as interface package, then ".", then
   * interface name followed by "Class".
   */
  private void genRefGetClass()
  {
    line("public " + REF_CLASS + " refGetClass()");
    sblock();
    sif("_metaClass == null");
    line(
      "_metaClass = (" + MDF_CLASS + ")repository.getMetaObject( "
      + _jmi.javaInterfacePackage(thisCls.getContainer()) + "."
      + _jmi.nameOfInterface(thisCls) + "Class.class );"
    );
    eif();
    line("return _metaClass;");
    eblock();
  }

  private void genQualifiedNameBlockForRefSetValue( Reference ref )
  {
    // The emitted condition compares the incoming feature with this reference's qualified name.
    pelseIf( MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList(ref) + " )");

    if(JMIUtil.isMultiple(ref))
    {
      // Multi-valued ends get the new collection passed with the current collection from the
      // getter, rather than a setter call.
      line("collectionSetting(" + JMIUtil.getter(_jmi.genName(ref.getReferencedEnd())) + ", (java.util.Collection)value);");
    }
    else
    {
      line(
        JMIUtil.setter(
          _jmi.genName(ref.getReferencedEnd()),
          "(" + _jmi.type(ref.getType()) + ") value"
        ) + ";"
      );
    }
    eif();
    // The trailing "else " joins the next feature's branch, or the final super-call block, onto
    // this chain.
    sline("else ");
  }

  private void genQualifiedNameBlockForRefSetValue( Attribute at )
  {
    pelseIf( MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList(at) + " )");

    if ( JMIUtil.isMultiple(at) )
    {
      // Multi-valued attributes are filled from the value through their getter's collection, as
      // for references.
      line("collectionSetting(" + JMIUtil.getter(_jmi.genName(at)) + ", (java.util.Collection)value);");
    }
    else
    {
      // Single-valued attributes go through the attribute's mutator, with the value cast to the
      // attribute's Java type.
      line(
        JMIUtil.mutator(
          at,
          "(" + _jmi.type(at) + ") value"
        ) + ";"
      );
    }
    eif();
    sline("else ");
  }

  private void genRefSetValue()
  {
    line("public void refSetValue(" + REF_OBJECT + " feature, Object value)");
    sblock();
    // Opens the line that the first branch continues.
    sline();
      for ( Iterator<?> i = thisCls.getContents().iterator(); i.hasNext(); )
      {
        Object o = i.next();
        // INTERNAL-tagged and non-instance attributes get no branch, so setting them reaches
        // super.refSetValue.
        if ( isInstanceLevelAttribute(o) &&
          !_generator.hasTag((ModelElement) o, MDFTag.INTERNAL)
        )
        {
          Attribute at = (Attribute) o;
          genQualifiedNameBlockForRefSetValue(at);
        }
        else
        if ( o instanceof Reference )
        {
          genQualifiedNameBlockForRefSetValue((Reference) o);
        }
      }
      println();
      // This block is the final else of the chain; with no eligible features it stands alone after
      // the opened line.
      sblock();
      line("super.refSetValue( feature, value  );");
      eblock();
    eblock();
  }

  private void genRefGetValue()
  {
    line("public Object refGetValue(" + REF_OBJECT + " feature)");
    sblock();
    for ( Iterator<?> i = thisCls.getContents().iterator(); i.hasNext(); )
    {
      Object o = i.next();
      if ( isInstanceLevelAttribute(o) )
      {
        Attribute at = (Attribute) o;

        // INTERNAL attributes are left to the superclass lookup.
        if ( _generator.hasTag(at, MDFTag.INTERNAL) )
        {
          continue;
        }

        sif(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList(at) + ")");

        // Dual-type attributes are returned directly, collection or not; all other types go
        // through the autoboxing conversion for their type.
        if ( JMIUtil.isDualType(at.getType()) && !JMIUtil.isCollection(at))
        {
          line("return " + JMIUtil.accessor(at) + ";");
        }
        else if( JMIUtil.isDualType(at.getType()) && JMIUtil.isCollection(at) )
        {
          line("return " + JMIUtil.accessor(at) + ";");
        }
        else 
        {
          line(
            "return " + convertExpressionToAutoBoxedObject(
              at.getType(), 
              JMIUtil.accessor(
                at
              )
            ) + ";"
          );
        }

        eif();
      }
      // This check is a separate if, so an attribute that was skipped still falls through to it.
      if ( o instanceof Reference )
      {
        Reference ref = (Reference) o;
        sif(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList(ref) + ")");
        line("return " + JMIUtil.accessor(ref) + ";");
        eif();
      }
    }
    // Features not matched by any emitted branch reach the superclass implementation.
    line("return super.refGetValue(feature);");
    eblock();
  }

  private void leafAbstractMethods()
  {
    rootAbstractMethods();
  }

}
