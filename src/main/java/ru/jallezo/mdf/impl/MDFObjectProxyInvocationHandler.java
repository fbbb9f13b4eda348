/*
 * Backs dynamic proxies that stand in for model objects in events, answering a fixed set of
 * methods by name, either from the wrapped proxy or with constants. Kind, identity, UUID and XMI
 * ID come from the wrapped proxy. Removal state is always false, and composite, outermost package
 * and interface class are null. Any other method name throws UnsupportedOperationException.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxyKind;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MDFObjectProxyInvocationHandler implements InvocationHandler {

  private AbstractMDFObjectProxy _wrappedProxy;

  public MDFObjectProxyInvocationHandler( AbstractMDFObjectProxy wrappedProxy ) {
    _wrappedProxy = wrappedProxy;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {

    switch( method.getName() ) {

      case "mdfGetMDFObjectProxyKind":
        return _wrappedProxy.getProxyKind();

      case "refIsRemoved":
        return false;

      case "refImmediateComposite":
        return null;

      case "mdfGetQualifiedType":
        if( _wrappedProxy.getProxyKind().equals( MDFObjectProxyKind.NO_READ_ACCESS ) )
          return "MDFNoReadAccessProxy";
        else if( _wrappedProxy.getProxyKind().equals( MDFObjectProxyKind.PROXY ) )
          return "MDFObjectProxy";
        else if( _wrappedProxy.getProxyKind().equals( MDFObjectProxyKind.FOREIGN_OUTERMOST ) )
          return "ForeignOutermostProxy";
        // A kind matching none of the three falls out of the switch and ends in the exception
        // below.
        break;

      case "toString":
        return _wrappedProxy.toString();

      case "equals":
        // When the argument is another proxy with this handler, its wrapped proxy is compared
        // instead, so two proxies over equal wrapped proxies are equal.
        Object other = args[0];
        if( other != null && Proxy.isProxyClass( other.getClass() )
            && Proxy.getInvocationHandler( other ) instanceof MDFObjectProxyInvocationHandler )
          other = ( (MDFObjectProxyInvocationHandler) Proxy.getInvocationHandler( other ) )._wrappedProxy;
        return _wrappedProxy.equals( other );

      case "hashCode":
        return _wrappedProxy.hashCode();

      case "mdfGetOutermostPackage":
        return null;

      case "mdfGetInterfaceClass":
        return null;

      case "getUUID":
        return _wrappedProxy.getUuid();

      case "getXMIID":
        return _wrappedProxy.getXmiid();

    }

    throw new UnsupportedOperationException( method.getName() + " is not supported for MDFObject event proxies" );
  }

}
