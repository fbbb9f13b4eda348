/*
 * Turns a method into an interface declaration followed by a blank line; a modifier other than
 * exactly "public" yields an empty string, and the body is never used.
 */
package ru.jallezo.mdf.generator.ts;

public class InterfaceMethodVisitor extends AbstractMethodVisitor {

	@Override
	public String accept(String modifier, String name, String parameter, String returnType, String body) {
		StringBuilder b = new StringBuilder();
		if("public".equals(modifier)) {
			b.append(createMethodHeader("", name, parameter, returnType))
			.append(";")
			.append(CR)
			.append(CR);
		}
		return b.toString();
	}

}
