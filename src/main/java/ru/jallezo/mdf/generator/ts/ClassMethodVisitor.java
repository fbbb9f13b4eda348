/*
 * Wraps a prepared body between a method header and braces, then adds a blank line after the
 * closing brace.
 */
package ru.jallezo.mdf.generator.ts;

public class ClassMethodVisitor extends AbstractMethodVisitor {
				
	@Override
	public String accept(String modifier, String name, String parameter, String returnType, String body) {
		CodeBuilder code = new CodeBuilder();
		code.append(createMethodHeader(modifier, name, parameter, returnType)).bl();
		code.append(body);
		code.br().cr();
		return code.toString();
	}
	
}
