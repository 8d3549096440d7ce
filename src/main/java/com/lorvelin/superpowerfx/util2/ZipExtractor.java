/*
 * Extracts every entry of a zip file into a target directory, which the constructor asks to
 * create. extract first has resolveEntry check that each entry's path stays inside the directory.
 * It then streams each file entry through a shared buffer into a temporary file and renames that
 * file to the entry's path. Any failure is rethrown as a RuntimeException, and files already
 * written stay in place.
 */
package com.lorvelin.superpowerfx.util2;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Allows to uncompress the zip file programmatically
 *
 */
public class ZipExtractor{
    private String zipPath;
    /**
     * Joined to entry names by plain concatenation, so it must end with a separator: "out/" plus
     * "img/a.png" gives "out/img/a.png", while "out" would give "outimg/a.png".
     */
    private String targetDir;

    /**
     * One 4096-byte buffer reused for every entry, so one instance should not run two extractions
     * at once.
     */
    private byte[] buffer;
    private boolean cancelled = false;

    public ZipExtractor(String zipPath, String targetDir) {
        this.zipPath = zipPath;
        this.targetDir = targetDir;
        this.buffer = new byte[4096];

        ensureDirectory("");
    }

    private void copyStream(InputStream from, OutputStream to, byte[] buffer, int bufferLength) throws IOException {
        try {
            while (true) {
                int read = from.read(buffer, 0, bufferLength);
                if (read == -1) return;
                to.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw e;
        }
    }

    private File resolveEntry(String entryName) throws IOException {
        // An empty target directory is taken as the current one.
        File base = new File(targetDir.isEmpty() ? "." : targetDir).getCanonicalFile();
        File resolved = new File(targetDir + entryName).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator keeps out a sibling folder that shares the prefix. With base
        // "/data/out", the path "/data/outside/x" fails because it does not start with
        // "/data/out/".
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        // Canonical paths resolve ".." segments, so an entry such as "../x" lands outside the base
        // and throws.
        if (!resolved.equals(base) && !resolved.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return resolved;
    }

    private void ensureDirectory(String dirName) {
        File targetFile = new File(targetDir + dirName);
        if (!targetFile.isDirectory())
            targetFile.mkdirs();
    }

    public void reset() {

    }

    public void extract() {
        FileInputStream compressedInput = null;
        ZipInputStream zipStream = null;
        BufferedOutputStream extractedFile = null;
        File tempFile = null;

        File targetFolder = new File(targetDir);

        try {
            compressedInput = new FileInputStream(zipPath);
            zipStream = new ZipInputStream(compressedInput);
            ZipEntry ze = null;
            while ((ze = zipStream.getNextEntry()) != null) {
                if (cancelled) throw new Exception("Canceled");
                Log.d("Decompress", "Unzipping " + ze.getName());

                File entryFile = resolveEntry(ze.getName());

                if (ze.isDirectory()) {
                    ensureDirectory(ze.getName());
                    continue;
                }

                // Each entry is written to a temp file first and then moved to its final path
                tempFile = File.createTempFile("decomp", ".tmp", targetFolder);

                extractedFile = new BufferedOutputStream(new FileOutputStream(tempFile));
                copyStream(zipStream, extractedFile, buffer, 4096);
                zipStream.closeEntry();
                extractedFile.close();
                extractedFile = null;
                // Parent folders are created here because a zip need not list directory entries
                // before the files inside them.
                entryFile.getParentFile().mkdirs();
                tempFile.renameTo(entryFile);
                tempFile = null;
            }
            zipStream.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Deletes a partly written temp file when an entry failed; after a successful rename
            // the field was already nulled.
            if (tempFile != null)
                try {
                    tempFile.delete();
                } catch (Exception e) {
                }
            if (extractedFile != null)
                try {
                    extractedFile.close();
                } catch (Exception e) {
                }
            if (zipStream != null)
                try {
                    zipStream.close();
                } catch (Exception e) {
                }
            if (compressedInput != null)
                try {
                    compressedInput.close();
                } catch (Exception e) {
                }
        }
    }
}
