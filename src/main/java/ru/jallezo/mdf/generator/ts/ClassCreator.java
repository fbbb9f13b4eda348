package ru.jallezo.mdf.generator.ts;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

/**
 * A {@link ICreator} for producing the code corresponding to the
 * implementation part of a ts class. 
 */
class ClassCreator implements ICreator { 

    /** The file the implementation class is written to */
    private File _outputFile;

    /**
     * The class whose implementation file is generated.
     */
    private MofClass _mofClass;

    /** A {@link CodeBuilder} to contain the serialization */
    private CodeBuilder _builder;

    /** The {@link Feature}s which have to be implemented */
    private Set<Feature> _featuresToImplement;


    /**
     * Creates <path>/impl/<Name>Impl.ts, e.g. "Foo" gives impl/FooImpl.ts. mkdir creates only the
     * last level, so path must already exist. An existing directory or file is reused, and
     * IOException propagates if the file cannot be created.
     */
    public ClassCreator(MofClass mofClass, String path) throws IOException {
    	_mofClass = mofClass;
        File dir = new File(path, "impl");
        dir.mkdir();
        _outputFile = new File(dir, mofClass.getName() + "Impl.ts");
        _outputFile.createNewFile();
        _builder = new CodeBuilder();

        // Uses the same flags as ClassBodyVisitor and ClassImportVisitor, so all of them work on
        // the same feature set.
        _featuresToImplement = TsGeneratorUtil.getFeaturesToImplement(_mofClass, false, true);
    }

    /** @see ICreator#createImportStatements() */
	@Override
	public void createImportStatements() {
		_builder.append(new ClassImportVisitor().accept(_mofClass));
	}

    /** @see ICreator#createTypeHeader() */
	@Override
	public void createTypeHeader() {
        // Produces e.g. "export class FooImpl extends MDFObjectImpl implements Foo {" followed by
        // two line breaks.
        _builder
        	.append("export class ").append(_mofClass.getName()).append("Impl")
        	.append(new ClassExtendsVisitor().accept(_mofClass))
        	.append(" {").append(CR).append(CR);
	}

	@Override
	public void createMembers() {
	}

	@Override
	public void createMethod(String modifier, String name, String parameters, String body) {
	}
	
}
