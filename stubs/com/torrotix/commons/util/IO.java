/*
 * Stand-in for the maker's com.torrotix.commons.util.IO, which can't be had here. It holds only
 * the members that jpackfp calls, and hands each on to commons-io or the JDK.
 */
package com.torrotix.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;

public final class IO
{
	private IO()
	{
	}

	public static BufferedInputStream buffer(InputStream in)
	{
		return IOUtils.buffer(in);
	}

	public static BufferedReader buffer(Reader reader)
	{
		return IOUtils.buffer(reader);
	}

	public static Reader reader(InputStream in, Charset charset)
	{
		return new InputStreamReader(in, charset);
	}

	/** Reads all of first, then second; closing the result closes both. */
	public static InputStream concat(InputStream first, InputStream second)
	{
		return new SequenceInputStream(first, second);
	}

	/** Closing the result leaves the given stream open. */
	public static InputStream noClose(InputStream in)
	{
		return CloseShieldInputStream.wrap(in);
	}

	/** Copies the rest of the stream into the file, leaving the stream open. */
	public static void copy(InputStream in, File file) throws IOException
	{
		FileUtils.copyToFile(in, file);
	}
}
