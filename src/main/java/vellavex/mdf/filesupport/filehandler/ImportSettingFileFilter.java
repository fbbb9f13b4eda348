package vellavex.mdf.filesupport.filehandler;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.SortedSet;

/**
 * <p>
 * This class is a {@link FileFilter} used when searching for import setting
 * files. It allows to find FlowMAS import files and returns a list of all variants for an import setting file.
 *
 */
public class ImportSettingFileFilter implements FileFilter {

    /**
     * Standard file name pattern for FlowMAS import setting files.
     */
    public static final String DEFAULT_FILE_NAME_PATTERN = "{0}.properties";

    /**
     * File name pattern for FlowMAS import settings files.
     */
    private String _fileNamePattern;

    /**
     * Message format corresponding to {@link ImportSettingFileFilter#_fileNamePattern}.
     */
    private MessageFormat _fileNameFormatter;

    /**
     * Result object to which all variants are added. Can be <i>null</i>.
     */
    private SortedSet<String> _result;

    /**
     * Creates a file filter with a default file name pattern {@value #DEFAULT_FILE_NAME_PATTERN}. The filter does not
     * return a list of variants in this case.
     */
    public ImportSettingFileFilter() {
        this(DEFAULT_FILE_NAME_PATTERN);
    }

    /**
     * Creates a file filter for a given file name pattern. The filter does not return a list of variants in this case.
     *
     * @param fileNamePattern File name pattern
     */
    public ImportSettingFileFilter(String fileNamePattern) {
        super();
        _fileNamePattern = fileNamePattern;
        _fileNameFormatter = new MessageFormat(_fileNamePattern);
    }

    /**
     * @param pathname File path to check
     * @return Returns <i>true</i>, iff the file at <code>pathname</code> is a valid FlowMAS import setting file
     *         according to the pattern specified in {@link ImportSettingFileFilter#_fileNamePattern}.
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File pathname) {
        // Directories and other non-files are rejected before the name is parsed.
        if (!pathname.isFile()) {
            return false;
        }

        String fileName = pathname.getName();
        try {
            // Parses the name from its start. With "{0}.properties", the name "abc.properties"
            // yields {"abc"}. A name that does not match throws ParseException.
            Object[] objects = _fileNameFormatter.parse(fileName);
            // An empty or whitespace-only variant does not count as a match.
            if (objects != null && objects.length > 0 && objects[0] != null && objects[0] instanceof String && ((String) objects[0]).trim().length() > 0) {
                // In collecting mode the variant is added and false is returned, so the file is
                // not listed. Duplicate variants collapse in the sorted set.
                if (_result != null) {
                    _result.add((String) objects[0]);
                    return false;
                }
                return true;
            }
            return false;
        } catch (ParseException x) {
            return false;
        }
    }

    /**
     * @return Returns the message formatter used by this file filter.
     */
    public MessageFormat getFileNameFormatter() {
        return _fileNameFormatter;
    }

    /**
     * @param result Sets the variant set object. If it is not <i>null</i>, returned variants are always added to
     *        <code>result</code>.
     */
    public void setResult(SortedSet<String> result) {
        _result = result;
    }

}
