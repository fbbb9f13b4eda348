package ru.jallezo.mdf.ownership;

/**
 * How a class of the owning application maps onto the model: the class and the role through which
 * it is reached.
 */
public interface IMappingInformation {

	String getClassName();

	String getRoleName();
}
