/*
 * Writes the Java source of an OSGi BundleActivator into <activator name>.java in the given
 * package, with the name taken from GeneratePlugin.getActivatorName. The generated class keeps the
 * BundleContext in a static field that start sets and stop clears, and it exposes the package name
 * as its PLUGIN_ID constant.
 */
package ru.jallezo.mdf.generator.bundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMWriter;
import ru.jallezo.mdf.generator.GeneratePlugin;

public class GenerateBundleActivator extends GenMMWriter {
	private String _pluginID;
	public GenerateBundleActivator(GenMM genMM, String pkg)
			throws GGenException {
		super(
			genMM, 
			pkg, 
			GeneratePlugin.getActivatorName(genMM) + ".java"
		);
		// The package name doubles as the plugin id written into PLUGIN_ID.
		_pluginID = pkg;
	}
	
    //----------------------------------------------------------------------------
    public void writeActivator() throws GGenException {
        // close() runs in finally, so the output file is closed even when writing a line fails.
        try {
            line("package " + this.getFilePackage() + ";");
            line();
            line("import " + BundleActivator.class.getCanonicalName() + ";");
            line("import " + BundleContext.class.getCanonicalName() + ";");
            line();
            // The implements clause uses the fully qualified name even though BundleActivator is
            // also imported; each sblock() below is matched by an eblock().
            line("public class " + GeneratePlugin.getActivatorName(_generator) + " implements " + BundleActivator.class.getCanonicalName()); sblock();
            {
            	line("public static final String PLUGIN_ID" + " = \"" + _pluginID + "\";");
                line();
                line("private static BundleContext context;");
                line();
                line("static BundleContext getContext()"); sblock();
	                line("return context;");
            	eblock();
            	override();
            	line("public void start(BundleContext bundleContext) throws Exception"); sblock();
	                line("context = bundleContext;");
            	eblock();
            	override();
            	line("public void stop(BundleContext bundleContext) throws Exception"); sblock();
	                line("context = null;");
            	eblock();
            }
            eblock();
        } finally {
            close();
        }
    }

    @Override
    protected boolean isMMSource() {
    	return false;
    }

}
