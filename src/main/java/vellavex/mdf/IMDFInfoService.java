/*
 * Extends the general info service with ways to post model objects and conflicts into the info
 * view. Most methods take a header or title plus a collection or map of objects, with optional
 * category, log level and history flag.
 */
package vellavex.mdf;

import vellavex.mdf.lock.LockConflictInfo;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.collections.Triple;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.info.model.IDetailCell;
import vi.info.model.LogLevel;
import vi.info.service.IInfoService;

@Keep
public interface IMDFInfoService extends IInfoService
{
   public void postIntoInfoView(String header, String title, Collection<? extends RefObject> objects);
   
   /**
    * The int parameter named LogLevel is a plain number, unrelated to the LogLevel type taken by
    * postIntoInfoViewWithObject.
    */
   public void postIntoInfoView(String header, String title, Collection<? extends RefObject> objects, int LogLevel, boolean addToHistory);
   
   public void postIntoInfoView(String category, String header, String title, Collection<? extends RefObject> objects, int LogLevel, boolean addToHistory);
   
   public void postIntoInfoViewWithObject(String header, String title, Collection<? extends IDetailCell> details, LogLevel logLevel);
 
   /**
    * This map variant pairs each object with its own text and, unlike the overloads above, takes
    * no history flag.
    */
   public void postIntoInfoView(String category, String header, String title, Map<? extends RefObject, String> objects, int LogLevel);

   /**
    * Reports a set of missing file ids for one outermost package.
    */
   public void postMissingFileIds(MDFOutermostPackage outermostPackage, Set<String> missingIds);
   
   /**
    * Each Triple carries a String, one MDFObject and a set of further MDFObjects, in that order.
    */
   public void postConflictToInfoView(String title, List<Triple<String, MDFObject, Set<MDFObject>>> conflictingObjects);
   
   /**
    * Sends Conflict Objects to Infoview. Corresponding AccessMode and LockState are provided in Tooltip.
    */
   public void postConflictMissingArtefactsStatesToInfoView(String title, LockConflictInfo conflictInfo);
   
   /**
    * Sends Conflict Objects to the Infoview but activates additionaly a dialogue box.
    */
   public void postDeleteToInfoView(String category, String title, MDFObject conflictingObject);
   
   /**
    * Elements arrive grouped under String keys, each key holding its own list of objects.
    */
   public void postStructuredIntoInfoView(String heading, String label, Map<String, List<MDFObject>> elements, int logLevel, boolean addToHistory);
}
