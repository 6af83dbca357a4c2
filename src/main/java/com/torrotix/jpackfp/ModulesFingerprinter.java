/*
 * Scans a byte stream for class file headers, found either raw or inside compressed records whose
 * header comes in either byte order, and counts which Java version each header's bytecode version
 * maps to. Each fingerprint call builds a fresh Impl, which keeps a one-byte lookahead,
 * per-version counts and one reused Inflater. Scanning stops after 16 headers have been parsed or
 * at the end of the stream. The leading version is returned only if it was seen at least 12 times;
 * otherwise the result is UNKNOWN.
 */
package com.torrotix.jpackfp;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ModulesFingerprinter
{
	/**
	 * MIN_MATCHES caps how many headers are parsed; MAX_DECOMPRESSION_BUFFER (1 MiB) caps the
	 * compressed payload size that will be read.
	 */
	private static final int
		MIN_MATCHES = 16,
		MIN_CONSISTENT_MATCHES = 12,
		MAX_DECOMPRESSION_BUFFER = 1 << 20;

	private static final byte
		// CAFEBABE, class file header
		C_MAGIC0 = (byte) 0xCA,
		C_MAGIC1 = (byte) 0xFE,
		C_MAGIC2 = (byte) 0xBA,
		C_MAGIC3 = (byte) 0xBE,

		// CAFEFAFA, compressed record header in big endian
		C_OR_ZBE_MAGIC0 = (byte) 0xCA,
		C_OR_ZBE_MAGIC1 = (byte) 0xFE,
		ZBE_MAGIC2 = (byte) 0xFA,
		ZBE_MAGIC3 = (byte) 0xFA,

		// FAFAFECA, compressed record header in little endian
		ZLE_MAGIC0 = (byte) 0xFA,
		ZLE_MAGIC1 = (byte) 0xFA,
		ZLE_MAGIC2 = (byte) 0xFE,
		ZLE_MAGIC3 = (byte) 0xCA;

	/**
	 * A new Impl per call keeps counts from one stream out of the next.
	 */
	public JavaVersion fingerprint(InputStream in) throws IOException
	{
		return new Impl(in).fingerprint();
	}

	class Impl
	{
		private final BinaryReader reader;
		/**
		 * Indexed by JavaVersion ordinal.
		 */
		private final int[] matchCounts;
		/**
		 * probableMatches counts every parsed header, including those whose version maps to
		 * UNKNOWN.
		 */
		private int maxMatches, probableMatches;
		private JavaVersion maxMatchesVersion;
		private byte currentByte;
		private boolean byteConsumed;
		private Inflater inflater;

		Impl(InputStream in)
		{
			this.reader = BinaryReader.forInputStream(in);
			this.matchCounts = new int[JavaVersion.ENUM_COUNT];
			this.maxMatchesVersion = JavaVersion.UNKNOWN;
			// Starting as consumed makes the first currentByte call read from the stream.
			this.byteConsumed = true;
		}

		JavaVersion fingerprint() throws IOException
		{
			try
			{
				while(probableMatches < MIN_MATCHES)
				{
					// A failed match leaves its byte unconsumed, so it is retested as the start of
					// a new candidate: in CA CA FE BA BE, the second CA fails MAGIC1 and then
					// matches MAGIC0 on the next pass.
					if(matchByte(C_OR_ZBE_MAGIC0))
					{
						// Class header or big endian compressed record.
						if(matchByte(C_OR_ZBE_MAGIC1))
						{
							// If 0xBA does not match, the same byte is tried against 0xFA below.
							if(matchByte(C_MAGIC2))
							{
								// CAFEBABE class header.
								if(matchByte(C_MAGIC3))
									recordVersion(this.reader);
							}
							else if(matchByte(ZBE_MAGIC2) && matchByte(ZBE_MAGIC3))
							{
								// CAFEFAFA record.
								long compressedSize = this.reader.readInt64BE();

								// Skip the remaining header fields.
								this.reader.readInt64BE();
								this.reader.readInt32BE();
								this.reader.readInt32BE();
								this.reader.readInt8();
								// The compressed payload follows the header immediately.
								decodeCompressedRecord(compressedSize);
							}
						}
					}
					else if(matchByte(ZLE_MAGIC0))
					{
						if(matchByte(ZLE_MAGIC1) && matchByte(ZLE_MAGIC2) && matchByte(ZLE_MAGIC3))
						{
							// FAFAFECA record.
							long compressedSize = this.reader.readInt64LE();

							// Skip the remaining header fields.
							this.reader.readInt64LE();
							this.reader.readInt32LE();
							this.reader.readInt32LE();
							this.reader.readInt8();
							decodeCompressedRecord(compressedSize);
						}
					}
					else
					{
						// Skip this byte since it is not the first byte of any relevant record.
						discardByte();
					}
				}

				// With 16 headers parsed, 13 of one version gives that version, while 11 gives
				// UNKNOWN.
				return (maxMatches < MIN_CONSISTENT_MATCHES) ? JavaVersion.UNKNOWN : maxMatchesVersion;
			}
			catch(EOFException e)
			{
				// Means we have reached the end of the input stream.
				return JavaVersion.UNKNOWN;
			}
			finally
			{
				// Runs on every exit, including end of stream, so the Inflater's native resources
				// are released.
				destroyInflater();
			}
		}

		private void initInflater()
		{
			// Reuses one Inflater across records and only resets it between them.
			if(this.inflater == null)
				this.inflater = new Inflater();
			else
				this.inflater.reset();
		}

		private void destroyInflater()
		{
			if(this.inflater != null)
			{
				this.inflater.end();
				this.inflater = null;
			}
		}

		/**
		 * Consumes the lookahead byte only when it matches.
		 */
		private boolean matchByte(byte expected) throws IOException
		{
			if(currentByte() == expected)
			{
				discardByte();
				return true;
			}
			return false;
		}

		private byte currentByte() throws IOException
		{
			if(this.byteConsumed)
			{
				this.currentByte = this.reader.readInt8();
				this.byteConsumed = false;
			}
			return this.currentByte;
		}

		private void discardByte()
		{
			this.byteConsumed = true;
		}

		private void decodeCompressedRecord(long compressedSize) throws IOException
		{
			// Out-of-range sizes skip the payload without reading it, so the scan carries on byte
			// by byte through those bytes.
			if(compressedSize <= 0 || compressedSize > MAX_DECOMPRESSION_BUFFER)
				return;

			byte[] buffer = decompressContent((int)compressedSize);
			if(buffer == null)
				return;

			decodeClassHeader(buffer);
		}

		private byte[] decompressContent(int size) throws IOException
		{
			byte[] input = new byte[size];
			// Eight bytes hold exactly the magic (4), minor (2) and major (2) that
			// decodeClassHeader reads.
			byte[] output = new byte[8];
			this.reader.readNInt8Fully(input);

			initInflater();
			int nread = 0;
			try
			{
				this.inflater.setInput(input);
				while(!this.inflater.finished() && nread < output.length)
				{
					int n = this.inflater.inflate(output, nread, output.length - nread);
					// Zero output means the inflater needs more input or a dictionary, so this
					// record cannot yield 8 bytes.
					if(n == 0) return null;
					nread += n;
				}
			}
			catch(DataFormatException e)
			{
				// Not valid compressed data, skip it.
				return null;
			}
			finally
			{
				// Leaves the inflater ready for the next record.
				this.inflater.reset();
			}

			// A stream that finishes before 8 bytes is rejected.
			return (nread < output.length) ? null : output;
		}

		private void decodeClassHeader(byte[] buffer) throws IOException
		{
			try(ByteArrayInputStream in = new ByteArrayInputStream(buffer))
			{
				try(BinaryReader rd = BinaryReader.forInputStream(in))
				{
					if(rd.readInt8() != C_MAGIC0) return;
					if(rd.readInt8() != C_MAGIC1) return;
					if(rd.readInt8() != C_MAGIC2) return;
					if(rd.readInt8() != C_MAGIC3) return;
					recordVersion(rd);
				}
			}
		}

		private void recordVersion(BinaryReader reader) throws IOException
		{
			short minor = reader.readInt16BE();
			short major = reader.readInt16BE();

			JavaVersion version = JavaVersion.getFromByteCodeVersion(major, minor);
			if(version != JavaVersion.UNKNOWN)
			{
				int count = ++this.matchCounts[version.ordinal()];
				// The comparison is strict, so on a tie the version that reached the count first
				// keeps the lead.
				if(count > this.maxMatches)
				{
					this.maxMatches = count;
					this.maxMatchesVersion = version;
				}
			}

			// Unrecognised versions still use up the MIN_MATCHES budget.
			probableMatches++;
		}
	}
}
