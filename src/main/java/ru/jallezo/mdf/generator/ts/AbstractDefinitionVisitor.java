/*
 * Assembles one complete TypeScript declaration from three visitors. It writes the import block,
 * an export header, the body and a closing brace.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Set;

import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

public abstract class AbstractDefinitionVisitor extends BaseVisitor implements MofClassVisitor {
	@Override
	public String accept(MofClass mofClass) {
		StringBuilder b = new StringBuilder();
		b.append(getImportVisitor().accept(mofClass));
		// The pieces are joined with no separators, so the extends text must carry its own leading
		// space. For example, "class", "Person", "" and " extends Base" give "export class Person
		// extends Base {".
		b.append("export ").append(getType()).append(" ").append(mofClass.getName()).append(getNameSuffix())
				.append(getExtendsVisitor().accept(mofClass)).append(" {").append(CR).append(CR);

		b.append(getBodyVisitor().accept(mofClass));
		b.append("}").append(CR);
		return b.toString();
	}

	protected abstract Set<Feature> getFeatures(MofClass mofClass);

	protected abstract MethodVisitor getMethodVisitor();

	protected abstract String getType();

	protected abstract String getNameSuffix();

	abstract protected MofClassVisitor getImportVisitor();
	abstract protected MofClassVisitor getExtendsVisitor();

	abstract protected MofClassVisitor getBodyVisitor();

}
