package com.torrotix.jpackfp;

/**
 * The OS and CPU that an executable was built for.
 */
public class ExeFingerprint
{
	/**
	 * The one fingerprint of an unrecognised executable; callers compare it by identity.
	 */
	public static final ExeFingerprint UNKNOWN = new ExeFingerprint(OS.UNKNOWN, CPU.UNKNOWN);

	private final OS os;
	private final CPU cpu;

	public ExeFingerprint(OS os, CPU cpu)
	{
		this.os = os;
		this.cpu = cpu;
	}

	public OS getOs()
	{
		return os;
	}

	public CPU getCpu()
	{
		return cpu;
	}

	@Override
	public String toString()
	{
		return String.format("ExeFingerprint{os=%s cpu=%s}", os, cpu);
	}
}
