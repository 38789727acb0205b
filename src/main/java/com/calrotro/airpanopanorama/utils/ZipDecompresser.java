/*
 * Unzips one archive into a target folder. unzip walks the entries in archive order: it creates
 * directories for directory entries and parent folders for file entries. Each file is copied
 * through one shared 8 KB buffer, and the callback gets a percentage after every entry. Each
 * entry's streams and the archive itself are closed in finally blocks, even when a copy fails.
 */
package com.calrotro.airpanopanorama.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a zip file into a folder, sub-folders included.
 */
public class ZipDecompresser {

    public interface ZipDecompresserProgress {
        void onUpdateProgress(int percentage);
    }

    /**
     * Both paths are set once at construction; entry names are resolved relative to folder.
     */
    private final String folder;
    private final String zipFile;

    public ZipDecompresser(String folder, String zipFile) {
        this.folder = folder;
        this.zipFile = zipFile;
    }

    /**
     * An archive that can't be read or an entry that can't be written is logged and ends the
     * extraction.
     */
    public void unzip(ZipDecompresserProgress progress) {
        try {
            ZipFile zip = new ZipFile(zipFile);
            try {
                int count = zip.size();
                int done = 0;
                byte[] buffer = new byte[8192];
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File target = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        // Needed because an archive may list a file before its directory entry, or
                        // without one.
                        target.getParentFile().mkdirs();
                        InputStream in = zip.getInputStream(entry);
                        try {
                            OutputStream out = new FileOutputStream(target);
                            try {
                                int read;
                                while ((read = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                }
                            } finally {
                                out.close();
                            }
                        } finally {
                            in.close();
                        }
                    }
                    // Directory entries count as well: with 4 entries the callback gets 25, 50, 75
                    // and 100. Multiplying before dividing keeps small steps from rounding to
                    // zero. An archive with no entries never reaches this line, so a size of 0
                    // causes no division.
                    progress.onUpdateProgress(++done * 100 / count);
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            Log.e("ZipDecompresser", "unzip " + zipFile, e);
        }
    }
}
