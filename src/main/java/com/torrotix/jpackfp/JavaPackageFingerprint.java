package com.torrotix.jpackfp;

import com.torrotix.jpackfp.JavaPackageFingerprinter.FingerprintDetail;

/**
 * What {@link JavaPackageFingerprinter} tells of a Java package: its archive format, OS, CPU and
 * Java version. An unsupported package has every value UNKNOWN.
 */
public class JavaPackageFingerprint
{
	public static final JavaPackageFingerprint UNSUPPORTED = unsupportedWithDetail(null);

	private final PackageFormat packageFormat;
	private final OS os;
	private final CPU cpu;
	private final JavaVersion javaVersion;
	// What each indicator file gave; null where no archive was read.
	private final FingerprintDetail detail;

	JavaPackageFingerprint(PackageFormat packageFormat, OS os, CPU cpu, JavaVersion javaVersion, FingerprintDetail detail)
	{
		this.packageFormat = packageFormat;
		this.os = os;
		this.cpu = cpu;
		this.javaVersion = javaVersion;
		this.detail = detail;
	}

	/**
	 * @return an unsupported fingerprint that keeps the detail of why it is unsupported.
	 */
	static JavaPackageFingerprint unsupportedWithDetail(FingerprintDetail detail)
	{
		return new JavaPackageFingerprint(PackageFormat.UNKNOWN, OS.UNKNOWN, CPU.UNKNOWN, JavaVersion.UNKNOWN, detail);
	}

	public PackageFormat getPackageFormat()
	{
		return packageFormat;
	}

	public OS getOs()
	{
		return os;
	}

	public CPU getCpu()
	{
		return cpu;
	}

	public JavaVersion getJavaVersion()
	{
		return javaVersion;
	}

	@Override
	public String toString()
	{
		String values = (packageFormat == PackageFormat.UNKNOWN) ? "UNSUPPORTED"
			: String.format("packageFormat=%s os=%s cpu=%s javaVersion=%s", packageFormat, os, cpu, javaVersion);
		return (detail == null) ? String.format("JavaPackageFingerprint{%s}", values)
			: String.format("JavaPackageFingerprint{%s%n%s}", values, detail);
	}
}
