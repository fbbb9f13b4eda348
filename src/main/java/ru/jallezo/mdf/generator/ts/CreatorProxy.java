/*
 * Fans each ICreator call out to a class creator and an interface creator, so one call sequence
 * produces both outputs from the same arguments. The creators sit in a HashSet, so their relative
 * order within each call is unspecified.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Collection;
import java.util.HashSet;

class CreatorProxy implements ICreator {

    private Collection<ICreator> _creators = new HashSet<ICreator>();
    
    public CreatorProxy(ClassCreator classCreator, InterfaceCreator interfaceCreator) {
        _creators.add(classCreator);
        _creators.add(interfaceCreator);
    }


	@Override
	public void createImportStatements() {
		for (ICreator creator : _creators) {
			creator.createImportStatements();
		}
	}


	@Override
	public void createTypeHeader() {
		for (ICreator creator : _creators) {
			creator.createTypeHeader();
		}
	}


	@Override
	public void createMembers() {
		for (ICreator creator : _creators) {
			creator.createMembers();
		}
	}


	@Override
	public void createMethod(String modifier, String name, String parameters, String body) {
		for (ICreator creator : _creators) {
			creator.createMethod(modifier, name, parameters, body);
		}
	}
	
}
