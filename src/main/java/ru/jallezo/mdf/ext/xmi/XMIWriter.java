package ru.jallezo.mdf.ext.xmi;

import java.io.IOException;
import java.io.OutputStream;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Writes the contents of a repository as XMI. The counterpart of {@link XMIReader}; a repository
 * hands out its writer through {@link MDFOutermostPackage#getXMIWriter(String)}.
 */
public abstract class XMIWriter
{
   /**
    * Writes the whole repository to the stream. The stream is not closed.
    */
   public abstract void write(MDFOutermostPackage outermostPackage, OutputStream os) throws IOException;
}
