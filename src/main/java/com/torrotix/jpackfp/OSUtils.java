package com.torrotix.jpackfp;

/**
 * Maps operating system names, as the os.name system property or a release file's OS_NAME gives
 * them, to an {@link OS}.
 */
public class OSUtils
{
	public OS getFromSystemProperty(String osName)
	{
		if(osName.equals("Linux"))
			return OS.LINUX;
		if(osName.startsWith("Windows"))
			return OS.WINDOWS;
		if(osName.equals("Darwin") || osName.equals("Mac OS X"))
			return OS.MACOS;
		return OS.UNKNOWN;
	}
}
