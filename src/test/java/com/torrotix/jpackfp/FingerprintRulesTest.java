/*
 * Checks the rules below the archive level, with no files on disk: how JavaVersion reads version
 * strings and class-file major versions, and how ExeFingerprinter reads ELF, PE and Mach-O
 * headers, using the byte builders of JavaPackageFingerprinterTest.
 */
package com.torrotix.jpackfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FingerprintRulesTest
{
	private final ExeFingerprinter exeFingerprinter = new ExeFingerprinter();

	@Test
	void versionStrings()
	{
		assertEquals(JavaVersion.JAVA_8, JavaVersion.parseVersion("1.8.0_292"));
		assertEquals(JavaVersion.JAVA_1_4, JavaVersion.parseVersion("1.4.2"));
		assertEquals(JavaVersion.JAVA_17, JavaVersion.parseVersion("17.0.2"));
		assertEquals(JavaVersion.JAVA_21, JavaVersion.parseVersion("21"));
		assertEquals(JavaVersion.JAVA_25, JavaVersion.parseVersion("25-ea"));
		assertEquals(JavaVersion.JAVA_17, JavaVersion.parseVersion("17+35"));
		assertEquals(JavaVersion.JAVA_8, JavaVersion.parseVersion("8.322.06.1"));
		// Each fails in its own way: the empty string, "abc", "17 LTS" and "v17" miss the pattern;
		// "1" and "2.0" give a feature below 5; "1.1" maps to major 45 and "28" to major 72, both
		// outside the enum.
		for(String unknown : new String[] { "", "abc", "1", "1.1", "2.0", "28", "17 LTS", "v17" })
			assertEquals(JavaVersion.UNKNOWN, JavaVersion.parseVersion(unknown), unknown);
	}

	@Test
	void byteCodeVersions()
	{
		assertEquals(JavaVersion.JAVA_1_2, JavaVersion.getFromByteCodeVersion((short) 46, (short) 0));
		// (short) 0xFFFF is minor -1, which the lookup ignores.
		assertEquals(JavaVersion.JAVA_27, JavaVersion.getFromByteCodeVersion((short) 71, (short) 0xFFFF));
		assertEquals(JavaVersion.UNKNOWN, JavaVersion.getFromByteCodeVersion((short) 45, (short) 3));
		assertEquals(JavaVersion.UNKNOWN, JavaVersion.getFromByteCodeVersion((short) 72, (short) 0));
	}

	@Test
	void launcherFormats() throws IOException
	{
		byte[] bigEndianElf = JavaPackageFingerprinterTest.elf(0);
		// Setting EI_DATA to 2 makes the header big-endian, so machine 62 must sit in the low byte
		// at 19.
		bigEndianElf[5] = 2;
		bigEndianElf[19] = 62;
		assertExe(OS.LINUX, CPU.X64, bigEndianElf);
		assertExe(OS.WINDOWS, CPU.X86, JavaPackageFingerprinterTest.pe(0x14C));
		assertExe(OS.MACOS, CPU.X86, ByteBuffer.allocate(8).putInt(0xFEEDFACE).putInt(7).array());
	}

	@Test
	void unknownOrTruncatedLaunchersGiveUnknown() throws IOException
	{
		byte[] pe = JavaPackageFingerprinterTest.pe(0x8664);
		// Machines 40 and 18 are not mapped; the 18-byte ELF ends before e_machine, the 0x42-byte
		// PE ends while its signature is read, and the script's first four bytes match no magic.
		for(byte[] data : new byte[][] {
			JavaPackageFingerprinterTest.elf(40),                  // ARM
			JavaPackageFingerprinterTest.machO(18),               // PowerPC
			Arrays.copyOf(JavaPackageFingerprinterTest.elf(62), 18),
			Arrays.copyOf(pe, 0x42),                              // ends inside the PE header
			"#!/bin/sh\n".getBytes(),
		})
			assertSame(ExeFingerprint.UNKNOWN, exeFingerprinter.fingerprint(new ByteArrayInputStream(data)));
	}

	private void assertExe(OS os, CPU cpu, byte[] data) throws IOException
	{
		ExeFingerprint fp = exeFingerprinter.fingerprint(new ByteArrayInputStream(data));
		assertEquals(os, fp.getOs());
		assertEquals(cpu, fp.getCpu());
	}
}
