/*
 * Holds the inputs for creating an MDF file object: the parent, the implementation class, an
 * optional role, and the source file's name and absolute path. No setter changes them after
 * construction.
 */
package vellavex.mdf.filesupport;

import java.io.File;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.impl.MDFClassImpl;

/**
 * Parameterobjekt für die Erzeugung von MDFFiles.
 *
 *
 */
public class MDFFileCreationParameter
{
    private RefObject _parent;
    private Class<? extends MDFClassImpl> _clazz;
    private String _origialPathAndFileName;
    private String _name;
    private String _role;


    public MDFFileCreationParameter(RefObject parent, Class<? extends MDFClassImpl> clazz, File originFile)
    {
        // The three-argument form leaves the role null.
        this(parent, clazz, originFile, null);
    }


    public MDFFileCreationParameter(RefObject parent, Class<? extends MDFClassImpl> clazz, File originFile,
            String role)
    {
        _parent = parent;
        _clazz = clazz;
        _role = role;
        // Name and path are captured here, so later changes to the File are not seen. For
        // "docs/a.txt" the name is "a.txt" and the path is resolved against the working directory.
        // A null originFile throws NullPointerException.
        _name = originFile.getName();
        _origialPathAndFileName = originFile.getAbsolutePath();
    }


    public RefObject getParent()
    {
        return _parent;
    }


    public Class getClazz()
    {
        return _clazz;
    }


    public String getRole()
    {
        return _role;
    }


    public String getOrigialPathAndFileName()
    {
        return _origialPathAndFileName;
    }


    public String getName()
    {
        return _name;
    }
}
