/*
 * Unpacks a database archive into a new sibling directory named after the archive with "-db"
 * appended. extract first checks the archive's magic number and reads its version, which
 * createDatabaseVersionFile writes into storage.db/.database. It then decompresses every block
 * into a temporary file inside the output directory, checking each block's CRC. Finally it splits
 * that temporary file into separate files whose relative paths come from per-entry headers.
 * Progress runs from 0 to 0.5 over the first pass and from 0.5 to 1.0 over the second.
 */
package com.gardedor.fdbc;

import com.gardedor.api.fdbc.ConnectionFactory;
import com.gardedor.api.fdbc.FDBCException;
import com.gardedor.common.Compression;
import com.gardedor.common.Utils;
import com.gardedor.common.Version;
import com.gardedor.common.contrib.CRC32;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Archive
{
    /**
     * Magic number that the first 8 bytes of an archive must equal, read as a big-endian long.
     */
    private static final long FS2_STORAGE_ARCHIVE_PREFIX = 5065510887297733153L;
    /**
     * Per-block header: a 2-byte field that is skipped, then original size, compressed size and
     * CRC as 4-byte ints, so 2 + 4 + 4 + 4 = 14 bytes.
     */
    private static final int FS2_COMPRESSION_HEADER_SIZE = 14;
    /**
     * Holds one compressed block; 4194304 bytes is 4 MiB.
     */
    private static final int FS2_ARCHIVE_BUFFER_SIZE = 4194304;
    private static final String TEMP_FILE = "gardedor-arch.tmp";
    /**
     * Per-entry header in the decompressed stream: an 8-byte field that is skipped, a 256-byte
     * relative path and an 8-byte content size, so 8 + 256 + 8 = 272 bytes.
     */
    private static final int FS2_FILE_HEADER_SIZE = 272;

    private Archive()
    {
        // noop
    }

    /**
     * Consumes the first 10 bytes of the archive: 8 bytes of magic, then a 2-byte big-endian
     * version handed to Version. Leaves bin positioned at the first block header.
     */
    private static Version validateArchHeader(BufferedInputStream bin) throws Exception
    {
        byte[] magic = new byte[8];
        bin.read(magic);
        ByteBuffer bm = ByteBuffer.wrap(magic);
        bm.order(ByteOrder.BIG_ENDIAN);
        long m = bm.getLong();
        if (m != FS2_STORAGE_ARCHIVE_PREFIX)
            throw new FDBCException("Invalid input file. Not a Gardedor database archive. " + Long.toHexString(m));

        byte[] ver = new byte[2];
        bin.read(ver);
        ByteBuffer bv = ByteBuffer.wrap(ver);
        bm.order(ByteOrder.BIG_ENDIAN);
        short version = bv.getShort();
        return new Version(version);
    }

    /**
     * Decodes the entry path and passes it through Utils.trim. It throws IllegalArgumentException
     * when the normalized absolute form falls outside baseDir or is baseDir itself, and otherwise
     * creates any parent directories. For example "data/idx/a.bin" makes baseDir/data/idx, while
     * "../x" fails the check. Returns the trimmed relative path for the caller to open.
     */
    private static String createDirectories(byte[] rpath, String baseDir)
    {
        String rp = new String(rpath);
        rp = Utils.trim(rp);
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir, rp).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException(String.format("Invalid archive entry %s.", rp));
        }
        int dirEnd = rp.lastIndexOf('/');
        if (-1 != dirEnd) {
            String dirsPath = rp.substring(0, dirEnd);
            File d = new File(baseDir + "/" + dirsPath);
            d.mkdirs();
        }
        return rp;
    }

    /**
     * Creates storage.db under the output directory and writes the version's getNetVersion value
     * as a 2-byte short into storage.db/.database.
     */
    private static void createDatabaseVersionFile(String outputDir, Version version) throws Exception
    {
        Path pBase = Paths.get(outputDir, "storage.db");
        pBase.toFile().mkdir();

        Path versionPath = Paths.get(outputDir, "storage.db", ".database");
        DataOutputStream versionFile = new DataOutputStream(new FileOutputStream(versionPath.toFile()));
        versionFile.writeShort(version.getNetVersion());
        versionFile.close();
    }

    /**
     * Returns the created output directory. A null, missing or non-file archive, or an output
     * directory that already exists, stops extraction before anything is written.
     */
    public static File extract(File arch, ConnectionFactory.ExtractProgress progress) throws Exception
    {
        if (arch == null || !arch.exists() || !arch.isFile()) {
            throw new IllegalArgumentException("Invalid input file.");
        }

        Compression compression = Compression.getDefault();


        // prepare output directory
        String o = arch.getParent() != null ? arch.getParent() + File.separator : "";
        // Example: /data/x.arch extracts to /data/x.arch-db.
        File outputDir = new File(o + arch.getName() + "-db");
        if (outputDir.exists()) {
            throw new IllegalStateException(String.format("Directory %s already exists.", outputDir.getAbsolutePath()));
        }
        if (!outputDir.mkdir()) {
            throw new Exception(String.format("Cannot create directory %s.", outputDir.getAbsolutePath()));
        }

        // prepare temp file
        Path tempFilePath = Paths.get(outputDir.getAbsolutePath(), TEMP_FILE);
        File tempFile = tempFilePath.toFile();
        tempFile.delete();
        FileOutputStream outTemp = new FileOutputStream(tempFile);
        
        // archive buffered reader
        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(arch));
        
        // Decompression header buffer
        ByteBuffer header = ByteBuffer.allocate(FS2_COMPRESSION_HEADER_SIZE);
        header.order(ByteOrder.BIG_ENDIAN);
        
        // decompression buffer
        ByteBuffer compressionBuffer = ByteBuffer.allocate(FS2_ARCHIVE_BUFFER_SIZE);
        compressionBuffer.order(ByteOrder.BIG_ENDIAN);

        long totalRead = 0;
        long archSize = arch.length();

        try {
            // read arch prefix and validate
            Version dbVersion = validateArchHeader(bin);
            // Written before any block is read, so the version file exists even if block decoding
            // fails later.
            createDatabaseVersionFile(outputDir.getAbsolutePath(), dbVersion);
            if (progress != null) {
                progress.progressUpdate(0.0);
            }
            // decompress all blocks into the temp file
            while (-1 != bin.read(header.array())) {
                header.rewind();
                header.getShort();
                int osize = header.getInt();
                int csize = header.getInt();
                int crc = header.getInt();
                // totalRead counts header and compressed bytes but not the 10-byte archive prefix,
                // and it drives the 0 to 0.5 share of progress.
                totalRead += header.capacity();

                int size = bin.read(compressionBuffer.array(), 0, csize);
                if (-1 == size)
                    throw new IOException("Premature end of file.");

                // The buffer is reused across blocks, so the limit confines the decompressor to
                // this block's bytes and excludes leftovers from a larger earlier block.
                compressionBuffer.limit(csize);
                compressionBuffer.rewind();

                ByteBuffer decompressedBuffer = compression.tryUncompress(compressionBuffer, osize);
                if (decompressedBuffer == null) {
                    throw new FDBCException("Archive file corrupted.");
                }

                // crc
                int ncrc = CRC32.crc32_8(decompressedBuffer, 0);

                // check crc 
                if (crc != ncrc) {
                    // The CRC was computed over the decompressed bytes, so a mismatch is reported
                    // together with the byte count read so far.
                    throw new FDBCException(String.format("Archive file corrupted at %d [%s][%s].", totalRead, Integer.toHexString(crc), Integer.toHexString(ncrc)));
                }

                totalRead += csize;
                decompressedBuffer.rewind();

                outTemp.write(decompressedBuffer.array(), 0, decompressedBuffer.limit());

                if (progress != null) {
                    // Example: after 2 MB of a 4 MB archive this reports 0.5 * 2 / 4 = 0.25.
                    progress.progressUpdate(0.5 * totalRead / archSize);
                }
            }

            // close archive
            bin.close();

            // process temp file
            File t = tempFilePath.toFile();
            long totalSize = t.length();
            long processed = 0;
            if (progress != null) {
                progress.progressUpdate(0.5);
            }

            // bin now reads the temp file; the archive stream was closed just above, and the
            // finally block closes this second stream.
            bin = new BufferedInputStream(new FileInputStream(tempFile));

            header = ByteBuffer.allocate(FS2_FILE_HEADER_SIZE);
            header.order(ByteOrder.BIG_ENDIAN);
            byte[] rpath = new byte[256];
            // Each entry is a 272-byte header followed directly by its content. Because
            // copyStreams reads exactly size bytes, the stream then sits at the next header.
            while (-1 != bin.read(header.array())) {
                header.rewind();
                header.getLong();
                header.get(rpath);
                long size = header.getLong();

                String file = createDirectories(rpath, outputDir.getAbsolutePath());

                // copyStreams closes this stream once the entry's bytes are written.
                FileOutputStream fileOS = new FileOutputStream(outputDir.getAbsolutePath() + File.separator + file);

                copyStreams(bin, fileOS, size);

                if (progress != null) {
                    // Counts header plus content, so processed reaches totalSize once the whole
                    // temp file is consumed.
                    processed += header.array().length + size;
                    progress.progressUpdate(0.5 + 0.5 * processed / totalSize);
                }
            }
        }
        finally {
            // Runs on success and on failure. The temp file is deleted and progress reports 1.0,
            // while the output directory and any files already written stay in place.
            bin.close();
            outTemp.close();
            tempFile.delete();
            if (progress != null) {
                progress.progressUpdate(1.0);
            }
        }

        return outputDir;
    }

    /**
     * Copies exactly size bytes from in to out in chunks of up to 1 MiB, then closes out but
     * leaves in open for the next entry. Example: size 2.5 MiB takes reads of 1 MiB, 1 MiB and 0.5
     * MiB, and a shorter read simply loops again. If input ends before size bytes, it throws
     * FDBCException.
     */
    private static void copyStreams(BufferedInputStream in, FileOutputStream out, long size) throws Exception
    {
        long copied = 0;
        byte[] buffer = new byte[1024 * 1024];
        while (copied < size) {
            int toCopy = buffer.length;
            // The last chunk shrinks to the remaining count, so no bytes of the following header
            // are consumed.
            if (buffer.length > (size - copied)) {
                toCopy = (int)(size - copied);
            }

            int count = in.read(buffer, 0, toCopy);
            if (-1 == count) {
                throw new FDBCException("Copy streams. ");
            }

            copied += count;
            out.write(buffer, 0, count);
        }

        out.close();
    }
}
