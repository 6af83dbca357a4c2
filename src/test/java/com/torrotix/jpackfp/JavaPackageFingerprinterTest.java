/*
 * Builds real packages in a JUnit temporary directory, in each archive format, from synthetic
 * indicator files, and checks what JavaPackageFingerprinter reports for them. The static builders
 * make just enough bytes for each indicator: class headers, a jimage-like modules file, a jmod, a
 * release file, and ELF, PE and Mach-O headers; the other test classes reuse them.
 */
package com.torrotix.jpackfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaPackageFingerprinterTest
{
	@TempDir
	Path dir;

	private final JavaPackageFingerprinter fingerprinter = new JavaPackageFingerprinter();

	@Test
	void tarGzOfLinuxJdk() throws IOException
	{
		// Release, launcher machine 62 and modules major 61 all point to Linux, X64 and JAVA_17,
		// so the indicators agree.
		Path pkg = write(PackageFormat.TARGZ, entries(
			"jdk-17/release", release("Linux", "x86_64", "17.0.2"),
			"jdk-17/bin/java", elf(62),
			"jdk-17/lib/modules", modules(61)));
		assertFingerprint(PackageFormat.TARGZ, OS.LINUX, CPU.X64, JavaVersion.JAVA_17, pkg);
	}

	@Test
	void zipOfWindowsJdk() throws IOException
	{
		Path pkg = write(PackageFormat.ZIP, entries(
			"jdk-17/release", release("Windows", "amd64", "17.0.2"),
			"jdk-17/bin/java.exe", pe(0x8664),
			"jdk-17/jmods/java.base.jmod", jmod(61)));
		assertFingerprint(PackageFormat.ZIP, OS.WINDOWS, CPU.X64, JavaVersion.JAVA_17, pkg);
	}

	@Test
	void tarOfJdk8WithJre() throws IOException
	{
		// No release file here: version.txt gives JAVA_8 and rt.jar's major 52 matches it; two
		// launchers of one machine under bin and jre/bin are expected to pass.
		Path pkg = write(PackageFormat.TAR, entries(
			"jdk8/version.txt", "8.322.06.1\n".getBytes(StandardCharsets.US_ASCII),
			"jdk8/bin/java", elf(183),
			"jdk8/jre/bin/java", elf(183),
			"jdk8/jre/lib/rt.jar", zip(entries("java/util/List.class", classHeader(52)))));
		assertFingerprint(PackageFormat.TAR, OS.LINUX, CPU.AARCH64, JavaVersion.JAVA_8, pkg);
	}

	@Test
	void tarBz2OfMacJdk() throws IOException
	{
		// Only the release file and a Mach-O launcher, in the Contents/Home layout, carry the
		// values here.
		Path pkg = write(PackageFormat.TARBZ2, entries(
			"jdk-21/Contents/Home/release", release("Darwin", "aarch64", "21"),
			"jdk-21/Contents/Home/bin/java", machO(0x0100000C)));
		assertFingerprint(PackageFormat.TARBZ2, OS.MACOS, CPU.AARCH64, JavaVersion.JAVA_21, pkg);
	}

	@Test
	void noJavaPackageIsUnsupported() throws IOException
	{
		Path text = Files.writeString(dir.resolve("text.txt"), "Plain text, not a package.\n".repeat(20));
		Path empty = Files.write(dir.resolve("empty"), new byte[0]);
		Path shortFile = Files.writeString(dir.resolve("short"), "hello");
		// Files that are no archive at all, an empty one and a five-byte one included, must give
		// the UNSUPPORTED constant itself.
		assertSame(JavaPackageFingerprint.UNSUPPORTED, fingerprinter.fingerprint(text));
		assertSame(JavaPackageFingerprint.UNSUPPORTED, fingerprinter.fingerprint(empty));
		assertSame(JavaPackageFingerprint.UNSUPPORTED, fingerprinter.fingerprint(shortFile));

		// A valid tar.gz with no indicator is checked by value through assertUnsupported, not by
		// identity.
		Path noIndicator = write(PackageFormat.TARGZ, entries("docs/README", "nothing".getBytes(StandardCharsets.US_ASCII)));
		assertUnsupported(fingerprinter.fingerprint(noIndicator));

		assertThrows(IOException.class, () -> fingerprinter.fingerprint(dir.resolve("missing.zip")));
	}

	@Test
	void disagreeingOrRepeatedIndicatorsAreUnsupportedWithDetail() throws IOException
	{
		// The release says Windows but the launcher is a Linux ELF; the detail in toString is
		// expected to name both.
		JavaPackageFingerprint disagree = fingerprinter.fingerprint(write(PackageFormat.ZIP, entries(
			"jdk/release", release("Windows", "amd64", "17"),
			"jdk/bin/java", elf(62))));
		assertUnsupported(disagree);
		assertTrue(disagree.toString().contains("releaseOs=WINDOWS"), disagree::toString);
		assertTrue(disagree.toString().contains("jdkJavaExeFingerprint=ExeFingerprint{os=LINUX"), disagree::toString);

		// Two release files, even with equal contents, are expected to count as a repeat.
		JavaPackageFingerprint repeat = fingerprinter.fingerprint(write(PackageFormat.TAR, entries(
			"a/release", release("Linux", "x86_64", "17"),
			"b/release", release("Linux", "x86_64", "17"))));
		assertUnsupported(repeat);
		assertTrue(repeat.toString().contains("releaseCount=2"), repeat::toString);
	}

	@Test
	void unparseableIndicatorIsRecordedOrRejectsThePackage() throws IOException
	{
		// A broken rt.jar is only recorded, so the other indicators decide. The deflated data of
		// List.class starts after its 50-byte local header.
		byte[] rtJar = zip(entries("java/util/List.class", classHeader(48)));
		// Two 0xFF bytes replace the start of the deflated data, so inflating List.class fails.
		Arrays.fill(rtJar, 50, 52, (byte) 0xFF);
		JavaPackageFingerprint brokenJar = fingerprinter.fingerprint(write(PackageFormat.TAR, entries(
			"jre/lib/rt.jar", rtJar,
			"jre/bin/java", elf(3),
			"release", release("Linux", "i586", "1.4.2"))));
		// Version and CPU then come from the release's "1.4.2" and i586 and the launcher's machine
		// 3, which agree.
		assertEquals(JavaVersion.JAVA_1_4, brokenJar.getJavaVersion());
		assertEquals(CPU.X86, brokenJar.getCpu());
		assertTrue(brokenJar.toString().contains("rtJarJavaVersionErrors=[{path=[jre/lib/rt.jar] data=[unparseable file"), brokenJar::toString);

		// A java.base.jmod without its magic makes the version unknown.
		byte[] noMagic = jmod(61);
		// 'X' spoils the "JM" magic; unlike the broken rt.jar, this leaves the whole package
		// unsupported.
		noMagic[0] = 'X';
		assertUnsupported(fingerprinter.fingerprint(write(PackageFormat.TAR, entries(
			"jdk/release", release("Linux", "x86_64", "17"),
			"jdk/jmods/java.base.jmod", noMagic))));
	}

	/**
	 * The messages are suppliers, so the fingerprint and its detail are printed only when an
	 * assertion fails.
	 */
	private void assertFingerprint(PackageFormat format, OS os, CPU cpu, JavaVersion version, Path pkg) throws IOException
	{
		JavaPackageFingerprint fp = fingerprinter.fingerprint(pkg);
		assertEquals(format, fp.getPackageFormat(), fp::toString);
		assertEquals(os, fp.getOs(), fp::toString);
		assertEquals(cpu, fp.getCpu(), fp::toString);
		assertEquals(version, fp.getJavaVersion(), fp::toString);
	}

	/**
	 * Compares values, not identity, so unsupported results that carry detail also pass.
	 */
	private static void assertUnsupported(JavaPackageFingerprint fp)
	{
		assertEquals(PackageFormat.UNKNOWN, fp.getPackageFormat(), fp::toString);
		assertEquals(OS.UNKNOWN, fp.getOs(), fp::toString);
		assertEquals(CPU.UNKNOWN, fp.getCpu(), fp::toString);
		assertEquals(JavaVersion.UNKNOWN, fp.getJavaVersion(), fp::toString);
	}

	private Path write(PackageFormat format, Map<String, byte[]> entries) throws IOException
	{
		Path file = dir.resolve("package-" + format + "-" + System.nanoTime());
		if(format == PackageFormat.ZIP)
			return Files.write(file, zip(entries));

		// Resources close in reverse order: the tar stream writes its end blocks before the
		// compressor writes its trailer and the file is closed.
		try(OutputStream out = Files.newOutputStream(file);
			OutputStream compressed = (format == PackageFormat.TARGZ) ? new GzipCompressorOutputStream(out)
				: (format == PackageFormat.TARBZ2) ? new BZip2CompressorOutputStream(out) : out;
			TarArchiveOutputStream tar = new TarArchiveOutputStream(compressed))
		{
			for(Map.Entry<String, byte[]> e : entries.entrySet())
			{
				TarArchiveEntry entry = new TarArchiveEntry(e.getKey());
				// The tar header holds the size and is written before the data, so the size must
				// be set first.
				entry.setSize(e.getValue().length);
				tar.putArchiveEntry(entry);
				tar.write(e.getValue());
				tar.closeArchiveEntry();
			}
		}
		return file;
	}

	/**
	 * Takes name, content pairs; the LinkedHashMap keeps their order, and an odd count throws at
	 * the missing content.
	 */
	static Map<String, byte[]> entries(Object... nameThenContent)
	{
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for(int i = 0; i < nameThenContent.length; i += 2)
			entries.put((String) nameThenContent[i], (byte[]) nameThenContent[i + 1]);
		return entries;
	}

	static byte[] zip(Map<String, byte[]> entries) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out))
		{
			for(Map.Entry<String, byte[]> e : entries.entrySet())
			{
				zip.putArchiveEntry(new ZipArchiveEntry(e.getKey()));
				zip.write(e.getValue());
				zip.closeArchiveEntry();
			}
		}
		// The bytes are taken after the try, once closing has written the central directory.
		return out.toByteArray();
	}

	static byte[] release(String os, String arch, String version)
	{
		return String.format("JAVA_VERSION=\"%s\"%nOS_NAME=\"%s\"%nOS_ARCH=\"%s\"%n", version, os, arch)
			.getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] classHeader(int major)
	{
		return ByteBuffer.allocate(8).putInt(0xCAFEBABE).putShort((short) 0).putShort((short) major).array();
	}

	/** Some bytes, then 16 class headers, as in a jimage. */
	static byte[] modules(int major)
	{
		// 64 zero bytes, then 16 records of 12 bytes, each a class header and its index: 256 bytes
		// in all.
		ByteBuffer b = ByteBuffer.allocate(64 + 16 * 12);
		b.position(64);
		for(int i = 0; i < 16; i++)
			b.put(classHeader(major)).putInt(i);
		return b.array();
	}

	static byte[] jmod(int major) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'J', 'M', 1, 0 });
		out.write(zip(entries("classes/java/lang/Object.class", classHeader(major))));
		return out.toByteArray();
	}

	/** A little-endian 64-bit ELF header up to e_machine. */
	static byte[] elf(int machine)
	{
		// Bytes 0-3 are the ELF magic, 4 is ELFCLASS64 and 5 ELFDATA2LSB; the machine goes
		// little-endian at 18-19, which makes the 20 bytes that ExeFingerprinter reads.
		return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
			.putInt(0x464C457F).put((byte) 2).put((byte) 1).put(18, (byte) machine).put(19, (byte) (machine >> 8)).array();
	}

	/** An MZ header pointing at 0x40, where the PE header and its machine stand. */
	static byte[] pe(int machine)
	{
		// The offset 0x40 at 0x3C makes the PE reader skip zero bytes; 0x00004550 written
		// little-endian is "PE\0\0", and the machine fills 0x44-0x45.
		return ByteBuffer.allocate(0x46).order(ByteOrder.LITTLE_ENDIAN)
			.put((byte) 'M').put((byte) 'Z').putInt(0x3C, 0x40).putInt(0x40, 0x00004550).putShort(0x44, (short) machine).array();
	}

	/** A little-endian 64-bit Mach-O header up to cputype. */
	static byte[] machO(int cpuType)
	{
		// Written little-endian, the magic reads reversed, so the cputype is read little-endian
		// too.
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0xFEEDFACF).putInt(cpuType).array();
	}
}
