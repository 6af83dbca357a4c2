package com.torrotix.jpackfp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells the Java version of a class file from its header.
 */
public class ClassFingerprinter
{
	private static final int CLASS_MAGIC = 0xCAFEBABE;

	public JavaVersion fingerprint(InputStream in) throws IOException
	{
		BinaryReader reader = BinaryReader.forInputStream(in);
		try
		{
			if(reader.readInt32BE() != CLASS_MAGIC)
				return JavaVersion.UNKNOWN;
			// The minor version comes before the major, both big-endian.
			short minor = reader.readInt16BE();
			short major = reader.readInt16BE();
			return JavaVersion.getFromByteCodeVersion(major, minor);
		}
		catch(EOFException e)
		{
			return JavaVersion.UNKNOWN;
		}
	}
}
