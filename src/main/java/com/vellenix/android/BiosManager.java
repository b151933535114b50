/*
 * Finds emulator BIOS images in several candidate folders and copies them into a per-system
 * directory in the app's internal files area. getSystemDir normalizes the system name, creates
 * retro_system/<name> and runs a copy pass on every call. getBiosWarning calls getSystemDir, so
 * asking for a warning also triggers a copy. Only ps1 and gba have BIOS name lists; any other
 * system gets a directory but no copying. The source folders are getBiosDir's folder, an internal
 * BIOS folder and two folders under public Downloads.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;

import kotlin.jvm.internal.Intrinsics;

public final class BiosManager {
    public static final BiosManager INSTANCE = new BiosManager();
    /**
     * Each source folder is searched for these names ignoring case, but the copy is always written
     * under the spelling given here.
     */
    private static final List<String> PS1_BIOS_FILES = CollectionsKt.listOf(new String[]{"PSXONPSP660.bin", "scph101.bin", "scph7001.bin", "scph5501.bin", "scph1001.bin"});
    private static final List<String> GBA_BIOS_FILES = CollectionsKt.listOf("gba_bios.bin");

    private BiosManager() {
    }

    /**
     * Copies each requested file that exists non-empty in sourceDir into targetDir under the
     * requested name. Errors from listing the folder or from copying are swallowed, so one bad
     * folder or file does not stop the rest.
     */
    private final void copyBiosFiles(File sourceDir, File targetDir, List<String> requestedFileNames) {
        if (!sourceDir.isDirectory()) {
            return;
        }
        // The target is made even when nothing ends up being copied.
        targetDir.mkdirs();
        Object listResult;
        try {
            File[] listFiles = sourceDir.listFiles();
            List files = listFiles != null ? ArraysKt.toList(listFiles) : null;
            listResult = files == null ? CollectionsKt.emptyList() : files;
        } catch (Throwable th) {
            listResult = ResultKt.createFailure(th);
        }
        // A failed listing falls back to an empty list, so the loop below copies nothing.
        List list = (List) (listResult instanceof Result.Failure ? CollectionsKt.emptyList() : listResult);
        for (String fileName : requestedFileNames) {
            Object match = null;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                File file = (File) next;
                // The match ignores case, so SCPH1001.BIN satisfies scph1001.bin. Zero-length
                // files are skipped, and the first match in listing order wins.
                if (file.isFile() && StringsKt.equals(file.getName(), fileName, true) && file.length() > 0) {
                    match = next;
                    break;
                }
            }
            File source = (File) match;
            if (source != null) {
                // The target uses the requested spelling rather than the source's, so
                // getBiosWarning's lookup by the listed name finds it.
                File target = new File(targetDir, fileName);
                // Skip files that were already copied with the same size.
                if (!target.isFile() || target.length() != source.length()) {
                    try {
                        // Overwrite is on, so a target of a different size is replaced; 8192 is
                        // the copy buffer size.
                        FilesKt.copyTo(source, target, true, 8192);
                    } catch (Throwable th) {
                        // A failed copy is dropped and the loop moves on to the next requested
                        // name.
                        ResultKt.createFailure(th);
                    }
                }
            }
        }
    }

    /**
     * Collects four candidate folders in priority order and copies the system's BIOS list from
     * each in turn. A later folder overwrites an earlier copy whenever the sizes differ, so for a
     * file held in several folders the last such folder wins.
     */
    private final void copyBiosForSystem(Context context, String systemName, File targetDir) {
        ArrayList<File> candidates = new ArrayList<>();
        candidates.add(getBiosDir(context));
        candidates.add(new File(context.getFilesDir(), "BIOS"));
        try {
            // The public Downloads lookup is wrapped, so a failure there only drops those two
            // candidates; the first two folders are still scanned.
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            candidates.add(new File(downloads, "AcmeVision/BIOS"));
            candidates.add(new File(downloads, "ACME/BIOS"));
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        if (Intrinsics.areEqual(systemName, "ps1")) {
            // Folders are deduplicated by absolute path. When getBiosDir falls back to internal
            // storage it equals the second candidate, and without this step that folder would be
            // scanned twice.
            HashSet<String> seenPaths = new HashSet<>();
            ArrayList<File> distinctDirs = new ArrayList<>();
            for (File dir : candidates) {
                if (seenPaths.add(dir.getAbsolutePath())) {
                    distinctDirs.add(dir);
                }
            }
            for (File dir : distinctDirs) {
                INSTANCE.copyBiosFiles(dir, targetDir, PS1_BIOS_FILES);
            }
        } else if (Intrinsics.areEqual(systemName, "gba")) {
            HashSet<String> seenPaths = new HashSet<>();
            ArrayList<File> distinctDirs = new ArrayList<>();
            for (File dir : candidates) {
                if (seenPaths.add(dir.getAbsolutePath())) {
                    distinctDirs.add(dir);
                }
            }
            for (File dir : distinctDirs) {
                INSTANCE.copyBiosFiles(dir, targetDir, GBA_BIOS_FILES);
            }
        }
    }

    /**
     * If the platform lookup yields blank, the name is trimmed and lowercased instead, e.g. " PS1
     * " becomes "ps1".
     */
    private final String normalizeSystemName(String systemName) {
        String resolved = PlatformNames.INSTANCE.normalizePlatform(systemName, systemName);
        if (StringsKt.isBlank(resolved)) {
            resolved = StringsKt.trim(systemName).toString().toLowerCase(Locale.ROOT);
        }
        return resolved;
    }

    /**
     * Returns warning text for ps1 when no file from the BIOS list larger than 256 KiB is present
     * in the system directory. Returns null when one is found or when the system is not ps1.
     */
    public final String getBiosWarning(Context context, String systemName, File targetDir) {
        String normalizeSystemName = normalizeSystemName(systemName);
        // This runs before the ps1 check, so every system, not only ps1, gets its directory
        // created and a copy pass run.
        File systemDir = getSystemDir(context, normalizeSystemName);
        if (!Intrinsics.areEqual(normalizeSystemName, "ps1")) {
            return null;
        }
        List<String> list = PS1_BIOS_FILES;
        boolean hasCustomBios = true;
        if ((list instanceof Collection) && list.isEmpty()) {
            hasCustomBios = false;
        } else {
            // The loop breaks with hasCustomBios still true only on a qualifying file; running out
            // of names sets it false.
            Iterator<String> it = list.iterator();
            while (true) {
                if (!it.hasNext()) {
                    hasCustomBios = false;
                    break;
                }
                String next = it.next();
                // Only files larger than 256 KiB count as a real BIOS.
                if (new File(systemDir, next).isFile() && new File(systemDir, next).length() > 262144) {
                    break;
                }
            }
        }
        if (hasCustomBios) {
            return null;
        }
        // The message points to getBiosDir, the first folder copyBiosForSystem scans, so a file
        // placed there is picked up on the next getSystemDir call.
        return "PS1 está usando BIOS HLE. Para melhor compatibilidade, você pode colocar uma BIOS própria compatível em " + getBiosDir(context).getAbsolutePath() + ".";
    }

    /**
     * Each call creates the directory and reruns the copy pass; the same-size check keeps repeat
     * calls from recopying unchanged files.
     */
    public final File getSystemDir(Context context, String systemName) {
        String normalizedName = normalizeSystemName(systemName);
        File file = new File(context.getFilesDir(), "retro_system/" + normalizedName);
        file.mkdirs();
        copyBiosForSystem(context, normalizedName, file);
        return file;
    }

    /**
     * Prefers the app-specific external Downloads folder and falls back to internal storage when
     * that returns null; the BIOS folder is created on every call.
     */
    public final File getBiosDir(Context context) {
        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File biosDir = new File(externalFilesDir != null ? externalFilesDir : context.getFilesDir(), "BIOS");
        biosDir.mkdirs();
        return biosDir;
    }
}
