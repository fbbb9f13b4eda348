package ru.jallezo.mdf.impl;



import ru.jallezo.mdf.ext.MDFObject;

/**
 * Sub-service of repository related to the type system: creating objects of a type and finding the
 * meta objects and class proxies of the generated interfaces.
 */
public interface ITypeSystemRepositoryService
{
	/**
	 * Creates an object of the given generated interface.
	 * 
	 * @param type The generated interface.
	 * @return The new object.
	 */
	public MDFObject create(Class<?> type);
}
