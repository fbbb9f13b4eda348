package vellavex.core.mm.container;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Common implementation of {@link MContainerType} and {@link MContainerInstance}: name, UUID, root,
 * contained elements, parent and child containers of a container, and the switch of its
 * synchronization.
 *
 * @param <T_RootType>
 *           type of the rootElement of the container.
 */
public abstract class MContainerImpl<T_RootType extends MDFObject> implements MContainer<T_RootType> {

   protected final MDFOutermostPackage _outermostPackage;

   protected String _uuid;

   protected String _name;

   protected T_RootType _root;

   /**
    * contained elements, created on first use.
    */
   protected Set<MDFObject> _contained;

   protected Set<MContainer<?>> _childContainer;

   protected MContainer<?> _parentContainer;

   protected int _localReuseSequence = -1;

   /**
    * counts the nested deactivations of the synchronization; synchronization is active at 0.
    */
   private int _synchronizationDeactivations;

   protected MContainerImpl(final MDFOutermostPackage outermostPackage) {
      _outermostPackage = outermostPackage;
   }

   @Override
   public MDFOutermostPackage mdfGetOutermostPackage() {
      return _outermostPackage;
   }

   @Override
   public String getUUID() {
      return _uuid;
   }

   @Override
   public void setUUID(final String newUUID) {
      _uuid = newUUID;
   }

   @Override
   public String mdfGetName() {
      return _name;
   }

   @Override
   public void mdfSetName(final String name) {
      _name = name;
   }

   @Override
   public T_RootType mdfGetRoot() {
      return _root;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void mdfSetRoot(final MDFObject contained) {
      _root = (T_RootType) contained;
   }

   @SuppressWarnings("unchecked")
   @Override
   @Deprecated
   public Class<T_RootType> mdfGetRootType() {
      return _root == null ? null : (Class<T_RootType>) _root.getClass();
   }

   /**
    * Creates the set of contained elements for the expected number of elements, if there is none yet.
    */
   public void ensureContainedSetCreated(final int expectedSize) {
      if (_contained == null) {
         _contained = new LinkedHashSet<MDFObject>(Math.max(4, expectedSize * 4 / 3 + 1));
      }
   }

   /**
    * Adds an element without any check, as the deserialization does.
    */
   public void unsynchronizedUnsafeAddContainedElement(final MDFObject element) {
      ensureContainedSetCreated(0);
      _contained.add(element);
   }

   @Override
   public Collection<MDFObject> mdfGetContained() {
      if (_contained == null) {
         return Collections.emptySet();
      }
      return Collections.unmodifiableSet(_contained);
   }

   @Override
   public boolean mdfAddContainedElement(final MDFObject element) {
      if (element == null) {
         return false;
      }
      ensureContainedSetCreated(0);
      return _contained.add(element);
   }

   @Override
   public boolean mdfAddAllToContainedElement(final Collection<? extends MDFObject> elements) {
      ensureContainedSetCreated(elements.size());
      boolean changed = false;
      for (final MDFObject element : elements) {
         changed |= mdfAddContainedElement(element);
      }
      return changed;
   }

   @Override
   public boolean mdfRemoveContainedElement(final MDFObject element) {
      return _contained != null && _contained.remove(element);
   }

   @Override
   public boolean mdfRemoveAllFromContainedElement(final Collection<? extends MDFObject> elements) {
      return _contained != null && _contained.removeAll(elements);
   }

   @Override
   public void mdfRemoveAllContainedElement() {
      if (_contained != null) {
         _contained.clear();
      }
   }

   @Override
   public int mdfGetContainedSize() {
      return _contained == null ? 0 : _contained.size();
   }

   /**
    * The contained element whose UUID has the given object UUID (type UUID).
    */
   @Override
   public MDFObject mdfGetElementByTypeUUID(final String typeUUID) {
      if (_contained == null || typeUUID == null) {
         return null;
      }
      for (final MDFObject element : _contained) {
         if (element.getUUID() != null && typeUUID.equals(SyncContainerUtility.parseUUID(element).getObjectUUID())) {
            return element;
         }
      }
      return null;
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T_DestinationRootType extends MDFObject> MContainer<T_DestinationRootType> castTo(final Class<T_DestinationRootType> destinationRootClass) {
      if (_root != null && !destinationRootClass.isInstance(_root)) {
         throw new ClassCastException(_root.getClass().getName() + " is no " + destinationRootClass.getName());
      }
      return (MContainer<T_DestinationRootType>) this;
   }

   /**
    * Adds the child container; the child gets this container as parent (and leaves its old parent).
    */
   @Override
   public boolean mdfAddChildContainer(final MContainer<?> containerChild) {
      if (_childContainer == null) {
         _childContainer = new HashSet<MContainer<?>>();
      }
      final boolean added = _childContainer.add(containerChild);
      if (containerChild.mdfGetParentContainer() != this) {
         containerChild.mdfSetParentContainer(this);
      }
      return added;
   }

   /**
    * Removes the child container; if this container was its parent, it has no parent afterwards.
    */
   @Override
   public boolean mdfRemoveChildContainer(final MContainer<?> containerChild) {
      final boolean removed = _childContainer != null && _childContainer.remove(containerChild);
      if (removed && containerChild.mdfGetParentContainer() == this) {
         containerChild.mdfSetParentContainer(null);
      }
      return removed;
   }

   @Override
   public Collection<MContainer<?>> mdfGetChildContainer() {
      if (_childContainer == null) {
         return Collections.emptySet();
      }
      return new ArrayList<MContainer<?>>(_childContainer);
   }

   /**
    * Sets the parent container; this container moves from the child containers of the old parent to
    * those of the new one.
    */
   @Override
   public void mdfSetParentContainer(final MContainer<?> parentContainer) {
      if (_parentContainer == parentContainer) {
         return;
      }
      final MContainer<?> oldParent = _parentContainer;
      _parentContainer = parentContainer;
      if (oldParent != null) {
         oldParent.mdfRemoveChildContainer(this);
      }
      if (parentContainer != null) {
         parentContainer.mdfAddChildContainer(this);
      }
   }

   @Override
   public MContainer<?> mdfGetParentContainer() {
      return _parentContainer;
   }

   @Override
   public int mdfGetLocalReuseSequence() {
      return _localReuseSequence;
   }

   @Override
   public void mdfSetLocalReuseSequence(final int currentSequence) {
      _localReuseSequence = currentSequence;
   }

   /**
    * Rough size of this container: the object, its references and its sets.
    */
   @Override
   public long calcualateMemoryUsage() {
      long result = 64;
      if (_contained != null) {
         result += 48 + 40L * _contained.size();
      }
      if (_childContainer != null) {
         result += 48 + 40L * _childContainer.size();
      }
      return result;
   }

   /**
    * Takes this container out of the structure: it leaves its parent, its children lose it as parent
    * and it is deregistered from the repository.
    */
   public void mdfInternalRemoveContainer() {
      mdfSetParentContainer(null);
      for (final MContainer<?> child : mdfGetChildContainer()) {
         mdfRemoveChildContainer(child);
      }
      deregisterAtRepository();
   }

   /**
    * Removes this container from the containers the repository knows.
    */
   protected abstract void deregisterAtRepository();

   public void activateSynchronization() {
      if (_synchronizationDeactivations > 0) {
         _synchronizationDeactivations--;
      }
   }

   public void deactivateSynchronization() {
      _synchronizationDeactivations++;
   }

   public boolean synchronizationDisabled() {
      return _synchronizationDeactivations > 0;
   }

   /**
    * A shallow copy with its own sets of contained elements and child containers and without parent.
    */
   @SuppressWarnings("unchecked")
   @Override
   public MContainerImpl<T_RootType> clone() {
      try {
         final MContainerImpl<T_RootType> result = (MContainerImpl<T_RootType>) super.clone();
         result._contained = _contained == null ? null : new LinkedHashSet<MDFObject>(_contained);
         result._childContainer = null;
         result._parentContainer = null;
         result._synchronizationDeactivations = 0;
         return result;
      } catch (final CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[" + _name + ", " + _uuid + "]";
   }
}
