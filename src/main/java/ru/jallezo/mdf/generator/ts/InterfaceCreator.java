/*
 * An ICreator whose four steps all have empty bodies, so calling them produces nothing.
 */
package ru.jallezo.mdf.generator.ts;

class InterfaceCreator implements ICreator {

	@Override
	public void createImportStatements() {
		
	}

	@Override
	public void createTypeHeader() {
		
	}

	@Override
	public void createMembers() {
		
	}

	@Override
	public void createMethod(String modifier, String header, String parameters, String body) {
		
	}
}
