/*
 * Declares what a copy run reads from its environment: switches for external relations, file
 * reattachment, auto values and foreign destinations, callback setters, and maps relating
 * originals and clones. It extends Cloneable, a marker interface without methods, so implementing
 * classes may opt into Object.clone.
 */
package vellavex.mdf;

import vellavex.obfuscate.annotation.Keep;

import java.util.Collection;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Settings and callbacks that restrict the copy space of an <code>MDFCopyHelper</code>.
 */
@Keep
public interface ICloneEnvironment extends Cloneable
{
   /**
    * Each switch here is a setter paired with a getter below it or beside it, so the copy run can
    * read back what the caller set.
    */
   public void setCopyExternalRelations(boolean copyExternalRelations);
   
   public boolean getCopyExternalRelations();
   
   public void setOpenExternalRelationTable(boolean openExternalRelationTable);
   
   public boolean getOpenExternalRelationTable();
   
   /**
    * Of the three callbacks set here, only the artifact callback can be read back through this
    * interface.
    */
   public void setArtifactCloneCallback(IArtifactCloneCallback callback);
   
   public void setRelationCloneCallback(IRelationCloneCallback callback);
   
   public void setAttributeCloneCallback(IAttributeCloneCallback callback);
   
   public Collection<String> getExternalRelationsOfArtifact(MDFObject artifact);
   
   /**
    * The two artifact maps relate clones and originals in opposite directions;
    * getOriginalFileToClone keeps the same kind of link for files.
    */
   public Map<MDFObject, MDFObject> getClonesToOriginal();
   
   public Map<MDFObject, MDFObject> getOriginalToClone();
   
   public void setReattachFiles(boolean reattach);
   
   public IArtifactCloneCallback getArtifactCloneCallback();
   
   public boolean isForeignDestinationOutermostPackage();
   
   public boolean isTriggeredBySync();
   
   public boolean isReattachFiles();
   
   public boolean isReuse(MDFObject artifact);
   
   public boolean isPreserveAutoValues();
   
   public MDFOutermostPackage getDestinationOutermostPackage();

   public Map<MDFFile2, MDFFile2> getOriginalFileToClone();
   
   public boolean isUseForeignDestinationOutermostProxies();
}
