/*
 * Serves as the base for model objects that expose features by name, keeps their change listeners,
 * and routes undo records and change events through the inherited `repository`. The generic
 * name-based accessors know only the UUID and XMIID features and throw IllegalArgumentException
 * for any other name, so subclasses override them for their own features. The log* helpers record
 * undo/redo method pairs only when the repository has an undo manager and is undoable. The fire*
 * helpers build MDFFeatureEvent objects and hand them to the repository for scheduling unless its
 * event policy is DISABLED. The listener list is guarded by the object's monitor.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AttributeKind;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;

public abstract class MDFFeaturedImpl extends MDFBaseObjectImpl implements MDFFeatured {
  /**
   * Feature name accepted by mdfSetValue, mdfGetValue and mdfGetFeatureType alongside __UUID.
   */
  public static final String XMIID = "XMIID";

  public static final String __UUID = "UUID";

  /**
   * Created on the first listener and set back to null when the last one is removed, so null means
   * no listeners.
   */
  private List<MDFFeatureListener> _listeners = null;

  /**
   * A shared zero-length array; being empty it cannot be modified and can be reused freely.
   */
  protected static final Object[] OBJ0 = new Object[]{};

  protected MDFFeaturedImpl(MDFOutermostPackageImpl outermostPackage) {
    super(outermostPackage);
  }

  protected MDFFeaturedImpl() {
  }

  /**
   * Only the two built-in names are handled; the value is cast to String, so a non-String value
   * fails with ClassCastException, and any other name throws with the name as message.
   */
  public void mdfSetValue(String feature, Object value) {
    if (__UUID.equals(feature)) {
      mdfSetUUID((String) value);
      return;
    }
    if (XMIID.equals(feature)) {
      mdfSetXmiId((String) value);
      return;
    }
    throw new IllegalArgumentException(feature);
  }

  /**
   * Default does nothing, so setting UUID through mdfSetValue has no effect unless a subclass
   * overrides this.
   */
  public void mdfSetUUID(String uuid) {
  }

  /**
   * Задаёт XMI-id объекта. По умолчанию ничего не делает.
   *
   * @param xmiId XMI-id объекта.
   */
  public void mdfSetXmiId(String xmiId) {
  }

  public Object mdfGetValue(String feature) {
    if (__UUID.equals(feature)) {
      return mdfGetUUID();
    }
    if (XMIID.equals(feature)) {
      // XMIID is produced by mdfGenXmiId rather than read from a stored value; unless a subclass
      // overrides that method, this throws RuntimeException.
      return mdfGenXmiId();
    }
    throw new IllegalArgumentException(feature);
  }

  /**
   * Генерирует Xmi-Id для объектов. Должен быть реализован в подклассе.
   *
   * @return значение XMI id
   */
  public String mdfGenXmiId() {
    throw new RuntimeException("do impl in a subclass");
  }

  /**
   * Возвращает UUID объекта. Должен быть реализован в подклассе.
   *
   * @return значение UUID
   */

  public String mdfGetUUID() {
    throw new RuntimeException("do impl in a subclass");
  }

  /**
   * This and the following feature accessors accept no feature at this level and always throw with
   * the feature name; subclasses override them for the features they define.
   */
  public Object mdfGetValueAt(String feature, int position) {
    throw new IllegalArgumentException(feature);
  }

  public void mdfAddValue(String feature, Object value) {
    throw new IllegalArgumentException(feature);
  }

  public void mdfAddValueBefore(String feature, Object value, Object existingValue) {
    throw new IllegalArgumentException(feature);
  }

  public void mdfAddValueAt(String feature, Object value, int position) {
    throw new IllegalArgumentException(feature);
  }

  public void mdfModifyValue(String feature, Object existingValue, Object newValue) {
    throw new IllegalArgumentException(feature);
  }

  public void mdfModifyValueAt(String feature, Object newValue, int position) {
    throw new IllegalArgumentException(feature);
  }

  public void mdfRemoveValue(String feature, Object existingValue) {
    throw new IllegalArgumentException(feature);
  }

  public void mdfRemoveValueAt(String feature, int position) {
    throw new IllegalArgumentException(feature);
  }

  public Object mdfInvokeOperation(String requestedOperation, List<?> args) {
    throw new IllegalArgumentException(requestedOperation);
  }

  /**
   * Both built-in features are String-typed, matching the casts in mdfSetValue.
   */
  public Class<?> mdfGetFeatureType(String feature) {
    if (__UUID.equals(feature)) {
      return String.class;
    }
    if (XMIID.equals(feature)) {
      return String.class;
    }
    throw new IllegalArgumentException(feature);
  }

  public Class<?> mdfGetFeatureElementType(String feature) {
    throw new IllegalArgumentException(feature);
  }

  /**
   * Adding a listener already present, by equals, is ignored, so each listener is notified at most
   * once per event.
   */
  public final synchronized void addMDFFeatureListener(MDFFeatureListener listener) {
    if (_listeners == null) {
      _listeners = new ArrayList<MDFFeatureListener>();
    }
    if (!_listeners.contains(listener)) {
      _listeners.add(listener);
    }
  }

  /**
   * Resetting to null when empty lets needEvent() see that no listeners remain.
   */
  public final synchronized void removeMDFFeatureListener(MDFFeatureListener listener) {
    if (_listeners != null) {
      _listeners.remove(listener);
      if (_listeners.isEmpty()) _listeners = null;
    }
  }

  /**
   * Returns false only when this object has no listeners and the repository itself does not ask
   * for events.
   */
  protected final boolean needEvent() {
    if (this._listeners == null && !repository.needEvent()) {
      return false;
    }
    return true;
  }

  /**
   * Unlike the log* helpers, this checks only that an undo manager exists, not isUndoable().
   */
  protected final boolean needUndo() {
    if (repository.getUndoManager() != null) {
      return true;
    }
    return false;
  }

  /**
   * The primitive overloads check the undo state first so values are boxed only when a record will
   * be made; they then delegate to the Object overload, which checks again.
   */
  protected final void logPropertySet(Method mdfSetter, int vold, int vnew) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      logPropertySet(mdfSetter, Integer.valueOf(vold), Integer.valueOf(vnew));
    }
  }

  protected final void logPropertySet(Method mdfSetter, short vold, short vnew) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      logPropertySet(mdfSetter, Short.valueOf(vold), Short.valueOf(vnew));
    }
  }

  protected final void logPropertySet(Method mdfSetter, float vold, float vnew) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      logPropertySet(mdfSetter, new Float(vold), new Float(vnew));
    }
  }

  protected final void logPropertySet(Method mdfSetter, long vold, long vnew) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      logPropertySet(mdfSetter, Long.valueOf(vold), Long.valueOf(vnew));
    }
  }

  protected final void logPropertySet(Method mdfSetter, double vold, double vnew) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      logPropertySet(mdfSetter, new Double(vold), new Double(vnew));
    }
  }

  protected final void logPropertySet(Method mdfSetter, boolean vold, boolean vnew) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      logPropertySet(mdfSetter, Boolean.valueOf(vold), Boolean.valueOf(vnew));
    }
  }

  protected final void logPropertySet(Method mdfSetter, byte vold, byte vnew) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      logPropertySet(mdfSetter, Byte.valueOf(vold), Byte.valueOf(vnew));
    }
  }

  protected final void logPropertySet(Method mdfSetter, Object vold, Object vnew) {
    // Passes true for both ignore flags, which the primitive overloads also get through this path.
    logPropertySet(mdfSetter, vold, vnew, true, true);
  }

  protected final void logPropertySet(Method mdfSetter, Object vold, Object vnew, boolean ignoreRemovedUndo, boolean ignoreRemovedRedo) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      // Undo calls the setter with the old value and redo calls the same setter with the new
      // value, both on this object.
      repository.enlistUndo(this, mdfSetter, new Object[]{vold}, mdfSetter, new Object[]{vnew}, ignoreRemovedUndo, ignoreRemovedRedo);
    }
  }

  protected final void logPropertySet(MDFListImpl list, Method mdfSetter, Object vold, Object vnew) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      // Same as the Object overload, but the undo target is the given list instead of this object,
      // and no ignore flags are passed.
      repository.enlistUndo(list, mdfSetter, new Object[]{vold}, mdfSetter, new Object[]{vnew});
    }
  }

  protected final void logItemAdd(Method adder, Method remover, Object vobj) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      // Undo calls the remover and redo calls the adder, both with the same object.
      repository.enlistUndo(this, remover, new Object[]{vobj}, adder, new Object[]{vobj});
    }
  }

  protected final void logItemAdd(MDFListImpl list, Method adder, Method remover, Object vobj) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      repository.enlistUndo(list, remover, new Object[]{vobj}, adder, new Object[]{vobj});
    }
  }

  protected final void logItemRemove(Method remover, Method adder, Object vobj) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      // The mirror of logItemAdd: undo calls the adder, redo the remover.
      repository.enlistUndo(this, adder, new Object[]{vobj}, remover, new Object[]{vobj});
    }
  }

  protected final void logItemRemove(MDFListImpl list, Method remover, Method adder, Object vobj) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      repository.enlistUndo(list, adder, new Object[]{vobj}, remover, new Object[]{vobj});
    }
  }

  protected final void logItemSetAt(MDFListImpl list, Method mdfSetter, Object removed, Object added, int pos) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      // Both directions use the same setter, with position first: [pos, removed] to undo and [pos,
      // added] to redo.
      repository.enlistUndo(list, mdfSetter, new Object[]{pos, removed}, mdfSetter, new Object[]{pos, added});
    }
  }

  protected final void logItemSetAt(Method mdfSetter, Object removed, Object added, int pos) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      repository.enlistUndo(this, mdfSetter, new Object[]{pos, removed}, mdfSetter, new Object[]{pos, added});
    }
  }

  protected final void logItemAddAt(Method adder, Method remover, Object vobj, int pos) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      // On this object, undo calls the remover with the position only, while the list variant
      // below passes both position and element.
      repository.enlistUndo(this, remover, new Object[]{pos}, adder, new Object[]{pos, vobj});
    }
  }

  protected final void logItemAddAt(MDFListImpl list, Method adder, Method remover, Object vobj, int pos) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      repository.enlistUndo(list, remover, new Object[]{pos, vobj}, adder, new Object[]{pos, vobj});
    }
  }

  protected final void logProxyReplaced(String role, AbstractMDFObjectProxy proxy, int pos) {
    // A null proxy records nothing, even when undo is active.
    if (proxy != null && repository.getUndoManager() != null && repository.isUndoable()) {
      repository.enlistUndoProxyReplaced(this, role, proxy, pos);
    }
  }

  protected final void logItemRemoveAt(Method remover, Method adder, Object vobj, int pos) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      // Undo re-adds with [pos, vobj]; redo removes by position alone here, while the list variant
      // passes [pos, vobj] to both.
      repository.enlistUndo(this, adder, new Object[]{pos, vobj}, remover, new Object[]{pos});
    }
  }

  protected final void logItemRemoveAt(MDFListImpl list, Method remover, Method adder, Object vobj, int pos) {
    if (repository.getUndoManager() != null && repository.isUndoable()) {
      repository.enlistUndo(list, adder, new Object[]{pos, vobj}, remover, new Object[]{pos, vobj});
    }
  }

  protected final void firePropertySet(String attr, int vold, int vnew) {
    // The primitive fire overloads box only when events are not disabled, then delegate to the
    // Object overload, which repeats the check.
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      firePropertySet(attr, Integer.valueOf(vold), Integer.valueOf(vnew));
    }
  }

  protected final void firePropertySet(String attr, boolean vold, boolean vnew) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      firePropertySet(attr, Boolean.valueOf(vold), Boolean.valueOf(vnew));
    }
  }

  protected final void firePropertySet(String attr, float vold, float vnew) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      firePropertySet(attr, new Float(vold), new Float(vnew));
    }
  }

  protected final void firePropertySet(String attr, double vold, double vnew) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      firePropertySet(attr, new Double(vold), new Double(vnew));
    }
  }

  /**
   * The fire* helpers check only the event policy, not needEvent().
   */
  protected final void firePropertySet(String attr, Object removed, Object added) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(new MDFFeatureEvent(this, attr, 2, removed, added));
    }
  }

  protected final void firePropertySet(String attr, AttributeKind attributeKind, Object removed, Object added) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(new MDFFeatureEvent(this, attr, attributeKind, 2, removed, added));
    }
  }

  protected final void fireItemAdd(String role, Object obj) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      // The unpositioned add and remove pass -1 where the positioned variants pass pos; add puts
      // the object in the slot before null, remove after it.
      fireEvent(new MDFFeatureEvent(this, role, 5, obj, null, -1));
    }
  }

  protected final void fireItemRemove(String role, Object obj) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(new MDFFeatureEvent(this, role, 6, null, obj, -1));
    }
  }

  protected final void fireItemAddAt(String role, Object obj, int pos) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(new MDFFeatureEvent(this, role, 8, obj, null, pos));
    }
  }

  protected final void fireItemRemoveAt(String role, Object obj, int pos) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(new MDFFeatureEvent(this, role, 10, null, obj, pos));
    }
  }

  protected final void fireItemSetAt(String role, Object removed, Object added, int pos) {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      // Argument order differs from firePropertySet: the added value comes before the removed one
      // here.
      fireEvent(new MDFFeatureEvent(this, role, 7, added, removed, pos));
    }
  }

  protected final void fireRefuseActionObjectAccess(MDFObject mdfObject) {
    repository.fireRefuseActionObjectAccess(mdfObject);
  }

  protected final void fireRefuseActionObjectAccess(AbstractMDFObjectProxy proxy) {
    repository.fireRefuseActionObjectAccess(proxy);
  }

  protected final void fireRefuseDueNoDynamicLoadInOffline(MDFObject mdfObject) {
    repository.fireRefuseDueNoDynamicLoadInOffline(mdfObject);
  }

  protected final void fireRefusedDueToDisabledDynamicLoad(MDFObject proxy) {
    repository.fireRefusedDueToDisabledDynamicLoad(proxy);
  }

  /**
   * Forwards to fireRefuseActionReadOnlyAttribute on the repository, whose name differs from this
   * method's.
   */
  protected final void fireRefusedDueToReadOnlyAttributeChange(MDFObject mdfObject, String attributeName) {
    repository.fireRefuseActionReadOnlyAttribute(mdfObject, attributeName);
  }

  protected void operationStarted() {
    repository.operationStarted();
  }

  protected void operationFinished() {
    repository.operationFinished();
  }

  protected void fireEvent(MDFFeatureEvent evt) {
    // Events are not delivered here; they are queued on the repository, which decides when the
    // listeners see them.
    repository.scheduleEvent(evt);
  }

  public final synchronized List<MDFFeatureListener> mdfGetElementListeners() {
    return mdfGetFeatureListeners();
  }

  final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
    if (_listeners == null) {
       return Collections.emptyList();
    } else {
      // Returns a copy wrapped as unmodifiable, so a caller iterating it is unaffected by later
      // add or remove calls; with no listeners it returns an empty list.
      return Collections.unmodifiableList(new ArrayList<MDFFeatureListener>(_listeners));
    }
  }

  public Object refGetValue(RefObject feature) {
    // Reflective access by RefObject is not supported at this level and throws for every feature.
    throw new InvalidCallException(feature);
  }

  public void refSetValue(RefObject feature, Object value) {
    throw new InvalidCallException(feature);
  }

  /**
   * Default check does nothing; it and the methods below are empty hooks for subclasses.
   */
  protected void checkExists() {
  }

  public void mdfGetReferences(Map<?, ?> theElements) {
  }

  public void mdfGetReferencesInternal(Map<String, Object> theElements) {
  }

  public void mdfSetValueByID(int collectionId, Object value) {
  }

  protected void internalCollectMDFReferences(Collection<MDFReference> mdfReferences) {
  }

}
