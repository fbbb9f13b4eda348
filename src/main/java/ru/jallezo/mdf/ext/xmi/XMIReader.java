/*
 * Declares reading XMI into a given outermost package from a URL string or from a stream, on top
 * of the JMI XmiReader interface.
 */
package ru.jallezo.mdf.ext.xmi;

import java.io.InputStream;

import javax.jmi.xmi.XmiReader;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public abstract class XMIReader implements XmiReader
{
//----------------------------------------------------------------------------
   public abstract void read(MDFOutermostPackage outermostPackage, String url);
   public abstract void read(MDFOutermostPackage outermostPackage, InputStream is);
//----------------------------------------------------------------------------
   public static void main(String[] args)
   {
      try
      {
         // args[0] must name an MDFOutermostPackage class with a public no-argument constructor;
         // the model is read as XMI 1.1 from standard input and written back as XMI 1.1 to
         // standard output.
         Class packageClass = Class.forName(args[0]);
         MDFOutermostPackage pkg = (MDFOutermostPackage) packageClass.newInstance();
         pkg.getXMIReader("1.1").read(pkg, System.in);
         pkg.getXMIWriter("1.1").write(pkg, System.out);
      } catch(Exception ex)
      {
         // Any failure, including a missing args[0], is only printed, and main returns normally.
         ex.printStackTrace();
      }
   }
}
