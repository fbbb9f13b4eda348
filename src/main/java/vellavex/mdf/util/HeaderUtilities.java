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
	 * @return the notice of an export: who exported when
	 */
	public static String createNotice() {
		String user = System.getProperty("user.name"); //$NON-NLS-1$
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); //$NON-NLS-1$
		return "Exported by " + user + " on " + date; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
