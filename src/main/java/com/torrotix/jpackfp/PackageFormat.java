package com.torrotix.jpackfp;

/**
 * Archive format of a Java package; UNKNOWN comes first, so its ordinal is zero.
 */
public enum PackageFormat
{
	UNKNOWN,
	ZIP,
	TAR,
	TARGZ,
	TARBZ2
}
