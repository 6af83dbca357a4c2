/*
 * Sniffs a file's leading bytes to tell a zip, gzip, bzip2 or plain tar archive apart, then walks
 * the non-directory, non-symlink entries inside it. Each entry whose path ends in one of a few
 * known names (release, version.txt, modules, bin/java, rt.jar, java.base.jmod) goes to one
 * analyzer. That analyzer writes its findings into a FingerprintDetail shared by the whole run.
 * After the walk, OS, CPU and Java version are each accepted only if every source that reported
 * one agrees and no known file appeared twice; otherwise an unsupported fingerprint carrying the
 * detail is returned. Header mismatches are signalled by throwing one shared IOException instance,
 * which the public entry point turns into UNSUPPORTED.
 */
package com.torrotix.jpackfp;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Fingerprints Java packages enough to determine a combination of Java version, OS, and CPU.
 */
public class JavaPackageFingerprinter {
    /**
     * A single shared instance that is compared by identity (==) in the catch blocks. Only this
     * exact object means "header did not match"; any other IOException, even of the same type, is
     * rethrown.
     */
    private static final IOException UNEXPECTED = new IOException();

    /**
     * The four bytes a zip local file header starts with: "PK" followed by 3 and 4.
     */
    private static final byte ZIP_MAGIC0 = (byte) 'P';
    private static final byte ZIP_MAGIC1 = (byte) 'K';
    private static final byte ZIP_MAGIC2 = 0x03;
    private static final byte ZIP_MAGIC3 = 0x04;

    /**
     * A ustar tar header carries the five bytes "ustar" at offset 257. Tar has no signature at
     * byte 0, so detection must skip this many bytes first.
     */
    private static final int TAR_MAGIC_OFFSET = 257;
    private static final byte TAR_MAGIC0 = (byte) 'u';
    private static final byte TAR_MAGIC1 = (byte) 's';
    private static final byte TAR_MAGIC2 = (byte) 't';
    private static final byte TAR_MAGIC3 = (byte) 'a';
    private static final byte TAR_MAGIC4 = (byte) 'r';
    private static final byte[] TAR_MAGIC = { TAR_MAGIC0, TAR_MAGIC1, TAR_MAGIC2, TAR_MAGIC3, TAR_MAGIC4 };

    /**
     * The gzip ID bytes, followed by the compression-method byte.
     */
    private static final byte GZ_MAGIC0 = 0x1F;
    private static final byte GZ_MAGIC1 = (byte) 0x8B;
    private static final byte GZ_MAGIC2 = 0x08;

    /**
     * The bzip2 stream header "BZh".
     */
    private static final byte BZ2_MAGIC0 = (byte) 'B';
    private static final byte BZ2_MAGIC1 = (byte) 'Z';
    private static final byte BZ2_MAGIC2 = (byte) 'h';

    private static final int JMOD10_MAGIC = 0x4A4D0100;   //jmod version 1.0 signature, big endian

    /**
     * Shared by every ReleaseAnalyzer to map the release file's OS_NAME and OS_ARCH values to OS
     * and CPU constants.
     */
    private static final OSUtils osUtils = new OSUtils();
    private static final CPUUtils cpuUtils = new CPUUtils();

    /**
     * Fingerprints a file that <i>might</i> be a Java package.
     * Valid formats are: .zip, .tar, .tar.gz or .tgz, and .tar.bz2 or .tbz2.
     * <p>
     * The file will be determined to be in a valid format via header sniffing.
     * <p>
     * {@link JavaPackageFingerprint#UNSUPPORTED} will be returned if the file does not appear to
     * be a Java package.
     *
     * @param pkg the location of a potentially valid Java package.
     * @return a fingerprint; non-null.
     * @throws IOException if the file does not exist, or there is a problem reading the file.
     */
    public JavaPackageFingerprint fingerprint(Path pkg) throws IOException {
        // An EOFException from anywhere in the run, whether raised while sniffing or during entry
        // analysis, is reported as unsupported rather than thrown.
        try {
            return new Impl(pkg).fingerprint();
        } catch (EOFException e) {
            return JavaPackageFingerprint.UNSUPPORTED;
        } catch (IOException e) {
            if (e == UNEXPECTED) {
                return JavaPackageFingerprint.UNSUPPORTED;
            } else {
                throw e;
            }
        }
    }

    /**
     * One-shot sniffing state for a single call: the path, plus the seekable reader opened in
     * fingerprint(). The archive handlers reopen the file themselves, so this reader is only used
     * for header checks.
     */
    class Impl {
        private final Path pkg;
        private BinaryReader in;

        Impl(Path pkg) {
            this.pkg = pkg;
            Objects.requireNonNull(pkg);
        }

        /**
         * The first byte chooses the branch. Each fingerprintX method then checks the rest of its
         * signature and throws UNEXPECTED on mismatch. Any byte not claimed by a case falls to the
         * tar check, which rereads from offset 0.
         */
        JavaPackageFingerprint fingerprint() throws IOException {
            try (BinaryReader reader = BinaryReader.forSeekableByteChannel(Files.newByteChannel(pkg))) {
                this.in = reader;

                switch (in.readInt8()) {
                    case GZ_MAGIC0: return fingerprintGzip();
                    case ZIP_MAGIC0: return fingerprintZip();
                    case BZ2_MAGIC0: return fingerprintBzip2();
                    default: return isTar() ? fingerprintTar() : JavaPackageFingerprint.UNSUPPORTED;
                }
            }
        }

        /**
         * Once the full signature matches, the zip is read again by path through ZipFile, which
         * needs random access to the file rather than this reader.
         */
        private JavaPackageFingerprint fingerprintZip() throws IOException {
            expect(in.readInt8(), ZIP_MAGIC1);
            expect(in.readInt8(), ZIP_MAGIC2);
            expect(in.readInt8(), ZIP_MAGIC3);
            return new ImplZipArchive(pkg).fingerprint();
        }

        /**
         * The sniffing reader is already past the header, so a fresh stream is opened from the
         * start of the file for the decompressor. Its decompressed output must itself look like a
         * tar before entries are walked.
         */
        private JavaPackageFingerprint fingerprintGzip() throws IOException {
            expect(in.readInt8(), GZ_MAGIC1);
            expect(in.readInt8(), GZ_MAGIC2);  //deflate method

            // The local "in" shadows the reader field. Both streams close when this block exits,
            // after the tar walk has finished.
            try (InputStream in = IO.buffer(Files.newInputStream(pkg)); GzipCompressorInputStream gzip = new GzipCompressorInputStream(in)) {
                // checkTarMagic consumes the first 262 decompressed bytes. It then hands back a
                // stream that replays them, so the tar reader still sees the archive from byte 0.
                InputStream tar = checkTarMagic(gzip);
                return new ImplTarArchive(PackageFormat.TARGZ, tar).fingerprint();
            }
        }

        /**
         * Same flow as the gzip branch: confirm "BZh", reopen the file, and require a tar inside
         * the decompressed data.
         */
        private JavaPackageFingerprint fingerprintBzip2() throws IOException {
            expect(in.readInt8(), BZ2_MAGIC1);
            expect(in.readInt8(), BZ2_MAGIC2);

            try (InputStream in = IO.buffer(Files.newInputStream(pkg)); BZip2CompressorInputStream bzip2 = new BZip2CompressorInputStream(in)) {
                InputStream tar = checkTarMagic(bzip2);
                return new ImplTarArchive(PackageFormat.TARBZ2, tar).fingerprint();
            }
        }

        /**
         * An uncompressed tar is streamed straight from the path; no rewinding or replay is
         * needed.
         */
        private JavaPackageFingerprint fingerprintTar() throws IOException {
            return new ImplTarArchive(PackageFormat.TAR, pkg).fingerprint();
        }

        /**
         * Saves the reader position, reads the 257-byte prefix and the five magic bytes, and
         * restores the position in every outcome. A mismatch returns false. Any other IOException
         * propagates, after the finally block has put the position back.
         */
        private boolean isTar() throws IOException {
            final long pos = in.getPosition();
            try {
                in.setPosition(0L);
                byte[] prefix = new byte[TAR_MAGIC_OFFSET];
                in.readNInt8Fully(prefix);
                expect(in.readInt8(), TAR_MAGIC0);
                expect(in.readInt8(), TAR_MAGIC1);
                expect(in.readInt8(), TAR_MAGIC2);
                expect(in.readInt8(), TAR_MAGIC3);
                expect(in.readInt8(), TAR_MAGIC4);
                return true;
            } catch (IOException e) {
                if (e == UNEXPECTED) {
                    return false;
                } else {
                    throw e;
                }
            } finally {
                in.setPosition(pos);
            }
        }

        /**
         * A decompressed stream cannot seek back, so the 262 bytes read for the check are replayed
         * ahead of the rest. Because the magic matched, the constant TAR_MAGIC equals the five
         * bytes consumed. Example: a 1024-byte tar yields 257 prefix bytes, then 5 magic bytes,
         * then the remaining 762, in their original order.
         */
        private InputStream checkTarMagic(InputStream in) throws IOException {
            BinaryReader reader = BinaryReader.forInputStream(in);
            byte[] prefix = new byte[TAR_MAGIC_OFFSET];
            reader.readNInt8Fully(prefix);
            expect(reader.readInt8(), TAR_MAGIC0);
            expect(reader.readInt8(), TAR_MAGIC1);
            expect(reader.readInt8(), TAR_MAGIC2);
            expect(reader.readInt8(), TAR_MAGIC3);
            expect(reader.readInt8(), TAR_MAGIC4);
            return IO.concat(
                IO.concat(
                    new ByteArrayInputStream(prefix),
                    new ByteArrayInputStream(TAR_MAGIC)),
                in);
        }

        /**
         * The shared UNEXPECTED instance is thrown so callers can tell a signature mismatch apart
         * from a real read failure.
         */
        private void expect(byte actual, byte expect) throws IOException {
            if (actual != expect) {
                throw UNEXPECTED;
            }
        }
    }

    /**
     * A mutable accumulator filled in by the analyzers during one archive walk. For each source it
     * holds how many matching entries were seen, the last parsed result (null if that source never
     * reported), and lists of values or errors it could not interpret.
     */
    static class FingerprintDetail {
        int jdkJavaExeCount;
        ExeFingerprint jdkJavaExeFingerprint;
        /**
         * Pairs an archive entry path with the value that was not recognized, or with an error
         * message; both are required to be non-null.
         */
        static class UnrecognizedInfo {
            final String path;
            final String data;
            UnrecognizedInfo(String path, String data) {
                this.path = path;
                Objects.requireNonNull(path);
                this.data = data;
                Objects.requireNonNull(data);
            }
            @Override
            public String toString() {
                // Both fields are escaped so that quotes or control characters in archive names or
                // values stay on one printed line.
                return String.format("{path=[%s] data=[%s]}", StringUtil.escapeJava(path), StringUtil.escapeJava(data));
            }
        }
        /**
         * Holds only the entry names of java executables whose fingerprint came back UNKNOWN;
         * there is no separate value to record.
         */
        List<String> jdkJavaExeFingerprintUnrecognized = new ArrayList<>();
        int jreJavaExeCount;
        ExeFingerprint jreJavaExeFingerprint;
        List<String> jreJavaExeFingerprintUnrecognized = new ArrayList<>();
        /**
         * Each count is raised once per matching entry, even when parsing then fails. Any count
         * above one makes completeAnalysis reject the package.
         */
        int releaseCount;
        /**
         * Stays null if no release file had JAVA_VERSION. It becomes JavaVersion.UNKNOWN, not
         * null, when the value was present but unparseable, so that case still takes part in the
         * vote.
         */
        JavaVersion releaseJavaVersion;
        OS releaseOs;
        CPU releaseCpu;
        List<UnrecognizedInfo> releaseErrors = new ArrayList<>();
        List<UnrecognizedInfo> releaseJavaVersionUnrecognized = new ArrayList<>();
        List<UnrecognizedInfo> releaseOsUnrecognized = new ArrayList<>();
        List<UnrecognizedInfo> releaseCpuUnrecognized = new ArrayList<>();
        int versionTxtCount;
        JavaVersion versionTxtJavaVersion;
        List<UnrecognizedInfo> versionTxtJavaVersionUnrecognized = new ArrayList<>();
        int rtJarCount;
        JavaVersion rtJarJavaVersion;
        List<UnrecognizedInfo> rtJarJavaVersionErrors = new ArrayList<>();
        int baseModuleCount;
        JavaVersion baseModuleJavaVersion;
        List<UnrecognizedInfo> baseModuleErrors = new ArrayList<>();
        int modulesCount;
        JavaVersion modulesJavaVersion;

        @Override
        public String toString() {
            // Multi-line dump for diagnostics. %n inserts the platform line separator after each
            // field.
            return String.format("FingerprintDetail{%n"
                + "  jdkJavaExeCount=%d%n"
                + "  jdkJavaExeFingerprint=%s%n"
                + "  jdkJavaExeFingerprintUnrecognized=%s%n"
                + "  jreJavaExeCount=%d%n"
                + "  jreJavaExeFingerprint=%s%n"
                + "  jreJavaExeFingerprintUnrecognized=%s%n"
                + "  releaseCount=%d%n"
                + "  releaseJavaVersion=%s%n"
                + "  releaseOs=%s%n"
                + "  releaseCpu=%s%n"
                + "  releaseErrors=%s%n"
                + "  releaseJavaVersionUnrecognized=%s%n"
                + "  releaseOsUnrecognized=%s%n"
                + "  releaseCpuUnrecognized=%s%n"
                + "  versionTxtCount=%d%n"
                + "  versionTxtJavaVersion=%s%n"
                + "  versionTxtJavaVersionUnrecognized=%s%n"
                + "  rtJarCount=%d%n"
                + "  rtJarJavaVersion=%s%n"
                + "  rtJarJavaVersionErrors=%s%n"
                + "  baseModuleCount=%d%n"
                + "  baseModuleJavaVersion=%s%n"
                + "  baseModuleErrors=%s%n"
                + "  modulesCount=%d%n"
                + "  modulesJavaVersion=%s%n"
                + "}",
                jdkJavaExeCount,
                jdkJavaExeFingerprint,
                jdkJavaExeFingerprintUnrecognized,
                jreJavaExeCount,
                jreJavaExeFingerprint,
                jreJavaExeFingerprintUnrecognized,
                releaseCount,
                releaseJavaVersion,
                releaseOs,
                releaseCpu,
                releaseErrors,
                releaseJavaVersionUnrecognized,
                releaseOsUnrecognized,
                releaseCpuUnrecognized,
                versionTxtCount,
                versionTxtJavaVersion,
                versionTxtJavaVersionUnrecognized,
                rtJarCount,
                rtJarJavaVersion,
                rtJarJavaVersionErrors,
                baseModuleCount,
                baseModuleJavaVersion,
                baseModuleErrors,
                modulesCount,
                modulesJavaVersion
            );
        }
    }

    /**
     * Base for one archive walk. Its constructor creates the detail and registers six inner
     * analyzers, which read archiveFileStream and write detail on the enclosing instance.
     * Subclasses must call resetArchiveFileStream before analyze for each entry, or the analyzer
     * would read the previous entry's stream.
     */
    abstract static class ImplArchive {
        /*
         * Makes extensive use of non-static inner classes.
         */
        protected final PackageFormat packageFormat;
        protected final FingerprintDetail detail;
        protected ErrorTrackingInputStream archiveFileStream;
        /**
         * Keys are matcher objects. FileNameMatcher does not override equals or hashCode, so keys
         * compare by identity. Names accepted by two matchers only occur between matchers of the
         * same analyzer (for example "jre/bin/java" also ends with "/bin/java"), so the
         * unspecified HashMap order never changes which analyzer runs.
         */
        private Map<NameMatcher, Analyzer> matcher2analyzer;

        ImplArchive(PackageFormat packageFormat) {
            this.packageFormat = packageFormat;
            Objects.requireNonNull(packageFormat);
            detail = new FingerprintDetail();
            matcher2analyzer = new HashMap<>();
            addAnalyzer(new ReleaseAnalyzer());
            addAnalyzer(new VersionTxtAnalyzer());
            addAnalyzer(new ModulesAnalyzer());
            addAnalyzer(new ExeAnalyzer());
            addAnalyzer(new RTJarAnalyzer());
            addAnalyzer(new BaseModuleAnalyzer());
        }

        /**
         * The order matters: completeAnalysis reads only what the walk put into detail.
         */
        JavaPackageFingerprint fingerprint() throws IOException {
            iterateArchiveFiles();
            return completeAnalysis();
        }

        /**
         * Implementations visit each regular file once, setting its stream via
         * resetArchiveFileStream and then calling analyze with its '/'-separated name.
         */
        protected abstract void iterateArchiveFiles() throws IOException;

        /**
         * Analyzes an archive file for what kind of Java file it represents.
         * Each archive subclass (e.g., JavaPackageFingerprinter.ImplZipArchive) decides what files
         * are physically part of an archive - e.g., no directories or symbolic links
         * - and passes each one to the first analyzer found whose matcher accepts its name.
         * Then the file is analyzed.
         */
        protected void analyze(String name) throws IOException {
            // The break ensures an entry is analyzed at most once, even when several matchers of
            // one analyzer accept it. Names matching no analyzer are skipped.
            for (Map.Entry<NameMatcher, Analyzer> entry : matcher2analyzer.entrySet()) {
                if (entry.getKey().matches(name)) {
                    entry.getValue().analyze(name);
                    break;
                }
            }
        }

        protected void resetArchiveFileStream(InputStream archiveFileStream) {
            // A new wrapper is built for every entry, so error state that ErrorTrackingInputStream
            // records while reading one entry does not carry over to the next. Analyzers consult
            // isError() to decide between rethrowing and recording a parse problem.
            this.archiveFileStream = new ErrorTrackingInputStream(IO.buffer(IO.noClose(archiveFileStream)));
        }

        /**
         * Example: one release file reports an OS, and one JDK java executable reports a different
         * OS. getOs returns OS.UNKNOWN, so the unsupported fingerprint is returned with the full
         * detail for inspection.
         */
        private JavaPackageFingerprint completeAnalysis() {
            //Put the results of the analysis into one package fingerprint
            OS os = getOs();
            CPU cpu = getCpu();
            JavaVersion version = getVersion();
            // All four checks must pass. A package where no source reported an OS, CPU or version
            // is unsupported too, because findConsistent returns UNKNOWN for an empty list.
            if (isValidCounts() && os != OS.UNKNOWN && cpu != CPU.UNKNOWN && version != JavaVersion.UNKNOWN) {
                return new JavaPackageFingerprint(packageFormat, os, cpu, version, detail);
            }
            return JavaPackageFingerprint.unsupportedWithDetail(detail);
        }

        /**
         * Zero is allowed, since a source may simply be absent; only duplicates fail. Example: two
         * entries named ".../release" give releaseCount 2, and the method returns false.
         */
        private boolean isValidCounts() {
            FingerprintDetail d = detail;
            for (int c : new int[] {
                d.releaseCount,
                d.versionTxtCount,
                d.modulesCount,
                d.jreJavaExeCount,
                d.jdkJavaExeCount,
                d.rtJarCount,
                d.baseModuleCount,
            }) {
                if (c > 1) {
                    return false;
                }
            }
            return true;
        }

        /**
         * OS votes come from up to three sources. A null field means the source was absent and is
         * left out. An unrecognized release value is stored as OS.UNKNOWN, joins the list, and
         * then disagrees with any real OS.
         */
        private OS getOs() {
            FingerprintDetail d = detail;
            List<OS> oss = new ArrayList<>();
            if (d.releaseOs != null) {
                oss.add(d.releaseOs);
            }
            if (d.jdkJavaExeFingerprint != null) {
                oss.add(d.jdkJavaExeFingerprint.getOs());
            }
            if (d.jreJavaExeFingerprint != null) {
                oss.add(d.jreJavaExeFingerprint.getOs());
            }
            return findConsistent(OS.UNKNOWN, oss);
        }

        /**
         * CPU votes come from the same three sources and follow the same rules as getOs.
         */
        private CPU getCpu() {
            FingerprintDetail d = detail;
            List<CPU> cpus = new ArrayList<>();
            if (d.releaseCpu != null) {
                cpus.add(d.releaseCpu);
            }
            if (d.jdkJavaExeFingerprint != null) {
                cpus.add(d.jdkJavaExeFingerprint.getCpu());
            }
            if (d.jreJavaExeFingerprint != null) {
                cpus.add(d.jreJavaExeFingerprint.getCpu());
            }
            return findConsistent(CPU.UNKNOWN, cpus);
        }

        /**
         * Version votes come from up to five sources. BaseModuleAnalyzer stores UNKNOWN when the
         * jmod magic is wrong, which forces this result to UNKNOWN.
         */
        private JavaVersion getVersion() {
            FingerprintDetail d = detail;
            List<JavaVersion> versions = new ArrayList<>();
            if (d.releaseJavaVersion != null) {
                versions.add(d.releaseJavaVersion);
            }
            if (d.versionTxtJavaVersion != null) {
                versions.add(d.versionTxtJavaVersion);
            }
            if (d.rtJarJavaVersion != null) {
                versions.add(d.rtJarJavaVersion);
            }
            if (d.baseModuleJavaVersion != null) {
                versions.add(d.baseModuleJavaVersion);
            }
            if (d.modulesJavaVersion != null) {
                versions.add(d.modulesJavaVersion);
            }
            return findConsistent(JavaVersion.UNKNOWN, versions);
        }

        /**
         * Returns the first element only if every later element is the same reference (!=), so
         * equal values must be shared instances such as enum constants to count as agreeing.
         * Examples: [] gives notFound, [A] gives A, and [A, A, B] gives notFound when it reaches
         * B.
         */
        private <T> T findConsistent(T notFound, Iterable<? extends T> ts) {
            Iterator<? extends T> i = ts.iterator();
            if (!i.hasNext()) {
                return notFound;
            }
            T target = i.next();
            while (i.hasNext()) {
                T item = i.next();
                if (target != item) {
                    return notFound;
                }
            }
            return target;
        }

        /**
         * Each of an analyzer's matchers becomes its own key pointing to the same analyzer
         * instance.
         */
        private void addAnalyzer(Analyzer analyzer) {
            for (NameMatcher matcher : analyzer.getMatchers()) {
                matcher2analyzer.put(matcher, analyzer);
            }
        }
        
        /**
         * Reads the "release" properties file and takes JAVA_VERSION, OS_NAME and OS_ARCH, each
         * possibly wrapped in double quotes. Each key that is present sets one detail field, and
         * unrecognized values are recorded.
         */
        class ReleaseAnalyzer extends Analyzer {
            ReleaseAnalyzer() {
                super(new FileNameMatcher("release"));
            }
            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                // Counted before parsing, so an unparseable file still counts toward the duplicate
                // check.
                d.releaseCount++;
                Properties properties = new Properties();
                try {
                    properties.load(archiveFileStream);
                } catch (IOException e) {
                    // A failure in the underlying archive stream is a real I/O error and
                    // propagates. Otherwise the content is treated as malformed, and the remaining
                    // fields are left untouched.
                    if (archiveFileStream.isError()) {
                        throw e;
                    } else {
                        d.releaseErrors.add(new FingerprintDetail.UnrecognizedInfo(entryName, "file unparseable: " + e.getMessage()));
                        return;
                    }
                }

                // A missing key leaves the field null, so that source casts no vote in
                // completeAnalysis.
                String javaVersion = properties.getProperty("JAVA_VERSION");
                if (javaVersion != null) {
                    javaVersion = unquote(javaVersion);
                    d.releaseJavaVersion = JavaVersion.parseVersion(javaVersion);
                    if (d.releaseJavaVersion == JavaVersion.UNKNOWN) {
                        d.releaseJavaVersionUnrecognized.add(new FingerprintDetail.UnrecognizedInfo(entryName, javaVersion));
                    }
                }

                String osName = properties.getProperty("OS_NAME");
                if (osName != null) {
                    osName = unquote(osName);
                    d.releaseOs = osUtils.getFromSystemProperty(osName);
                    if (d.releaseOs == OS.UNKNOWN) {
                        d.releaseOsUnrecognized.add(new FingerprintDetail.UnrecognizedInfo(entryName, osName));
                    }
                }

                String osArch = properties.getProperty("OS_ARCH");
                if (osArch != null) {
                    osArch = unquote(osArch);
                    d.releaseCpu = cpuUtils.getFromSystemProperty(osArch);
                    if (d.releaseCpu == CPU.UNKNOWN) {
                        d.releaseCpuUnrecognized.add(new FingerprintDetail.UnrecognizedInfo(entryName, osArch));
                    }
                }
            }
            /**
             * Strips at most one leading and one trailing quote, each checked on its own. "\"17\""
             * becomes 17, "\"abc" becomes abc, and a lone "\"" loses its first character to become
             * "", which no longer ends with a quote.
             */
            private String unquote(String s) {
                if (s.startsWith("\"")) {
                    s = s.substring(1);
                }
                if (s.endsWith("\"")) {
                    s = s.substring(0, s.length()-1);
                }
                return s;
            }
        }

        /**
         * Only the first line of version.txt is parsed, decoded as US-ASCII. An empty file still
         * counts but leaves the version null.
         */
        class VersionTxtAnalyzer extends Analyzer {
            VersionTxtAnalyzer() {
                super(new FileNameMatcher("version.txt"));
            }
            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                // The BufferedReader may read ahead past the first line. That is harmless because
                // the next entry gets a fresh stream from resetArchiveFileStream.
                BufferedReader reader = IO.buffer(IO.reader(archiveFileStream, StandardCharsets.US_ASCII));
                d.versionTxtCount++;
                String line;
                if ((line = reader.readLine()) != null) {
                    d.versionTxtJavaVersion = JavaVersion.parseVersion(line);
                    if (d.versionTxtJavaVersion == JavaVersion.UNKNOWN) {
                        d.versionTxtJavaVersionUnrecognized.add(new FingerprintDetail.UnrecognizedInfo(entryName, line));
                    }
                }
            }
        }

        /**
         * Hands the whole entry to ModulesFingerprinter with no catch, so its IOExceptions follow
         * the rules of the public fingerprint method.
         */
        class ModulesAnalyzer extends Analyzer {
            private final ModulesFingerprinter fp = new ModulesFingerprinter();
            ModulesAnalyzer() {
                super(new FileNameMatcher("modules"));
            }
            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                d.modulesCount++;
                d.modulesJavaVersion = fp.fingerprint(archiveFileStream);
            }
        }

        /**
         * The four matchers accept java or java.exe under bin or jre/bin at any depth. The entry
         * path then decides which set of fields to fill.
         */
        class ExeAnalyzer extends Analyzer {
            private final ExeFingerprinter fp = new ExeFingerprinter();
            ExeAnalyzer() {
                super(
                    new FileNameMatcher("bin/java"),
                    new FileNameMatcher("bin/java.exe"),
                    new FileNameMatcher("jre/bin/java"),
                    new FileNameMatcher("jre/bin/java.exe")
                );
            }
            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                // Example: "jdk1.8.0/jre/bin/java" contains "/jre/" and is counted as a JRE
                // executable, while "jdk-17/bin/java" is counted as a JDK one.
                if (entryName.contains("/jre/") || entryName.startsWith("jre/")) {
                    d.jreJavaExeCount++;
                    d.jreJavaExeFingerprint = fp.fingerprint(archiveFileStream);
                    if (d.jreJavaExeFingerprint == ExeFingerprint.UNKNOWN) {
                        d.jreJavaExeFingerprintUnrecognized.add(entryName);
                    }
                } else {
                    d.jdkJavaExeCount++;
                    d.jdkJavaExeFingerprint = fp.fingerprint(archiveFileStream);
                    if (d.jdkJavaExeFingerprint == ExeFingerprint.UNKNOWN) {
                        d.jdkJavaExeFingerprintUnrecognized.add(entryName);
                    }
                }
            }
        }

        /**
         * Opens rt.jar as a nested zip stream and fingerprints the bytes of java/util/List.class.
         * If that class is absent, the count is still one but the version stays null and casts no
         * vote.
         */
        class RTJarAnalyzer extends Analyzer {
            private final ClassFingerprinter fp = new ClassFingerprinter();
            RTJarAnalyzer() {
                super(
                    new FileNameMatcher("lib/rt.jar"),
                    new FileNameMatcher("jre/lib/rt.jar")
                );
            }
            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                d.rtJarCount++;

                try {
                    try (ZipArchiveInputStream jar = new ZipArchiveInputStream(archiveFileStream)) {
                        // Entries are read in stored order from the stream. The loop stops at the
                        // first match, so the rest of the jar is not scanned.
                        for (ZipArchiveEntry entry; (entry = jar.getNextZipEntry()) != null;) {
                            if (entry.getName().equals("java/util/List.class")) {
                                d.rtJarJavaVersion = fp.fingerprint(jar);
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // As in ReleaseAnalyzer, only failures reported by the underlying archive
                    // stream propagate; a malformed jar is recorded and skipped.
                    if (archiveFileStream.isError()) {
                        throw e;
                    } else {
                        d.rtJarJavaVersionErrors.add(new FingerprintDetail.UnrecognizedInfo(entryName, "unparseable file: " + e.getMessage()));
                        return;
                    }
                }
            }
        }

        /**
         * A .jmod file starts with a four-byte magic number followed by zip content. This analyzer
         * checks the magic, then looks for classes/java/lang/Object.class and fingerprints it.
         */
        class BaseModuleAnalyzer extends Analyzer {
            private final ClassFingerprinter fp = new ClassFingerprinter();
            BaseModuleAnalyzer() {
                super(new FileNameMatcher("jmods/java.base.jmod"));
            }
            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                d.baseModuleCount++;
                try {
                    BinaryReader bin = BinaryReader.forInputStream(archiveFileStream);
                    // A wrong magic stores UNKNOWN rather than leaving null. This makes getVersion
                    // return UNKNOWN and the package unsupported, and no error entry is added.
                    if (bin.readInt32BE() != JMOD10_MAGIC) {
                        d.baseModuleJavaVersion = JavaVersion.UNKNOWN;
                        return;
                    }

                } catch (EOFException e) {
                    // Only an EOFException is caught here, so a jmod too short to hold the magic
                    // is recorded. Other read errors from the magic check propagate.
                    d.baseModuleErrors.add(new FingerprintDetail.UnrecognizedInfo(entryName, "no magic number"));
                    d.baseModuleJavaVersion = JavaVersion.UNKNOWN;
                    return;
                }

                try {
                    // The zip stream continues from archiveFileStream, after the magic check has
                    // consumed the jmod header.
                    try (ZipArchiveInputStream jmod = new ZipArchiveInputStream(archiveFileStream)) {
                        for (ZipArchiveEntry entry; (entry = jmod.getNextZipEntry()) != null;) {
                            if (entry.getName().equals("classes/java/lang/Object.class")) {
                                d.baseModuleJavaVersion = fp.fingerprint(jmod);
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Rethrows only when the underlying stream failed; otherwise the jmod is
                    // recorded as unparseable and its version stays as it was.
                    if (archiveFileStream.isError()) {
                        throw e;
                    } else {
                        d.baseModuleErrors.add(new FingerprintDetail.UnrecognizedInfo(entryName, "unparseable file: " + e.getMessage()));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Zip archives are walked through ZipFile, which needs a file on disk. A caller holding only a
     * stream is spooled to a temporary file first.
     */
    private static class ImplZipArchive extends ImplArchive {
        private final InputStream in;
        private final Path pkg;

        ImplZipArchive(InputStream in) {
            super(PackageFormat.ZIP);
            this.in = in;
            Objects.requireNonNull(in);
            this.pkg = null;
        }

        ImplZipArchive(Path pkg) {
            super(PackageFormat.ZIP);
            this.pkg = pkg;
            Objects.requireNonNull(pkg);
            in = null;
        }

        @Override
        protected void iterateArchiveFiles() throws IOException {
            if (pkg != null) {
                iterateArchiveFiles0(pkg);
            } else {
                // The temporary file is removed in finally, so it is deleted whether the copy or
                // the analysis succeeds or throws.
                Path tmp = Files.createTempFile("zip-", ".tmp");
                try {
                    IO.copy(in, tmp.toFile());
                    iterateArchiveFiles0(tmp);
                } finally {
                    Files.deleteIfExists(tmp);
                }
            }
        }

        /**
         * Entries come from the zip's entry table. Directories and Unix symlinks are skipped, and
         * each entry's stream is closed after its analyzer returns, including when the analyzer
         * throws.
         */
        private void iterateArchiveFiles0(Path pkg) throws IOException {
            try (ZipFile zip = new ZipFile(pkg.toFile())) {
                Enumeration<ZipArchiveEntry> entries = zip.getEntries();
                while (entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && !entry.isUnixSymlink()) {
                        InputStream stream = zip.getInputStream(entry);
                        try {
                            resetArchiveFileStream(stream);
                            analyze(entry.getName());
                        } finally {
                            stream.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tar archives are walked sequentially. The Path form opens and closes its own buffered
     * stream; the stream form is used for decompressed gzip and bzip2 data.
     */
    private static class ImplTarArchive extends ImplArchive {
        private final InputStream in;
        private final Path pkg;

        ImplTarArchive(PackageFormat packageFormat, InputStream in) {
            super(packageFormat);
            this.in = in;
            Objects.requireNonNull(in);
            this.pkg = null;
        }

        ImplTarArchive(PackageFormat packageFormat, Path pkg) {
            super(packageFormat);
            this.pkg = pkg;
            Objects.requireNonNull(pkg);
            this.in = null;
        }

        @Override
        protected void iterateArchiveFiles() throws IOException {
            if (pkg != null) {
                try (InputStream in = IO.buffer(Files.newInputStream(pkg))) {
                    iterateArchiveFiles0(in);
                }
            } else {
                iterateArchiveFiles0(in);
            }
        }

        private void iterateArchiveFiles0(InputStream in) throws IOException {
            try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
                for (TarArchiveEntry entry; (entry = tar.getNextTarEntry()) != null;) {
                    if (isFile(entry)) {
                        // The tar stream itself is handed on, since TarArchiveInputStream yields
                        // only the current entry's bytes. getNextTarEntry skips whatever an
                        // analyzer left unread.
                        resetArchiveFileStream(tar);
                        analyze(entry.getName());
                    }
                }
            }
        }

        /**
         * Accepts regular file entries only; links, directories and special entries are not
         * analyzed.
         */
        private boolean isFile(TarArchiveEntry entry) {
            return entry.isFile() && !entry.isSymbolicLink();
        }
    }

    /**
     * Matches an entry equal to the target, or ending in "/" plus the target. For target
     * "release", "jdk-17/release" and "release" match, but "jdk-17/prerelease" does not.
     */
    static class FileNameMatcher extends NameMatcher {
        private final String eqTarget;
        private final String subPathTarget;

        public FileNameMatcher(String targetEntryName) {
            this.eqTarget = targetEntryName;
            Objects.requireNonNull(targetEntryName);
            // The separator is added only when missing, so a target that already begins with "/"
            // is not doubled.
            if (!targetEntryName.startsWith("/")) {
                this.subPathTarget = "/" + targetEntryName;
            } else {
                this.subPathTarget = targetEntryName;
            }
        }

        @Override
        boolean matches(String entryName) {
            return entryName.equals(eqTarget) || entryName.endsWith(subPathTarget);
        }
    }

    /**
     * Has no equals or hashCode, so ImplArchive's map keys each matcher by identity.
     */
    abstract static class NameMatcher {
        abstract boolean matches(String entryName);
    }

    /**
     * An Analyzer analyzes a Java install file type of limited interest gathering info
     * for a {@link JavaPackageFingerprint}.
     */
    abstract static class Analyzer {
        /**
         * The names this analyzer claims; ImplArchive registers each one as a separate key.
         */
        private final Collection<? extends NameMatcher> matchers;

        Analyzer(Collection<? extends NameMatcher> matchers) {
            this.matchers = matchers;
            Objects.requireNonNull(matchers);
        }
        /**
         * Arrays.asList wraps the given array. Each element is null-checked after delegation, so a
         * null matcher still fails construction.
         */
        Analyzer(NameMatcher... matchers) {
            this(Arrays.asList(matchers));
            for (NameMatcher m : matchers) {
                Objects.requireNonNull(m);
            }
        }
        /**
         * A call with exactly one matcher resolves to this constructor rather than the varargs
         * one, because Java prefers the non-varargs overload.
         */
        Analyzer(NameMatcher matcher) {
            this(Collections.singleton(matcher));
            Objects.requireNonNull(matcher);
        }
        Collection<? extends NameMatcher> getMatchers() {
            return matchers;
        }
        /**
         * @param entryName the name of the archive file, using '/' for path separator
         * @throws IOException if reading the archive file fails
         */
        abstract void analyze(String entryName) throws IOException;
    }
}
