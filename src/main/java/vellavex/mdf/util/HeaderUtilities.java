package vellavex.mdf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Texts of the headers of exported files.
 */
public class HeaderUtilities {

	private HeaderUtilities() {
	}

	/**
	 * @return the notice of an export: when it was made
	 */
	public static String createNotice() {
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()); //$NON-NLS-1$
		return "Exported on " + date; //$NON-NLS-1$
	}
}
