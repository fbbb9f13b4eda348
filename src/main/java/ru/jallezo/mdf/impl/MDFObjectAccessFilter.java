/*
 * Collection filter that decides whether a value stays visible. Model objects pass only with read
 * access and some scope membership. Proxies pass by kind, and the no-read-access proxy passes only
 * when rights management is off.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

import com.elredor.generalStore.utilities.ICollectionFilter;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFObjectAccessFilter implements ICollectionFilter {

  private MDFOutermostPackageImpl _repository;

  public MDFObjectAccessFilter( final MDFOutermostPackageImpl repository ) {
    _repository = repository;
  }

  /* (non-Javadoc)
   * @see com.elredor.generalStore.utilities.ICollectionFilter#passes(java.lang.Object)
   */
  @Override
  public boolean passes( final Object value ) {
    if( value instanceof MDFObject ) {
      final MDFObject mdfObject = (MDFObject)value;
      // An object fails when it is unreadable, or when it is neither in scope, on the scope
      // boundary, nor navigable out of scope.
      if( !mdfObject.hasReadAccess() ||
          ( !mdfObject.mdfIsInScope() && !mdfObject.mdfIsInScopeBoundary() && !mdfObject.mdfIsOutOfScopeNavigable() ) )
        return false;
    }
    else {
      // Plain proxies and foreign outermost proxies pass unconditionally, and any other non-model
      // value is rejected.
      if( ( value instanceof MDFObjectProxy ) || ( value instanceof ForeignOutermostProxy ) ) {
        // may pass
      }
      else if( ( value instanceof MDFNoReadAccessProxy ) && ( !_repository.isRightsManagementActive() ) ) {
        // may pass
      }
      else
        return false;
    }

    return true;
  }

  /* (non-Javadoc)
   * @see com.elredor.generalStore.utilities.ICollectionFilter#detachModelReferences()
   */
  @Override
  public void detachModelReferences() {
    _repository = null;
  }

}
