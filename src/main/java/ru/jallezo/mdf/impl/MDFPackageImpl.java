/*
 * Base for model packages. It resolves and caches the package's meta object on first request, and
 * leaves association lookups, namespace URI and verification unimplemented.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.IModelBridge;

import java.util.Collection;

import javax.jmi.model.Import;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFPackage;

public abstract class MDFPackageImpl extends MDFBaseObjectImpl implements MDFPackage {

  private RefObject metaobject;

  protected MDFPackageImpl() {
    super();
  }

  protected MDFPackageImpl( MDFOutermostPackageImpl r ) {
    super( r );
  }

  @Override
  public RefObject refMetaObject() {
    // Resolution is retried on each call while the result is still null, because only a found meta
    // object is cached.
    if( metaobject == null ) {
      RefPackage p = refImmediatePackage();
      // A package with no enclosing package looks up its MOF name among the metamodel's roots.
      if( p == null ) {
        MDFOutermostPackage _metamodel = repository.getMetaModel();
        if( _metamodel == null ) {
          IModelBridge<?, ?, ?, ?> bridge = mdfGetOutermostPackage().getBridge();
          String metamodelname = "<<unknown>>";
          // The error message names the bridge's metamodel definition, or <<unknown>> when there
          // is no bridge.
          if( bridge != null )
            metamodelname = bridge.getMetaModelDefinition();
          throw new RuntimeException( "the meta model is not loaded:" + metamodelname );
        }
        metaobject = MDFOutermostPackageImpl.lookup( _metamodel.getRoots(), mdfGetMofName() );
      }
      else {
        // A nested package finds its MOF name in the contents of the parent's meta object and
        // takes the imported namespace of the entry found.
        RefObject m = p.refMetaObject();
        if( m != null ) {
          Collection contents = (Collection)( (MDFObjectImpl)m ).mdfGetValue( "contents" );
          RefObject t = MDFOutermostPackageImpl.lookup( contents, mdfGetMofName() );
          if( t != null )
            metaobject = ( (Import)t ).getImportedNamespace();
        }
      }
    }
    return metaobject;
  }

  @Override
  public abstract String mdfGetMofName();

  @Override
  public Collection refVerify( boolean f ) {
    // Verification is not supported and always throws.
    throw new RuntimeException();
  }

  public MDFBaseObject getMetaObject( final Class<?> cls ) {
    return ( (MDFOutermostPackage)refOutermostPackage() ).getMetaObject( cls );
  }

  /**
   * Null is returned here and by the other association and namespace lookups below.
   */
  @Override
  public Collection refGetAllAssociations() {
    return null;
  }

  @Override
  public RefAssociation refGetAssociation( RefObject association ) {
    return null;
  }

  @Override
  public RefAssociation refGetAssociation( String associationName ) {
    return null;
  }

  @Override
  public String getNsURI() {
    return null;
  }
}
