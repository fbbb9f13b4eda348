/*
 * Builds the extends/implements clause of an implementation class: the first supertype's Impl
 * class is extended, and the remaining supertypes are listed as further implemented types.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Iterator;
import java.util.List;

import javax.jmi.model.MofClass;

public class ClassExtendsVisitor implements MofClassVisitor {

	@Override
	public String accept(MofClass mofClass) {
		StringBuilder extendsClause = new StringBuilder();
		List<MofClass> supertypes = mofClass.getSupertypes();
		// For a class C without supertypes the clause is " extends MDFObjectImpl implements C";
		// with supertypes A and B it becomes " extends AImpl implements C, B".
		if (supertypes.isEmpty()) {
			extendsClause
				.append(" extends ").append("MDFObjectImpl")
				.append(" implements ").append(mofClass.getName());
		} else {
			boolean isFirst = true; 
			for (Iterator<MofClass> i = supertypes.iterator(); i.hasNext();) {
				MofClass sType = i.next();
				if (isFirst) {
					extendsClause.append(" extends ").append(sType.getName()).append("Impl");
					extendsClause.append(" implements ").append(mofClass.getName());
					isFirst = false;
				} else {
					extendsClause.append(", ").append(sType.getName());
				}
			}
		}
		return extendsClause.toString();
	}

}
