/*
 * Builds the extends clause of a generated interface, naming every supertype in order, or
 * MDFObject when there are none.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Iterator;
import java.util.List;

import javax.jmi.model.MofClass;

public class InterfaceExtendsVisitor implements MofClassVisitor {
	
	public InterfaceExtendsVisitor() {
	}
	
	public String accept(MofClass mofClass) {
		StringBuilder b = new StringBuilder();
		List<MofClass> supertypes = mofClass.getSupertypes();
		// For example, no supertypes give " extends MDFObject", and supertypes A and B give "
		// extends A, B".
		if(supertypes.isEmpty()) {
			b.append(" extends ").append("MDFObject");
			return b.toString();
		}
		
		b.append(" extends ");
		for (Iterator<MofClass>	iterator = supertypes.iterator(); iterator.hasNext();) {
			MofClass superType = iterator.next();
			b.append(superType.getName());
			if(iterator.hasNext()) {
				b.append(", ");
			}
		}
		return b.toString();
	}
}
