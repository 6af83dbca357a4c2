/*
 * Tests ModulesFingerprinter on the running JDK's lib/modules and on synthetic streams of 16 class
 * headers or 16 jimage compressed records, in both byte orders.
 */
package com.torrotix.jpackfp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class ModulesFingerprinterTest
{
	private final ModulesFingerprinter fingerprinter = new ModulesFingerprinter();

	@Test
	void runningJdksModulesGiveItsFeatureRelease() throws IOException
	{
		Path modules = Path.of(System.getProperty("java.home"), "lib", "modules");
		try(InputStream in = Files.newInputStream(modules))
		{
			// The expectation goes through parseVersion of the feature number, so a JDK whose
			// feature is 21 expects JAVA_21.
			JavaVersion expected = JavaVersion.parseVersion(String.valueOf(Runtime.version().feature()));
			assertEquals(expected, fingerprinter.fingerprint(in));
		}
	}

	@Test
	void compressedRecordsInEitherByteOrder() throws IOException
	{
		assertEquals(JavaVersion.JAVA_11, fingerprint(compressedRecords(55, ByteOrder.LITTLE_ENDIAN)));
		assertEquals(JavaVersion.JAVA_21, fingerprint(compressedRecords(65, ByteOrder.BIG_ENDIAN)));
	}

	@Test
	void tooFewOrInconsistentHeadersGiveUnknown() throws IOException
	{
		ByteArrayOutputStream fifteen = new ByteArrayOutputStream();
		ByteArrayOutputStream mixed = new ByteArrayOutputStream();
		// fifteen gets 15 headers of major 61; mixed gets 16, eleven of major 61 and five of major
		// 55.
		for(int i = 0; i < 16; i++)
		{
			if(i < 15)
				fifteen.write(JavaPackageFingerprinterTest.classHeader(61));
			mixed.write(JavaPackageFingerprinterTest.classHeader(i < 11 ? 61 : 55));
		}
		assertEquals(JavaVersion.UNKNOWN, fingerprint(fifteen.toByteArray()));
		assertEquals(JavaVersion.UNKNOWN, fingerprint(mixed.toByteArray()));
	}

	private JavaVersion fingerprint(byte[] data) throws IOException
	{
		return fingerprinter.fingerprint(new ByteArrayInputStream(data));
	}

	/**
	 * 16 jimage compressed records, each a header (magic, compressed size, uncompressed size, two
	 * string offsets, a flag) and a deflated class.
	 */
	private static byte[] compressedRecords(int major, ByteOrder order)
	{
		// Deflates one 8-byte class header; size is the number of compressed bytes written into
		// the 64-byte buffer.
		Deflater deflater = new Deflater();
		deflater.setInput(JavaPackageFingerprinterTest.classHeader(major));
		deflater.finish();
		byte[] compressed = new byte[64];
		int size = deflater.deflate(compressed);
		deflater.end();

		// Each record takes a 29-byte header (4+8+8+4+4+1) followed by the compressed bytes.
		ByteBuffer b = ByteBuffer.allocate(16 * (29 + size)).order(order);
		for(int i = 0; i < 16; i++)
			b.putInt(0xCAFEFAFA).putLong(size).putLong(8).putInt(0).putInt(0).put((byte) 1).put(compressed, 0, size);
		return b.array();
	}
}
