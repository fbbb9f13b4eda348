package vellavex.mdf.filesupport;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Additional filter of the files related to model objects.
 */
public interface IRelatedFileFilter {

    /**
     * @return true if the file belongs to the result
     */
    public boolean accept(MDFFile mdfFile);
}
