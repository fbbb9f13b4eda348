/*
 * Holds the identity of a model object behind a proxy, its UUID and XMI id (both changeable),
 * together with scope flags, and leaves subclasses to report a proxy kind and a serialization
 * identifier. A new proxy starts with its scope state unknown. Setting either scope flag marks the
 * state known, and setUnknownScopeState can mark it unknown again. buildProxy turns a stored
 * identifier back into a proxy.
 */
package vellavex.mdf;

import java.io.Serializable;

public abstract class AbstractMDFObjectProxy implements Serializable
{
   private static final long serialVersionUID = 3815067489516312875L;
   
   private String _uuid;
   
   private String _xmiid;
   
   private boolean _inScope;
   
   private boolean _inScopeBoundary;
   
   public static final short MDFNoReadAccessProxyIDENTIFIER = 1;
   
   public static final short MDFObjectProxyIDENTIFIER = 2;
   
   public static final short ForeignOutermostProxyIDENTIFIER = 4;
   
   private boolean _unknownScopeState;
   
   public AbstractMDFObjectProxy(String _uuid, String _xmiid)
   {
      this._uuid = _uuid;
      this._xmiid = _xmiid;
      
      this._unknownScopeState = true;
   }
   
   public String getUuid()
   {
      return _uuid;
   }
   
   public String getXmiid() 
   {
      return _xmiid;
   }
   
   @Override 
   public String toString() 
   {
      return "UUID: " + _uuid + " / XMIID: " + _xmiid;
   }
   
   // Also returns true while the scope state is unknown.
   public boolean isInScope() 
   {
      // Example: a fresh proxy gives true because the state is unknown; after only
      // setInScopeBoundary(true), _inScope is still false and the state is known, so this gives
      // false.
      if (!_inScope && !_unknownScopeState)
      {
         return false;
      }
      
      return true;
   }
   
   public boolean isInScopeBoundary() 
   {
      return _inScopeBoundary;
   }
   
   public void setInScope(boolean inScope) 
   {
      this._inScope = inScope;
      
      // Any explicit scope value, true or false, ends the unknown state, so later isInScope calls
      // follow _inScope alone.
      _unknownScopeState = false;
   }
   
   public void setInScopeBoundary(boolean inScopeBoundary) 
   {
      this._inScopeBoundary = inScopeBoundary;
      
      _unknownScopeState = false;
   }
   
   public void setUnknownScopeState(boolean unknownScopeState)
   {
      this._unknownScopeState = unknownScopeState;
   }

   public abstract short getSerializationIdentifier();
   
   public abstract MDFObjectProxyKind getProxyKind();
   
   public static AbstractMDFObjectProxy buildProxy(short identifier, String uuid, String xmiId) 
   {
      // Only identifiers 1 and 2 are mapped; every other value, including the foreign outermost
      // identifier, ends in the RuntimeException below.
      if (identifier == MDFNoReadAccessProxyIDENTIFIER)
      {
         return new MDFNoReadAccessProxy(uuid, xmiId);
      }
      else if (identifier == MDFObjectProxyIDENTIFIER)
      {
         return new MDFObjectProxy(uuid, xmiId);
      }
     
      throw new RuntimeException("Proxy not available.");
   }
   
   public void changeUuid(String newUUID) 
   {
      // ForeignOutermostProxy hashes on the UUID and XMI id, so changing either while such a proxy
      // is in a hash-based collection leaves it filed under its old hash.
      _uuid = newUUID;
   }
   
   public void changeXmiId(String newXmiId) 
   {
      _xmiid = newXmiId;
   }
}
