package vellavex.mdf.filesupport.filehandler;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class is a {@link FileFilter} used when searching for import setting
 * files. It allows to find FlowMAS import files for different formats.
 */
public class ImportSettingMultiFileFilter implements FileFilter {

    /**
     * {@link List} of file name patterns for FlowMAS import setting files
     */
    private List<String> _fileNamePatterns;

    /**
     * {@link List} of {@link ImportSettingFileFilter}s
     */
    private List<ImportSettingFileFilter> _fileNameFilters;

    /**
     * @param fileNamePatterns file name patterns for FlowMAS import setting files
     */
    public ImportSettingMultiFileFilter(List<String> fileNamePatterns) {
        super();
        // The patterns are copied, so later changes to the caller's list have no effect.
        this._fileNamePatterns = new ArrayList<>(fileNamePatterns);
        this._fileNameFilters = new ArrayList<>();
        // One filter per pattern. None of them has a result set, so each just answers true or
        // false.
        for (String fileNamePatter : fileNamePatterns) {
            this._fileNameFilters.add(new ImportSettingFileFilter(fileNamePatter));
        }
    }

    @Override
    public boolean accept(File pathname) {
        // The first matching pattern filter decides.
        for (ImportSettingFileFilter filter : _fileNameFilters) {
            if (filter.accept(pathname)) {
                return true;
            }
        }
        // patterns may also be plain file names
        for (String pattern : _fileNamePatterns) {
            // Exact, case-sensitive comparison with the bare file name.
            if (pattern.equals(pathname.getName())) {
                return true;
            }
        }
        return false;
    }
}
