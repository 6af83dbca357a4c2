/*
 * Lists operating system kinds, with UNKNOWN as its own constant.
 */
package com.torrotix.jpackfp;

public enum OS
{
	UNKNOWN,
	LINUX,
	WINDOWS,
	MACOS
}
