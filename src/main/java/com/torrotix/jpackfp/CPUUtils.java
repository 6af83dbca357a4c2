package com.torrotix.jpackfp;

/**
 * Maps architecture names, as the os.arch system property or a release file's OS_ARCH gives them,
 * to a {@link CPU}.
 */
public class CPUUtils
{
	public CPU getFromSystemProperty(String osArch)
	{
		switch(osArch)
		{
			case "amd64":
			case "x86_64":
				return CPU.X64;
			case "x86":
			case "i386":
			case "i486":
			case "i586":
			case "i686":
				return CPU.X86;
			case "aarch64":
			case "arm64":
				return CPU.AARCH64;
			default:
				return CPU.UNKNOWN;
		}
	}
}
