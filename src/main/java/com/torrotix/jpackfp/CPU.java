package com.torrotix.jpackfp;

/**
 * Detected processor architecture; UNKNOWN comes first, so its ordinal is zero.
 */
public enum CPU
{
	UNKNOWN,
	X86,
	X64,
	AARCH64
}
