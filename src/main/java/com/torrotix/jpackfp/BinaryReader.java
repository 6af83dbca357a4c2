package com.torrotix.jpackfp;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;

/**
 * Reads fixed-size integers from a stream or a channel. It reads no byte beyond those asked for,
 * so a stream can be handed on after it; the end of data throws EOFException. Closing it closes
 * what it reads.
 */
public class BinaryReader implements Closeable
{
	private final InputStream in;
	// Null for a stream, which has no position.
	private final SeekableByteChannel channel;

	private BinaryReader(InputStream in, SeekableByteChannel channel)
	{
		this.in = in;
		this.channel = channel;
	}

	public static BinaryReader forSeekableByteChannel(SeekableByteChannel channel)
	{
		// The stream reads at the channel's position, so setPosition moves it too.
		return new BinaryReader(Channels.newInputStream(channel), channel);
	}

	public static BinaryReader forInputStream(InputStream in)
	{
		return new BinaryReader(in, null);
	}

	public byte readInt8() throws IOException
	{
		int b = in.read();
		if(b < 0)
			throw new EOFException();
		return (byte) b;
	}

	public void readNInt8Fully(byte[] buffer) throws IOException
	{
		if(in.readNBytes(buffer, 0, buffer.length) < buffer.length)
			throw new EOFException();
	}

	public short readInt16BE() throws IOException
	{
		return read(2, ByteOrder.BIG_ENDIAN).getShort();
	}

	public int readInt32BE() throws IOException
	{
		return read(4, ByteOrder.BIG_ENDIAN).getInt();
	}

	public int readInt32LE() throws IOException
	{
		return read(4, ByteOrder.LITTLE_ENDIAN).getInt();
	}

	public long readInt64BE() throws IOException
	{
		return read(8, ByteOrder.BIG_ENDIAN).getLong();
	}

	public long readInt64LE() throws IOException
	{
		return read(8, ByteOrder.LITTLE_ENDIAN).getLong();
	}

	/** Only for a reader of a channel. */
	public long getPosition() throws IOException
	{
		return channel.position();
	}

	/** Only for a reader of a channel. */
	public void setPosition(long position) throws IOException
	{
		channel.position(position);
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}

	private ByteBuffer read(int size, ByteOrder order) throws IOException
	{
		byte[] bytes = new byte[size];
		readNInt8Fully(bytes);
		return ByteBuffer.wrap(bytes).order(order);
	}
}
