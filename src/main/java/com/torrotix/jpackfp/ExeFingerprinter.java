package com.torrotix.jpackfp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells the OS and CPU of an executable from its header: ELF for Linux, PE for Windows and thin
 * Mach-O for macOS.
 */
public class ExeFingerprinter
{
	private static final int
		ELF_MAGIC = 0x7F454C46,
		MACHO_32_MAGIC = 0xFEEDFACE,
		MACHO_64_MAGIC = 0xFEEDFACF,
		PE_SIGNATURE = 0x50450000,   // "PE\0\0"
		PE_OFFSET_FIELD = 0x3C;

	private static final short MZ_MAGIC = 0x4D5A;   // "MZ"

	// EI_DATA of an ELF whose fields are little-endian.
	private static final byte ELF_DATA_LSB = 1;

	/**
	 * @return the executable's fingerprint, or {@link ExeFingerprint#UNKNOWN} itself for anything
	 *         else, an unknown machine, or a file that ends too soon.
	 */
	public ExeFingerprint fingerprint(InputStream in) throws IOException
	{
		BinaryReader reader = BinaryReader.forInputStream(in);
		try
		{
			int magic = reader.readInt32BE();
			if(magic == ELF_MAGIC)
				return fingerprintElf(reader);
			if(magic == MACHO_32_MAGIC || magic == MACHO_64_MAGIC)
				return fingerprintMachO(reader.readInt32BE());
			if(Integer.reverseBytes(magic) == MACHO_32_MAGIC || Integer.reverseBytes(magic) == MACHO_64_MAGIC)
				return fingerprintMachO(reader.readInt32LE());
			if((short)(magic >>> 16) == MZ_MAGIC)
				return fingerprintPe(in, reader);
			return ExeFingerprint.UNKNOWN;
		}
		catch(EOFException e)
		{
			return ExeFingerprint.UNKNOWN;
		}
	}

	private ExeFingerprint fingerprintElf(BinaryReader reader) throws IOException
	{
		// Bytes 4 to 17: the rest of e_ident, with EI_DATA at 5, then e_type; e_machine is at 18.
		byte[] ident = new byte[14];
		reader.readNInt8Fully(ident);
		short machine = reader.readInt16BE();
		if(ident[1] == ELF_DATA_LSB)
			machine = Short.reverseBytes(machine);

		switch(machine)
		{
			case 3: return new ExeFingerprint(OS.LINUX, CPU.X86);
			case 62: return new ExeFingerprint(OS.LINUX, CPU.X64);
			case 183: return new ExeFingerprint(OS.LINUX, CPU.AARCH64);
			default: return ExeFingerprint.UNKNOWN;
		}
	}

	private ExeFingerprint fingerprintPe(InputStream in, BinaryReader reader) throws IOException
	{
		// The magic has been read; the PE header's offset lies at 0x3C.
		reader.readNInt8Fully(new byte[PE_OFFSET_FIELD - 4]);
		int skip = reader.readInt32LE() - (PE_OFFSET_FIELD + 4);
		if(skip < 0)
			return ExeFingerprint.UNKNOWN;
		in.skipNBytes(skip);
		if(reader.readInt32BE() != PE_SIGNATURE)
			return ExeFingerprint.UNKNOWN;

		switch(Short.reverseBytes(reader.readInt16BE()) & 0xFFFF)
		{
			case 0x14C: return new ExeFingerprint(OS.WINDOWS, CPU.X86);
			case 0x8664: return new ExeFingerprint(OS.WINDOWS, CPU.X64);
			case 0xAA64: return new ExeFingerprint(OS.WINDOWS, CPU.AARCH64);
			default: return ExeFingerprint.UNKNOWN;
		}
	}

	private ExeFingerprint fingerprintMachO(int cpuType)
	{
		switch(cpuType)
		{
			case 7: return new ExeFingerprint(OS.MACOS, CPU.X86);
			case 0x01000007: return new ExeFingerprint(OS.MACOS, CPU.X64);
			case 0x0100000C: return new ExeFingerprint(OS.MACOS, CPU.AARCH64);
			default: return ExeFingerprint.UNKNOWN;
		}
	}
}
