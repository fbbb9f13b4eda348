package vellavex.core.mm.container;

import javax.jmi.model.AttributeKind;

/**
 * Change of an attribute value. For multi-valued attributes {@link #_position} is the index of the
 * value set, inserted or removed, -1 when the change has no index.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public class MDFAttributeChange<T_Trigger> extends AbstractMDFModelChange<T_Trigger> {

   public String _attributeName;

   public AttributeKind _attributeKind;

   public Object _oldValue;

   public Object _newValue;

   public int _position = -1;

   @Override
   protected void internalAccept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor) {
      modelChangeVisitor.handleAttributeChange(container, this);
   }

   @Override
   public String toString() {
      return "MDFAttributeChange [" + _uuid + "." + _attributeName + ": " + _oldValue + " -> " + _newValue + " at " + _position + "]";
   }
}
