package app.boot;

import java.lang.reflect.InvocationTargetException;

final class InitialsHostResolver {
	/**
	 * Maps a developer's command-line switch to the initials of that developer's
	 * client options and resolves the app server host from those options.
	 *
	 * @param initials The switch to look up, compared case-insensitively
	 * @return The hostname, or null if the switch is unknown or no host was found.
	 */
	static String getHostForInitials(String initials)
	{
		String initialsSearchString = initials.toLowerCase();
		String hostnamePrefix = null;
		if (initialsSearchString.equals("-xuser01"))
			hostnamePrefix = "U01";
		else if (initialsSearchString.equals("-xuser02"))
			hostnamePrefix = "U02";
		else if (initialsSearchString.equals("-xuser03"))
			hostnamePrefix = "U03";
		else if (initialsSearchString.equals("-xuser04"))
			hostnamePrefix = "U04";
		else if (initialsSearchString.equals("-xuser05"))
			hostnamePrefix = "U05";
		else if (initialsSearchString.equals("-xuser06"))
			hostnamePrefix = "U06";
		else if (initialsSearchString.equals("-xuser07"))
			hostnamePrefix = "U07";
		else if (initialsSearchString.equals("-xuser08"))
			hostnamePrefix = "U08";
		else if (initialsSearchString.equals("-xuser09"))
			hostnamePrefix = "U09";
		else if (initialsSearchString.equals("-xuser10"))
			hostnamePrefix = "U10";
		else if (initialsSearchString.equals("-xuser11"))
			hostnamePrefix = "U11";
		else if (initialsSearchString.equals("-xuser12"))
			hostnamePrefix = "U12";
		else if (initialsSearchString.equals("-xuser13"))
			hostnamePrefix = "U13";
		else if (initialsSearchString.equals("-xuser14"))
			hostnamePrefix = "U14";
		else if (initialsSearchString.equals("-xuser15"))
			hostnamePrefix = "U15";
		else if (initialsSearchString.equals("-xuser16"))
			hostnamePrefix = "U16";

		if (null != hostnamePrefix && hostnamePrefix.length() > 0)
		{
			return resolveHostname(hostnamePrefix);
		}

		return null;
	}

	private static String resolveHostname(String hostnamePrefix)
	{
		String hostname = null;

		try
		{
			// Try to get the app server dev setting from the options.
			hostname = getHostFromOptions(hostnamePrefix);

			// Running against the contact log is not allowed, so exit.
			if (hostname != null && hostname.equalsIgnoreCase("CONTACTLOG"))
			{
				Boot.logNewThrowable("Trying to run against contact log from Eclipse. This is not allowed.");
				Boot.exitWith(Boot.CODE_202);
			}

			hostname = PxComponentPc.getAppServerIp(hostname);
			if (hostname != null)
			{
				Boot.logInfo("Hostname from Options is [" + hostname + "]");
			}
		}
		catch (Throwable e)
		{
			Boot.logException(e);
		}

		return hostname;
	}

	/**
	 * Loads the hostname from the client options for the given initials by reflection.
	 *
	 * @param hostnamePrefix The initials to search for
	 * @return The hostname for that user, or null if we couldn't find it
	 */
	private static String getHostFromOptions(String hostnamePrefix) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		Object options = loadOptionsObject(hostnamePrefix);

		if (options == null)
		{
			Boot.logNewThrowable("Can't find Client options file for initials [" + hostnamePrefix + "].");
			return null;
		}

		return readIpFromOptions(options);
	}

	private static Object loadOptionsObject(String hostnamePrefix)
		throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		return Class.forName(StringTable.OPTIONS_CLASS_NAME).getMethod(StringTable.OPTIONS_LOOKUP_METHOD, String.class).invoke(null, hostnamePrefix);
	}

	private static String readIpFromOptions(Object options) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		return (String)(options.getClass().getMethod(StringTable.OPTIONS_HOST_METHOD).invoke(options));
	}
}
