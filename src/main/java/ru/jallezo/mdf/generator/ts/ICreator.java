/*
 * Declares the ordered steps of a type writer (imports, header, members and methods) plus text
 * constants that implementers inherit.
 */
package ru.jallezo.mdf.generator.ts;

interface ICreator {
	final static String COL = ";";
	final static String CR = System.getProperty("line.separator");
	final static String TAB = "\t";
	final static String EMPTY = "";
	final static String SPACE = " ";
	void createImportStatements();
	void createTypeHeader();
	void createMembers();
	void createMethod(String modifier, String header, String parameters, String body);
}
