package ru.jallezo.mdf.generator.ts;

/**
 * Base of the method visitors: the common method header.
 */
public abstract class AbstractMethodVisitor extends BaseVisitor implements MethodVisitor {

	/**
	 * Gives e.g. "public getName(): string". An empty modifier is left out; returnType must be
	 * empty or start with ": ".
	 */
	protected String createMethodHeader(String modifier, String name, String parameter, String returnType) {
		StringBuilder b = new StringBuilder();
		if (modifier != null && modifier.length() > 0) {
			b.append(modifier).append(SPACE);
		}
		return b.append(name).append("(").append(parameter).append(")").append(returnType).toString();
	}
}
