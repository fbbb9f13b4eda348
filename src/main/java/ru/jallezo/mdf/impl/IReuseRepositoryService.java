package ru.jallezo.mdf.impl;



/**
 * Sub-service of repository related to reusable containers: the reusable container types, the
 * reused container instances and the XMI ids of new objects.
 */
public interface IReuseRepositoryService
{
	/**
	 * Sets the prefix of the XMI ids generated for new objects, so objects created in this
	 * repository do not collide with those of the repositories its containers are reused in.
	 * 
	 * @param prefix The prefix.
	 */
	public void setNewXmiidPrefix(String prefix);
}
