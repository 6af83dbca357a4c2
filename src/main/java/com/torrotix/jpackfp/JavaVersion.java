package com.torrotix.jpackfp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Java feature release; UNKNOWN comes first, so its ordinal is zero. Each release is known by the
 * major version of the class files it compiles to, which is its feature number plus 44.
 */
public enum JavaVersion
{
	UNKNOWN(0),
	JAVA_1_2(46),
	JAVA_1_3(47),
	JAVA_1_4(48),
	JAVA_5(49),
	JAVA_6(50),
	JAVA_7(51),
	JAVA_8(52),
	JAVA_9(53),
	JAVA_10(54),
	JAVA_11(55),
	JAVA_12(56),
	JAVA_13(57),
	JAVA_14(58),
	JAVA_15(59),
	JAVA_16(60),
	JAVA_17(61),
	JAVA_18(62),
	JAVA_19(63),
	JAVA_20(64),
	JAVA_21(65),
	JAVA_22(66),
	JAVA_23(67),
	JAVA_24(68),
	JAVA_25(69),
	JAVA_26(70),
	JAVA_27(71);

	public static final int ENUM_COUNT = values().length;

	private static final int MAJOR_OFFSET = 44;

	/**
	 * A feature number, then the next dot-separated number, then anything after a separator:
	 * "1.8.0_292", "17.0.2", "21", "25-ea", "17+35", "8.322.06.1".
	 */
	private static final Pattern VERSION = Pattern.compile("(\\d{1,3})(?:\\.(\\d{1,3}))?(?:[._+-].*)?");

	private final int major;

	JavaVersion(int major)
	{
		this.major = major;
	}

	/**
	 * @return the release whose class files have this major version, else UNKNOWN; the minor
	 *         version does not change the release.
	 */
	public static JavaVersion getFromByteCodeVersion(short major, short minor)
	{
		for(JavaVersion version : values())
		{
			if(version != UNKNOWN && version.major == major)
				return version;
		}
		return UNKNOWN;
	}

	/**
	 * Parses a version string of a release or version.txt file. The legacy form "1.x" names
	 * release x, so "1.8.0_292" gives JAVA_8 and "1.4.2" gives JAVA_1_4.
	 */
	public static JavaVersion parseVersion(String version)
	{
		Matcher m = VERSION.matcher(version);
		if(!m.matches())
			return UNKNOWN;

		int feature = Integer.parseInt(m.group(1));
		if(feature == 1 && m.group(2) != null)
			feature = Integer.parseInt(m.group(2));
		else if(feature < 5)
			return UNKNOWN;

		return getFromByteCodeVersion((short)(feature + MAJOR_OFFSET), (short)0);
	}
}
