/*
 * Base class for repository objects that ties each one to its outermost package, the repository,
 * and sends access-cache and status-flag calls there keyed by the object itself. Static helpers do
 * multiset differences, copies and read-only views of collections, sync a collection in place to a
 * target, look up declared methods by reflection, and match an object's name path by following its
 * "name" and "container" values. The NLS lookups build a dotted key from the model element and ask
 * the outermost package, or its meta model, for the text.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MofNLSUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructuralFeature;
import javax.jmi.reflect.DirectionEnum;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public abstract class MDFBaseObjectImpl extends GMDObject implements MDFBaseObject {

    /**
     * Every object keeps the same repository for its whole life; for the outermost package this
     * field points at the object itself.
     */
    protected final MDFOutermostPackageImpl repository;


    protected MDFBaseObjectImpl(MDFOutermostPackageImpl outermostPackage) {
      repository = outermostPackage;
    }

    /**
     * Used only by the outermost package: the cast makes this constructor throw ClassCastException
     * for any subclass that is not an MDFOutermostPackageImpl.
     */
    protected MDFBaseObjectImpl() {
      this.repository = ((MDFOutermostPackageImpl)this);
    }


    @Override
    public final MDFOutermostPackage mdfGetOutermostPackage() {
      return repository;
    }


    /*---- utilities ----*/
    protected static Collection bagdiff(Collection left, Collection right) {
      // Multiset difference: each element of right removes only one equal occurrence from the
      // copy, so left [a,a,b] minus right [a] gives [a,b]. Neither argument is changed.
      ArrayList rc = new ArrayList(left);
      Iterator i = right.iterator();
      while (i.hasNext())
          rc.remove(i.next());
      return rc;
    }

    /**
     * Plain set difference on a copy; the Set overload is picked by the static types of the
     * arguments, so sets passed as Collection go to the list-based version.
     */
    protected static Set bagdiff(Set left, Set right) {
      HashSet rc = new HashSet(left);
      rc.removeAll(right);
      return rc;
    }

    /**
     * Shallow copies: the new collection holds the same element references, so later changes to
     * col do not show up in it.
     */
    protected static Collection scopy(Collection col) { return new ArrayList(col); }

    protected static List scopy(List col) { return new ArrayList(col); }

    protected static Set scopy(Set col) { return new HashSet(col); }

    /**
     * Read-only views rather than copies: changes made through the original collection still show
     * through them.
     */
    protected static Collection ucopy(Collection col) { return Collections.unmodifiableCollection(col); }

    protected static Set ucopy(Set col) { return Collections.unmodifiableSet(col); }

    protected static List ucopy(List col) { return Collections.unmodifiableList(col); }



    /**
     * The 0, 1 and 2 suffixes give the number of parameter types in the signature being looked up.
     */
    protected static Method mdfGetMethod0(Class c, String name)
    {
       return mdfGetMethod(c, name, new Class[0]);
    }

    protected static Method mdfGetMethod1(Class c, String name, Class param)
    {
       return mdfGetMethod(c, name, new Class[]{param});
    }

    protected static Method mdfGetMethod2(Class c, String name, Class param1, Class param2)
    {
      return mdfGetMethod(c, name, new Class[]{param1, param2});
    }

    /**
     * getDeclaredMethod finds only methods declared in c itself, not inherited ones. Any failure
     * is printed and turned into null, so callers must check for null.
     */
    private static Method mdfGetMethod(Class c, String name, Class[] params)
    {
       try
       {
          return c.getDeclaredMethod(name, params);
       }
       catch(Exception ex)
       {
          System.err.println("initialization of "+c.getName()+" failes ("+name+")");
          ex.printStackTrace();
          return null;
       }

    }



    /**
     * Uses the direct container when there is one. Otherwise the parent is the container of the
     * import only when exactly one import refers to the namespace; with zero or several the result
     * is null.
     */
    public final static Namespace getNamespaceParent(Namespace namespace) {
      Namespace parent = namespace.getContainer();
      if (parent == null) {
        Collection<?> importer = namespace.getImporter();
        if (importer.size() == 1)
          parent = ((Import)importer.iterator().next()).getContainer();
      }
      return parent;
    }


    // test a name path object
    public final static boolean checkQualifiedName(RefObject ob, String n1) {
      // Names run from outermost to innermost, and the last one must equal this object's own
      // "name". ob must be an MDFObjectImpl, or the cast throws.
      return n1.equals(((MDFObjectImpl)ob).mdfGetValue("name"));
    }
    /**
     * For example, ("Model", "Class") is true when ob is named "Class" and its container is named
     * "Model". Containers above the last name checked are not looked at, and a null container
     * gives false.
     */
    public final static boolean checkQualifiedName(RefObject ob, String n1, String n2) {
      if (checkQualifiedName(ob, n2)) {
        RefObject container = (RefObject)((MDFObjectImpl)ob).mdfGetValue("container");
        if (container != null)
          return checkQualifiedName(container, n1);
      }
      return false;
    }
    /**
     * Unlike the other overloads this one takes Object, and it throws ClassCastException rather
     * than returning false when the argument is not a RefObject.
     */
    public final static boolean checkQualifiedName(Object ob1, String n1, String n2, String n3) {
      if (ob1 instanceof RefObject) {
        RefObject ob = (RefObject)ob1;
        RefObject container = (RefObject)((MDFObjectImpl)ob).mdfGetValue("container");
        if (container != null && checkQualifiedName(container, n1, n2))
          return checkQualifiedName(ob, n3);
        else
          return false;
      }
      else
        throw new ClassCastException ("the object is not a RefObject:" + ob1);
    }
    /**
     * Each longer overload checks the container against all names but the last, and then ob
     * against the last name, so the chain is matched from the inside out.
     */
    public final static boolean checkQualifiedName(RefObject ob, String n1, String n2, String n3, String n4) {
      RefObject container = (RefObject)((MDFObjectImpl)ob).mdfGetValue("container");
      if (container != null && checkQualifiedName(container, n1, n2, n3))
        return checkQualifiedName(ob, n4);
      else
        return false;
    }
    public final static boolean checkQualifiedName(RefObject ob, String n1, String n2, String n3, String n4, String n5) {
      RefObject container = (RefObject)((MDFObjectImpl)ob).mdfGetValue("container");
      if (container != null && checkQualifiedName(container, n1, n2, n3, n4))
        return checkQualifiedName(ob, n5);
      else
        return false;
    }
    public final static boolean checkQualifiedName(RefObject ob, String n1, String n2, String n3, String n4, String n5, String n6) {
      RefObject container = (RefObject)((MDFObjectImpl)ob).mdfGetValue("container");
      if (container != null && checkQualifiedName(container, n1, n2, n3, n4, n5))
        return checkQualifiedName(ob, n6);
      else
        return false;
    }
    public final static boolean checkQualifiedName(RefObject ob, String n1, String n2, String n3, String n4, String n5, String n6, String n7) {
      RefObject container = (RefObject)((MDFObjectImpl)ob).mdfGetValue("container");
      if (container != null && checkQualifiedName(container, n1, n2, n3, n4, n5, n6))
        return checkQualifiedName(ob, n7);
      else
        return false;
    }
    /**
     * Same match for any length: the last name is checked against ob, then names[i] against each
     * successive container walking outward. An empty array throws ArrayIndexOutOfBoundsException,
     * and a container chain shorter than the names gives false.
     */
    public final static boolean checkQualifiedName(RefObject ob, String[] names) {
      if (names[names.length-1].equals(((MDFObjectImpl)ob).mdfGetValue("name"))) {
        RefObject container = (RefObject)((MDFObjectImpl)ob).mdfGetValue("container");
        for (int i = names.length - 2; i >= 0; i--)
          if (container == null || !names[i].equals(((MDFObjectImpl)container).mdfGetValue("name")))
            return false;
          else
            container = (RefObject)((MDFObjectImpl)container).mdfGetValue("container");
        return true;
      }
      return false;
    }


    // the current and the computed elments of a collection have to be identical
    public final static void collectionSetting(Collection col, Collection newCol) {
         // Both differences are computed before col is changed, so they reflect its original
         // contents. Afterwards col holds the same elements and counts as newCol; two lists
         // also in the same order.
         Collection __removed = MDFBaseObjectImpl.bagdiff(col, newCol);
         Collection __added = MDFBaseObjectImpl.bagdiff(newCol, col);
         // Removal goes through col.remove, so a list loses the first equal occurrence of each
         // removed value. New values are appended at the end, which is why the order step below is
         // needed.
         for (Iterator i = __removed.iterator(); i.hasNext(); )
             col.remove(i.next());
         for (Iterator j = __added.iterator(); j.hasNext(); )
             col.add(j.next());
         if (col instanceof List && newCol instanceof List) {
             // each value out of place is moved to its place, through the list's own remove and add
             List list = (List) col, newList = (List) newCol;
             // Example: col [a,b,c] and newCol [c,a,b] give no removals or additions. At k=0, c is
             // found later at index 2, so it is moved to the front, giving [c,a,b]. At k=1 and k=2
             // the values already match.
             for (int k = 0; k < list.size() && k < newList.size(); k++)
                 if (!newList.get(k).equals(list.get(k)) && list.lastIndexOf(newList.get(k)) > k)
                     list.add(k, list.remove(list.lastIndexOf(newList.get(k))));
         }
    }
   
   /**
    * Uses this object as the element when it is itself a ModelElement, otherwise its meta object.
    * The text is looked up by the dotted full name, with the simple name as the second argument.
    */
   public String refNLSName() {
      ModelElement self;
      if(this instanceof ModelElement) {
        self = (ModelElement)this;
      }
      else {
        self = (ModelElement) refMetaObject();
      }
      String name = getFullName(self);
      name = ( (MDFObject) self).mdfGetOutermostPackage().refNLSName(name, self.getName());
      return name;
   }

   /**
    * Example: an attribute "size" in class "Box" in package "Shapes" gives "Shapes.Box.size", and
    * "Box" itself gives "Shapes.Box". An element with no container gives just its own name.
    */
   private String getFullName(ModelElement theSelf) {
     String name = "";
     if(theSelf.getContainer() instanceof MofPackage || theSelf.getContainer() == null) {
       name = "";
     }
     else {
       // This is reached only when the container is not a package, and it assumes that container
       // has a container of its own.
       name = theSelf.getContainer().getContainer().getName() + ".";
     }
     String className = "";
     if(theSelf.getContainer()!=null) {
        className = theSelf.getContainer().getName() + ".";
     }
     name = name + className + theSelf.getName();
     return name;
   }

   public String refNLSName(RefEnum theEnum) {
     String name = "";
     // Each part of the enum's type name is added with a trailing dot, for example ["Pkg","Color"]
     // gives "Pkg.Color." before the literal is appended.
     for(Iterator iterator = theEnum.refTypeName().iterator(); iterator.hasNext(); ) {
       String pack = (String)iterator.next();
       name = name + pack + ".";
     }
     name = name + MofNLSUtil.convertEnumLiteralCharactersToJavaIdentifiers(theEnum.toString());
     // Enum literals are resolved through the meta model of this object's repository, with the raw
     // literal text as the second argument.
     name = mdfGetOutermostPackage().getMetaModel().refNLSName(name, theEnum.toString());
     return name;
   }

   public String refNLSName(RefEnum refEnum, DirectionEnum direction) {
     String nlsName = refNLSName(refEnum);
     return getDirectionBasedNLSName(direction, nlsName);
   }

   private String getDirectionBasedNLSName(DirectionEnum direction, String nlsName) {
     // The NLS text must contain DirectionEnum.DIRECTION_SEPARATOR, otherwise
     // IllegalArgumentException is thrown.
     int dollarIndex = nlsName.indexOf(DirectionEnum.DIRECTION_SEPARATOR);
     if(dollarIndex == -1){
       throw new IllegalArgumentException(DirectionEnum.DIRECTION_SEPARATOR.toLowerCase() + " expexcted");
     }
     // FORWARD takes the text before the separator. Any other direction takes the text that starts
     // three characters after the separator's position.
     return (direction == DirectionEnum.FORWARD) ? nlsName.substring(0, dollarIndex) : nlsName.substring(dollarIndex + 3);
   }

   public String refNLSName(String refEnumLiteral, DirectionEnum direction) {
      String nlsName = refNLSName(refEnumLiteral);
      return getDirectionBasedNLSName(direction, nlsName);
   }

   // type признак
   // либо enumeratiedType, либо текстовой атрибут
   public String refNLSName(String theFeatureName) {
      // Which kind of element this is decides how the feature name is read: as an enum literal, as
      // a package-level key, or as the name of an attribute or reference of a class.
      ModelElement self;
      if(this instanceof ModelElement) {
        self = (ModelElement)this;
      }
      else {
        self = (ModelElement) refMetaObject();
      }
      if(self instanceof EnumerationType) {
        String enumName = getFullName((ModelElement)this) + "." + MofNLSUtil.convertEnumLiteralCharactersToJavaIdentifiers(theFeatureName);
        return mdfGetOutermostPackage().refNLSName(enumName, theFeatureName);
      }
      else if (self instanceof MofPackage) {
        return mdfGetOutermostPackage().getMetaModel().refNLSName(theFeatureName,  theFeatureName);
      }
      else if(self instanceof MofClass) {
        // The class itself is searched first, then its supertypes depth-first. The first
        // structural feature with a matching name, anywhere in that order, supplies the text.
        List allClasses = collectAllSuperClasses((MofClass)self);
        for (Iterator iterator = allClasses.iterator(); iterator.hasNext(); ) {
          MofClass clazz = (MofClass)iterator.next();
          for(Iterator iter = clazz.getContents().iterator(); iter.hasNext(); ) {
            Object o = iter.next();
            if(o instanceof StructuralFeature) {
              StructuralFeature att = (StructuralFeature)o;
              if(att.getName().equals(theFeatureName)) {
                return att.refNLSName();
              }
            }
          }
        }
      }
      // When nothing matches, the name is returned in brackets, for example "size" gives "[size]".
      return "[" + theFeatureName + "]";
   }

   /**
    * Lists the class first and then each supertype's own list, in preorder. A class reached
    * through two inheritance paths appears twice; this is harmless here, because the caller stops
    * at the first match.
    */
   private List collectAllSuperClasses(MofClass theClass) {
     List result = new ArrayList();
     result.add(theClass);
     for (Iterator iterator = theClass.getSupertypes().iterator(); iterator.hasNext(); ) {
       MofClass mofClass = (MofClass)iterator.next();
       result.addAll(collectAllSuperClasses(mofClass));
     }
     return result;
   }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }
    public Object refInvokeOperation(RefObject requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Object refInvokeOperation(String requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }
    public Collection refVerify(boolean f) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");

    }

    /**
     * These cache methods keep no state in the object. The repository stores each flag keyed by
     * this object and, for the overloads that take one, by an attribute name.
     */
    public boolean hasReadAccessCached()
    {
        return  repository.hasReadAccessCached(this);
    }

    protected void setReadAccessCache(boolean hasReadAccess)
    {
        repository.setReadAccessCached(this, hasReadAccess);
    }

    protected boolean hasWriteAccessCached()
    {
        return  repository.hasWriteAccessCached(this);
    }

    protected void setWriteAccessCached(boolean writeAccess)
    {
        repository.setWriteAccessCached(this, writeAccess);
    }

    protected void setReadAccessCached(boolean readAccess, String attribute)
    {
        repository.setReadAccessCached(this, readAccess, attribute);
    }

    protected boolean hasReadAccessCached(String attribute)
    {
        return  repository.hasReadAccessCached(this, attribute);
    }

    protected void setWriteAccessCached(boolean writeAccess, String attribute)
    {
        repository.setWriteAccessCached(this, writeAccess, attribute);
    }

    protected boolean hasWriteAccessCached(String attribute)
    {
        return  repository.hasWriteAccessCached(this, attribute);
    }
    
    protected void setWriteAccessIfNoLockedCached(boolean writeAccessIfCheckedOut, String attribute)
    {
        repository.setWriteAccessIfNoLockedCached(this, writeAccessIfCheckedOut, attribute);
    }
    
    protected boolean hasWriteAccessIfNoLockedCached(String attribute)
    {
       return  repository.hasWriteAccessIfNoLockedCached(this, attribute);
    }

    protected void setExplicitWriteAccessCached(boolean hasExplicitWriteAccess, String attribute)
    {
    	repository.setExplicitWriteAccessCached(this, hasExplicitWriteAccess, attribute);
    }

    protected boolean hasExplicitWriteAccessCached(String attribute)
    {
    	return repository.hasExplicitWriteAccessCached(this, attribute);
    }	

    /**
     * The repository records the old and new status so that this flag change can be undone later.
     */
    protected void logFlagSet(int objectStatusFlag, boolean oldStatus, boolean newStatus)
    {
    	repository.enlistObjectStatusFlagUndo(this, objectStatusFlag, oldStatus, newStatus);
    }

    // notifies the repository only when the flag actually changes
    protected void notifyFlagSet(int objectStatusFlag, boolean oldStatus, boolean newStatus)
    {
	    if(oldStatus != newStatus)
	    {
	      repository.notifyGMDObjectFlagChanged(this, objectStatusFlag, oldStatus, newStatus);
	    }
    }

}
