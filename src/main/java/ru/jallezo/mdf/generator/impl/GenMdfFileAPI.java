/*
 * Emits, for a MofFile class, a static list of MDFFile.MDFFileExtension values and an
 * mdfGetFileExtensions method returning it; generate writes nothing for any other class.
 * collectFileExtensions gathers the extensions from the class and its MofFile supertypes, and
 * generateFileExtensionAccess writes one constructor call per extension inside Arrays.asList.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.utilities.collections.HashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jmi.model.FileExtension;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;

public class GenMdfFileAPI extends GenMMInterfaceWriter {
	
	private MofClass _mofFile;

	public GenMdfFileAPI(CommonState state, MofClass mofFile) {
	  super(state);
	  _mofFile = mofFile;
	}
	
	public void generate () {
		if (_mofFile instanceof MofFile) {
			generateFileExtensionAccess();
		}
	}
	
	private void generateFileExtensionAccess () {
		List<FileExtension> fileExtensions = collectFileExtensions();
		line("private final static " + java.util.List.class.getCanonicalName() + "<" 
		+ MDFFile.MDFFileExtension.class.getCanonicalName() + "> _fileExtensions = " 
		+ java.util.Arrays.class.getCanonicalName() + ".asList("
		);
		indent();
		// Each entry except the last gets a trailing comma; a null extension becomes * and a null
		// MIME type undefined/undefined. With no extensions, asList gets no arguments and the list
		// is empty.
		for (int i = 0; i < fileExtensions.size(); i++) {
			String extension = fileExtensions.get(i).getExtension();
			String mimeType;
			if (extension == null) {
				extension = "*";
			}
			mimeType = fileExtensions.get(i).getMimeType();
			if (mimeType == null) {
				mimeType = "undefined/undefined";
			}
			line("new " + MDFFile.MDFFileExtension.class.getCanonicalName()
			+ "(\"" + extension + "\", \"" + mimeType + "\")" + (i < fileExtensions.size() - 1 ? "," : "")
			);
		}
		unindent();
		line(");");
		line("public List<MDFFileExtension> mdfGetFileExtensions()");
		sblock();
		line("return _fileExtensions;");
		eblock();
	}

	private List<FileExtension> collectFileExtensions () {
		List<FileExtension> result = new ArrayList<FileExtension>();
		Set<MofClass> visitedSuperClasses = new HashSet();
		Set<MofClass> superTypes = new HashSet();
		superTypes.add(_mofFile);
		// A worklist over supertypes in which visited stops a class reached by several paths from
		// contributing twice. Only MofFile classes add extensions and queue their supertypes; a
		// non-MofFile supertype's own supertypes are marked visited without being examined, so the
		// walk does not continue through it.
		while (superTypes.size() > 0) {
			MofClass superType = superTypes.iterator().next();
			superTypes.remove(superType);
			if (visitedSuperClasses.add(superType)){
				if (superType instanceof MofFile) {
					result.addAll (((MofFile) superType).getFileExtensions());
					superTypes.addAll(superType.getSupertypes());
				}
				else {
					visitedSuperClasses.addAll(superType.getSupertypes());
				}
			}
		}
		return result;
	}

}
