/*
 * Renders one method as text from its modifier, name, parameters, result type and body.
 */
package ru.jallezo.mdf.generator.ts;

public interface MethodVisitor {

	String accept(String modifier, String name, String parameters, String resultType, String body);
}
