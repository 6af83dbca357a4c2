package com.torrotix.jpackfp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Remembers whether the stream under it threw an IOException, so that a reader's failure can be
 * told from a failure of the data it reads.
 */
public class ErrorTrackingInputStream extends FilterInputStream
{
	private boolean error;

	public ErrorTrackingInputStream(InputStream in)
	{
		super(in);
	}

	public boolean isError()
	{
		return error;
	}

	@Override
	public int read() throws IOException
	{
		try
		{
			return super.read();
		}
		catch(IOException e)
		{
			error = true;
			throw e;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		try
		{
			return super.read(b, off, len);
		}
		catch(IOException e)
		{
			error = true;
			throw e;
		}
	}

	@Override
	public long skip(long n) throws IOException
	{
		try
		{
			return super.skip(n);
		}
		catch(IOException e)
		{
			error = true;
			throw e;
		}
	}
}
