package ru.jallezo.mdf.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refers to a collection of artifacts that need to get locked.<br>
 * <br>
 * Each of these artifacts can get locked as full, tree full, shared, tree shared. Tree means that all of its successors in the composition tree shall
 * get locked similarly
 * 
 */
public class LockCollection implements Serializable
{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 2813032355594256187L;

	/**
	 * List of artifacts, which shall be treated with lock tree and lock full
	 */
	private Collection<String> _artifactsTreeLockFull = new HashSet<String>();

	/**
	 * List of artifacts, which shall be treated with lock tree and lock shared
	 */
	private Collection<String> _artifactsTreeLockShared = new HashSet<String>();

	/**
	 * List of artifacts, which shall be treated with lock single and lock full
	 */
	private Collection<String> _artifactsSingleLockFull = new HashSet<String>();

	/**
	 * List of artifacts, which shall be treated with lock single and lock shared
	 */
	private Collection<String> _artifactsSingleLockShared = new HashSet<String>();

	/**
	 * Constructor, which only adds elements within one category
	 * 
	 * @param artifacts which shall get locked
	 * @param isTreeLock prefixed with tree means that the corresponding elements are treated as trees
	 * @param isLockShared prefixed with shared means that the corresponding elements are shared locks
	 */
	public LockCollection(Collection<String> artifacts,boolean isTreeLock,boolean isLockShared)
	{
		// All artifacts go into exactly one of the four sets. Duplicates collapse, and a null
		// collection throws from addAll.
		if(isTreeLock)
		{
			if(isLockShared)
				this.addTreeLockShared(artifacts);
			else
				this.addTreeLockFull(artifacts);
		}
		else
		{
			if(isLockShared)
				this.addSingleLockShared(artifacts);
			else
				this.addSingleLockFull(artifacts);
		}
	}

	public LockCollection()
	{}

	public boolean isEmpty()
	{
		// Empty only when all four sets are empty. The same xmiId may still sit in several sets.
		if(_artifactsTreeLockFull.isEmpty() && _artifactsTreeLockShared.isEmpty() && _artifactsSingleLockFull.isEmpty() && _artifactsSingleLockShared.isEmpty())
			return true;
		else
			return false;
	}

	/**
	 * 
	 * @param artifacts which shall get locked as lock tree full
	 */
	public void addTreeLockFull(Collection<String> artifacts)
	{
		_artifactsTreeLockFull.addAll(artifacts);
	}

	/**
	 * 
	 * @param artifacts which shall get locked as lock tree shared
	 */
	public void addTreeLockShared(Collection<String> artifacts)
	{
		_artifactsTreeLockShared.addAll(artifacts);
	}

	/**
	 * 
	 * @param artifacts which shall get locked as lock single full
	 */
	public void addSingleLockFullMdfObject(Collection<MDFObject> artifacts)
	{
		// Null is ignored here, unlike the String variants, where addAll throws on null.
		if (artifacts==null)
		{
			return;
		}
		
		// Only the xmiIds are stored, not the objects themselves.
		Collection<String> xmiIdFromObjects = MDFObjectUtil.getXmiIdFromObjects(artifacts);
		addSingleLockFull(xmiIdFromObjects);
	}
	
	/**
	 * 
	 * @param artifacts which shall get locked as lock single full
	 */
	public void addSingleLockFull(Collection<String> artifacts)
	{
		_artifactsSingleLockFull.addAll(artifacts);
	}

	/**
	 * 
	 * @param artifacts which shall get locked as lock single shared
	 */
	public void addSingleLockShared(Collection<String> artifacts)
	{
		_artifactsSingleLockShared.addAll(artifacts);
	}

	/**
	 * 
	 * @return the list of artifacts, which shall be treated with lock tree and lock full
	 */
	public Collection<String> getArtifactsTreeLockFull()
	{
		// The returned view is read-only but live, so later adds and filter calls show through it.
		return Collections.unmodifiableCollection(_artifactsTreeLockFull);
	}

	/**
	 * 
	 * @return the list of artifacts, which shall be treated with lock tree and lock shared
	 */
	public Collection<String> getArtifactsTreeLockShared()
	{
		return Collections.unmodifiableCollection(_artifactsTreeLockShared);
	}
	
	/**
	 * 
	 * @return the list of artifacts, which shall be treated with lock single and lock full
	 */
	public Collection<String> getArtifactsSingleLockFull()
	{
		return Collections.unmodifiableCollection(_artifactsSingleLockFull);
	}

	/**
	 * 
	 * @return the list of artifacts, which shall be treated with lock single and lock shared
	 */
	public Collection<String> getArtifactsSingleLockShared()
	{
		return Collections.unmodifiableCollection(_artifactsSingleLockShared);
	}

	/**
	 * Returns true if the given xmiId is contained in any of the managed collections.
	 * @param xmiId
	 */
	public boolean contains(String xmiId)
	{
		// Lock kind is ignored; any of the four sets counts.
		if (!_artifactsTreeLockFull.contains(xmiId) && !_artifactsTreeLockShared.contains(xmiId)
			&& !_artifactsSingleLockFull.contains(xmiId) && !_artifactsSingleLockShared.contains(xmiId)){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true if the given xmiId is contained in any of the managed collections.
	 * @param xmiIdInt
	 */
	public boolean contains(Integer xmiIdInt)
	{
		// Matched by decimal text, so 42 finds "42". A null Integer becomes "null" through
		// String.valueOf(Object).
		String xmiId = String.valueOf(xmiIdInt);
		if (!_artifactsTreeLockFull.contains(xmiId) && !_artifactsTreeLockShared.contains(xmiId)
			&& !_artifactsSingleLockFull.contains(xmiId) && !_artifactsSingleLockShared.contains(xmiId))
		{
			return false;
		}
		return true;
	}

	/**
	 * Remove all items matching the given filter from all collections.
	 *
	 * @param filter The filter to determine which xmiids need to be removed.
	 */
	public void filter(ILockCollectionFilter filter)
	{
		// Each set is filtered on its own, so an xmiId held in two sets is passed to the filter
		// twice.
		filter(_artifactsTreeLockFull, filter);
		filter(_artifactsTreeLockShared, filter);
		filter(_artifactsSingleLockFull, filter);
		filter(_artifactsSingleLockShared, filter);
	}

	/**
	 * Remove all items matching the given filter from the given collection.
	 */
	private void filter(Collection<String> artifactsToLock, ILockCollectionFilter filter)
	{
		// Matches are collected first and removed afterwards, because removing from a HashSet
		// while iterating it throws ConcurrentModificationException.
		Collection<String> toRemove = new HashSet<>();
		for(String xmiid : artifactsToLock)
		{
			boolean shouldFilter = filter.isShouldFilter(xmiid);
			if(shouldFilter)
			{
				toRemove.add(xmiid);
			}
		}
		artifactsToLock.removeAll(toRemove);
	}

	/**
	 * Interface for external components, that may want to filter any xmiids from the lock lists.
	 *
	 */
	public interface ILockCollectionFilter
	{
		/**
		 * Return <code>true</code> if the given xmiid shall be filtered. This means it will be removed from all lists.
		 *
		 * @param xmiid The xmiid to check.
		 *
		 * @return <code>true</code> if the xmiid should be filtered. <code>false</code> otherwise.
		 */
		public boolean isShouldFilter(String xmiid);
	}
}
