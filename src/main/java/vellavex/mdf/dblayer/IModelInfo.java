package vellavex.mdf.dblayer;

import vellavex.obfuscate.annotation.KeepImplementations;

import java.io.Serializable;
import java.util.Date;

/**
 * Modelinformation for a delivered model. Every version committed by a user to
 * the database has a unique IModelInfo.
 * 
 */
@KeepImplementations
public interface IModelInfo extends Serializable, Comparable<IModelInfo> {
	/**
	 * compareTo follows compareModelVersion in AbstractModelInfo. Infos with equal versions but
	 * different UUIDs therefore compare as 0 while equals is false.
	 */
	public static final String MINOR_VERSION = "MinorVersion";
	public static final String MAJOR_VERSION = "MajorVersion";
	/**
	 * The NON-NLS marker keeps this key out of string externalization.
	 */
	public static final String DATE = "date"; //$NON-NLS-1$

	/**
	 * The Date as localized String of that committed version
	 * 
	 * @deprecated use {@link #getDate()} instead.
	 * @return
	 */
	@Deprecated
	public String getDateAsString();

	/**
	 * Gets the date when a version was committed to database
	 * 
	 * @return
	 */
	public Date getDate();

	/**
	 * Gets the description which could be attached to that model version
	 * 
	 * @return
	 */
	public String getDescription();

	/**
	 * The Modelname
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * The user who has delivered that version
	 * 
	 * @return
	 */
	public String getUserName();

	/**
	 * Returns the minor version of this model
	 * 
	 * @return
	 */
	public int getMinorVersion();

	/**
	 * Returns the major version of this model
	 * 
	 * @return
	 */
	public int getMajorVersion();

	/**
	 * The rendered Version
	 * 
	 * @return
	 */
	public String getRenderedVersion();

	/**
	 * Every new Majorversion of a model has an uuid. Every committed version of
	 * an modell to database has the same uuid as his basis.
	 *  
	 * @return
	 */
	public String getModelUUID();

	/**
	 * Compares to models in their version
	 * 
	 * @param modelToBeCompared
	 * @return
	 * 
	 * 0 in case both have same major and minor version <br>
	 * 1 in case this has a higher version than modelToBeCompared <br>
	 *-1 in case this has a lower version than modelToBeCompared
	 */
	public int compareModelVersion(IModelInfo modelToBeCompared);

	/**
	 * @return the tag name
	 */
	public String getTagName();

	/**
	 * @param tagName the tagName to set
	 */
	public void setTagName(String tagName);


}
