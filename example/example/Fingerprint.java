/*
 * Prints each command-line path with the fingerprint that one shared JavaPackageFingerprinter
 * gives it.
 */
package example;

import com.torrotix.jpackfp.JavaPackageFingerprinter;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Prints each named file and its fingerprint.
 */
public class Fingerprint
{
	public static void main(String[] args) throws IOException
	{
		JavaPackageFingerprinter fingerprinter = new JavaPackageFingerprinter();
		// An IOException on any path stops the remaining arguments.
		for(String arg : args)
			System.out.println(arg + ": " + fingerprinter.fingerprint(Path.of(arg)));
	}
}
