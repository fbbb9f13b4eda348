package vellavex.mdf.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * UUID factory creating UUIDs from the local host address and time information, and random GUIDs.
 */
public final class UUIDFactory {
	/**
	 * Local host address encoded in the UUID.
	 */
	protected static InetAddress mAddress = null;

	/**
	 * Cached copy of the address string.
	 */
	private static String _addressID = "";

	/**
	 * In case several UUIDs are created in the same millisecond, this
	 * variable is used to enforce uniqueness.
	 */
	private static long lastTime = System.currentTimeMillis();

	/**
	 * Cached string version of the last time.
	 */
	private static String lastTimeHexString = Long.toHexString(lastTime);

	/**
	 * Counter used to help enforce uniqueness of UUIDs.
	 */
	private static int lastCount = 0;

	/**
	 * Runs once at class load. If the local host lookup fails, _addressID keeps its initial value,
	 * and only the time part and the counter distinguish the generated UUIDs.
	 */
	static
	{
		try
		{
			// use the InetAddress class to
			// get a reference to the current localhost
			mAddress = InetAddress.getLocalHost();

			if (mAddress != null)
			{
				// get the int representation
				// from the address
				StringBuffer uuid = new StringBuffer();
				byte[] b = mAddress.getAddress();
				int val = 0;
				for (byte element : b)
				{
					val <<= 8;
					val += element;
				}

				// set the address ID
				uuid.append(Integer.toHexString(val));
				_addressID = uuid.toString();
			}
		}
		catch (UnknownHostException e)
		{
			System.out.println("ERROR: unable to get localhost information.  UUIDs will not be unique.");
		}
	}

	/**
	 * Creates a new UUID based on the host address and the current time.
	 */
	public static String createUUID()
	{
		// combine the address to the variable part
		StringBuffer uuid = new StringBuffer(_addressID.length() + 24);
		// The parts are joined without separators, and none of them is zero-padded, so the length
		// of the UUID varies.
		uuid.append(_addressID);
		appendVariablePart(uuid);

		// return the result
		return uuid.toString();
	}

	/**
	 * Appends the variable part of the UUID to the given buffer.
	 */
	private static void appendVariablePart(StringBuffer buffer)
	{
		String last;
		int count;

		// The lock reads the time string and advances the counter together, so two threads never
		// get the same time and count pair.
		synchronized (UUIDFactory.class)
		{
			// The time part changes only when the counter reaches Integer.MAX_VALUE. Until then,
			// every UUID shares the time captured at class load and differs only in the counter.
			if (lastCount == Integer.MAX_VALUE)
			{
				long now;
				do
				{
					now = System.currentTimeMillis();
					if (now < lastTime + 10)
					{
						try
						{
							// An interrupt is ignored; the loop simply checks the clock again.
							Thread.sleep(10);
						}
						catch (InterruptedException e)
						{}
					}
				}
				while (now < lastTime + 10);
				lastTime = now;
				lastTimeHexString = Long.toHexString(lastTime);
				lastCount = 0;
			}
			last = lastTimeHexString;
			count = lastCount++;
		}
		buffer.append(last);
		buffer.append(Integer.toHexString(count));
	}

	/**
	 * @return the Address ID
	 */
	public static String getMACAddressID() {
		return _addressID;
	}

	/**
	 * This method uses the java.util.UUID class to generate a random UUID,
	 * i.e. from random numbers and not based on MAC address or time.
	 *
	 * The returned string is without the standard five dashes, and converts
	 * all hex characters into uppercase.
	 */
	public static String generateGUID()
	{
		// UUID.toString() yields 36 characters, four of them dashes, which leaves 32 hex
		// characters.
		final int GUID_LENGTH=32;
		// initialize the string that will contain the UUID
		String uuid = UUID.randomUUID().toString();
		StringBuffer buf = new StringBuffer(GUID_LENGTH);

		// append all characters into a string builder
		for (int i=0; i<uuid.length(); i++) {
			// switch the character
			switch(uuid.charAt(i)) {
			// remove dashes
			case '-':
				break;
			// the provided HEX chars are lower case, so convert A-F chars to upper case
			case 'a': buf.append('A'); break;
			case 'b': buf.append('B'); break;
			case 'c': buf.append('C'); break;
			case 'd': buf.append('D'); break;
			case 'e': buf.append('E'); break;
			case 'f': buf.append('F'); break;
			default:
				buf.append(uuid.charAt(i));
				break;
			}
		}
		return buf.toString();
	}

}
