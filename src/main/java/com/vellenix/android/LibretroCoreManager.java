/*
 * Finds, downloads, checks and lists native libretro core libraries for the device's ARM ABI. A
 * system name is normalized and mapped to a CoreSpec. installCore then either reuses a valid
 * installed core or fetches the official zip, streams it to the cache directory through
 * downloadArchive, pulls the single .so into a temporary file with extractEntry, checks its ELF
 * header with isValidCoreForAbi and moves it into a per-ABI folder under the code cache directory.
 * Failures are caught and their messages kept in the static lastError. installCore is synchronized
 * on the singleton, and the read-only lookups take no lock.
 */
package com.vellenix.android;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jvm.internal.Intrinsics;

public final class LibretroCoreManager {
    /**
     * ABIs this manager installs for. getSupportedAbi picks the first device ABI found in this
     * set, and when none match, every lookup and install returns null or an empty list.
     */
    private static final Set supportedAbis = SetsKt.setOf("arm64-v8a", "armeabi-v7a");
    /**
     * Holds the message of the most recent installCore failure, or empty after a success or at the
     * start of an attempt. It is volatile so readers on other threads see the latest write.
     */
    private static volatile String lastError = "";
    /**
     * File names of the cores findCoreSpec can produce. listInstalledCores deletes any other
     * *_libretro_android.so file in the core folder and lists only these.
     */
    private static final Set knownCoreFiles = SetsKt.setOf("pcsx_rearmed_libretro_android.so", "snes9x2005_plus_libretro_android.so", "mgba_libretro_android.so", "genesis_plus_gx_libretro_android.so");

    /**
     * Describes one core: the key used in file names, the zip name on the server, the library name
     * inside the zip and on disk, and the label shown to the user. Equality covers all four
     * fields.
     */
    static final class CoreSpec {
        private final String displayName;
        private final String coreName;
        private final String archiveName;
        private final String soName;

        public CoreSpec(String coreName, String archiveName, String soName, String displayName) {
            this.coreName = coreName;
            this.archiveName = archiveName;
            this.soName = soName;
            this.displayName = displayName;
        }

        public final String getArchiveName() {
            return this.archiveName;
        }

        public final String getCoreName() {
            return this.coreName;
        }

        public final String getDisplayName() {
            return this.displayName;
        }

        public final String getSoName() {
            return this.soName;
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof CoreSpec)) return false;
            CoreSpec coreSpec = (CoreSpec) obj;
            if (!Intrinsics.areEqual(this.coreName, coreSpec.coreName)) return false;
            if (!Intrinsics.areEqual(this.archiveName, coreSpec.archiveName)) return false;
            if (!Intrinsics.areEqual(this.soName, coreSpec.soName)) return false;
            if (!Intrinsics.areEqual(this.displayName, coreSpec.displayName)) return false;
            return true;
        }

        public int hashCode() {
            // Uses a 31-multiplier hash over the four fields in constructor order, matching
            // equals.
            return (((((this.coreName.hashCode() * 31) + this.archiveName.hashCode()) * 31) + this.soName.hashCode()) * 31) + this.displayName.hashCode();
        }

        public String toString() {
            return "CoreSpec(coreName=" + this.coreName + ", archiveName=" + this.archiveName + ", soName=" + this.soName + ", displayName=" + this.displayName + ")";
        }
    }

    /**
     * One progress event: a percent (1, 1–82 or 8 during download, 84, or 100 as sent by
     * installCore and DownloadProgressListener) and a user-facing message.
     */
    public static final class InstallProgress {
        private final String message;
        private final int percent;

        public InstallProgress(int percent, String message) {
            this.percent = percent;
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }

        public final int getPercent() {
            return this.percent;
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof InstallProgress)) return false;
            InstallProgress installProgress = (InstallProgress) obj;
            if (this.percent != installProgress.percent) return false;
            if (!Intrinsics.areEqual(this.message, installProgress.message)) return false;
            return true;
        }

        public int hashCode() {
            return (this.percent * 31) + this.message.hashCode();
        }

        public String toString() {
            return "InstallProgress(percent=" + this.percent + ", message=" + this.message + ")";
        }
    }

    /**
     * Single shared instance, since the constructor is private.
     */
    public static final LibretroCoreManager INSTANCE = new LibretroCoreManager();

    private LibretroCoreManager() {
    }

    /**
     * Cores live under codeCacheDir/libretro_cores/<abi>, so each ABI has its own folder, for
     * example libretro_cores/arm64-v8a.
     */
    private final File coreDirectory(Context context, String abi) {
        return new File(context.getCodeCacheDir(), "libretro_cores/" + abi);
    }

    /**
     * Streams url into file with fixed timeouts and calls progress(downloaded, total) after each
     * non-empty chunk. It throws IllegalStateException on a non-success status, a missing body, or
     * once more than 100663296 bytes (96 MiB) have been read; in the last case the partial file
     * stays on disk for installCore to delete. closeFinally closes the response and both streams,
     * keeping the first exception as the one thrown.
     */
    private final void downloadArchive(String url, File file, Function2 progress) throws IOException {
        OkHttpClient.Builder builder = NetworkClient.INSTANCE.newClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        Response response = builder.connectTimeout(15L, timeUnit).readTimeout(90L, timeUnit).writeTimeout(30L, timeUnit).build().newCall(new Request.Builder().url(url).header("User-Agent", "RetroApp-Mobile-Libretro/1.0").build()).execute();
        Throwable th = null;
        try {
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    // contentLength is -1 when the server sends no length, and the listener then
                    // reports a fixed percent.
                    long totalBytes = body.contentLength();
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        // The mkdirs result is ignored; if the folder cannot be created, the
                        // FileOutputStream below throws instead.
                        parentFile.mkdirs();
                    }
                    InputStream inputStream = body.byteStream();
                    Throwable th2 = null;
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 131072);
                        Throwable th3 = null;
                        try {
                            byte[] bArr = new byte[131072];
                            long downloaded = 0;
                            while (true) {
                                int read = inputStream.read(bArr);
                                if (read < 0) {
                                    break;
                                } else if (read != 0) {
                                    downloaded += (long) read;
                                    // The total is checked before writing, so the chunk that
                                    // crosses the cap is never written; for example, 100663000
                                    // bytes already read plus a 1000-byte chunk gives 100664000,
                                    // which exceeds the cap and throws.
                                    if (downloaded <= 100663296) {
                                        bufferedOutputStream.write(bArr, 0, read);
                                        progress.invoke(Long.valueOf(downloaded), Long.valueOf(totalBytes));
                                    } else {
                                        throw new IllegalStateException("Pacote do core acima do limite".toString());
                                    }
                                }
                            }
                            bufferedOutputStream.flush();
                            Unit unit = Unit.INSTANCE;
                        } catch (Throwable th4) {
                            th3 = th4;
                            throw th4;
                        } finally {
                            CloseableKt.closeFinally(bufferedOutputStream, th3);
                        }
                    } catch (Throwable th5) {
                        th2 = th5;
                        throw th5;
                    } finally {
                        CloseableKt.closeFinally(inputStream, th2);
                    }
                } else {
                    throw new IllegalStateException("Resposta vazia ao baixar core".toString());
                }
            } else {
                throw new IllegalStateException(("HTTP " + response.code() + " ao baixar core").toString());
            }
        } catch (Throwable th6) {
            th = th6;
            throw th6;
        } finally {
            CloseableKt.closeFinally(response, th);
        }
    }

    /**
     * Scans the zip in order for the first non-directory entry whose last path segment equals
     * fileName, ignoring case, and copies it to target with a 167772160-byte (160 MiB) limit.
     * After the zip is closed, target must exist and be 16 KiB to 160 MiB. Otherwise it is deleted
     * and an IllegalStateException is thrown; the same message is used for a missing entry and for
     * a size outside that range.
     */
    private final void extractEntry(File archive, String fileName, File target) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(archive);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 131072);
        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
        boolean extracted = false;
        Throwable th = null;
        try {
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            while (true) {
                if (nextEntry == null) {
                    break;
                }
                // Match on the bare file name, whatever folder it sits in inside the archive
                String entryName = StringsKt.substringAfterLast(StringsKt.replace(nextEntry.getName(), '\\', '/', false), '/', StringsKt.replace(nextEntry.getName(), '\\', '/', false));
                // Backslashes become slashes first, so "lib\arm\x.so" and "lib/arm/x.so" both
                // yield "x.so". A name with no slash is used whole.
                if (!nextEntry.isDirectory() && StringsKt.equals(entryName, fileName, true)) {
                    File parentFile = target.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(target);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 131072);
                    Throwable th4 = null;
                    try {
                        byte[] bArr = new byte[131072];
                        long j = 0;
                        while (true) {
                            int read = zipInputStream.read(bArr);
                            if (read < 0) {
                                break;
                            } else if (read != 0) {
                                j += (long) read;
                                // The size is checked before each write, as in the download cap,
                                // so the overflowing chunk is not written.
                                if (j <= 167772160) {
                                    bufferedOutputStream.write(bArr, 0, read);
                                } else {
                                    throw new IllegalStateException("Core acima do limite".toString());
                                }
                            }
                        }
                        Unit unit = Unit.INSTANCE;
                    } catch (Throwable th5) {
                        th4 = th5;
                        throw th5;
                    } finally {
                        CloseableKt.closeFinally(bufferedOutputStream, th4);
                    }
                    // Only the first matching entry is copied, and later entries are not read.
                    extracted = true;
                    break;
                } else {
                    // closeEntry skips the rest of an unmatched entry before the next one is read.
                    zipInputStream.closeEntry();
                    nextEntry = zipInputStream.getNextEntry();
                }
            }
        } catch (Throwable th6) {
            th = th6;
            throw th6;
        } finally {
            CloseableKt.closeFinally(zipInputStream, th);
        }
        if (extracted && target.isFile()) {
            long length = target.length();
            // Accepts 16384 through 167772160 bytes inclusive; for example, a 16383-byte result
            // falls through to the delete below.
            if (16384 <= length && length < 167772161) {
                return;
            }
        }
        target.delete();
        throw new IllegalStateException(("Arquivo " + fileName + " não encontrado no pacote oficial").toString());
    }

    // Maps the many spellings of a system name onto the core keys used by findCoreSpec
    private final String normalizeSystemName(String systemName) {
        // The input is trimmed and lower-cased, then underscores and spaces become hyphens, so
        // "Mega_Drive" and " mega drive " both reach "mega-drive" and then "megadrive". Unlisted
        // names pass through in normalized form, which lets "snes", "gba" and "ps1" match
        // findCoreSpec directly.
        String lowerCase = StringsKt.trim(systemName).toString().toLowerCase(Locale.ROOT);
        String normalized = StringsKt.replace(StringsKt.replace(lowerCase, '_', '-', false), ' ', '-', false);
        switch (normalized) {
            case "super-nintendo":
                return "snes";
            case "mega-drive":
                return "megadrive";
            case "mega-driver":
                return "megadrive";
            case "sega-genesis":
                return "megadrive";
            case "genesis":
                return "megadrive";
            case "playstation-1":
                return "ps1";
            case "psx":
                return "ps1";
            case "playstation":
                return "ps1";
            case "megadrive":
                return "megadrive";
            case "sega-mega-drive":
                return "megadrive";
            case "super-famicom":
                return "snes";
            case "gameboy-advance":
                return "gba";
            case "game-boy-advance":
                return "gba";
            default:
                return normalized;
        }
    }

    /**
     * Builds a new CoreSpec for one of four keys, or returns null for any other system; callers
     * treat null as unsupported.
     */
    private final CoreSpec findCoreSpec(String systemName) {
        String normalizeSystemName = normalizeSystemName(systemName);
        switch (normalizeSystemName) {
            case "gba":
                return new CoreSpec("gba", "mgba_libretro_android.so.zip", "mgba_libretro_android.so", "mGBA");
            case "ps1":
                return new CoreSpec("ps1", "pcsx_rearmed_libretro_android.so.zip", "pcsx_rearmed_libretro_android.so", "PCSX ReARMed");
            case "snes":
                return new CoreSpec("snes", "snes9x2005_plus_libretro_android.so.zip", "snes9x2005_plus_libretro_android.so", "Snes9x 2005 Plus");
            case "megadrive":
                return new CoreSpec("megadrive", "genesis_plus_gx_libretro_android.so.zip", "genesis_plus_gx_libretro_android.so", "Genesis Plus GX");
            default:
                return null;
        }
    }

    /**
     * Reads up to the first 20 bytes and checks the ELF header against the ABI. Files under 16
     * KiB, short files, I/O errors and ABI strings outside the switch all give false rather than
     * throwing.
     */
    private final boolean isValidCoreForAbi(File file, String str) {
        if (!file.isFile() || file.length() < 16384L) {
            return false;
        }
        Object result;
        try {
            byte[] header = new byte[20];
            FileInputStream stream = new FileInputStream(file);
            int offset = 0;
            Throwable th = null;
            try {
                while (offset < 20) {
                    int read = stream.read(header, offset, 20 - offset);
                    if (read <= 0) {
                        break;
                    }
                    offset += read;
                }
            } catch (Throwable th2) {
                th = th2;
                throw th2;
            } finally {
                CloseableKt.closeFinally(stream, th);
            }
            boolean valid = false;
            // ELF magic with little-endian data; the ELF class (32/64-bit) and e_machine must fit the ABI
            if (offset >= 20 && header[0] == 127 && header[1] == 69 && header[2] == 76 && header[3] == 70 && header[5] == 1) {
                // Byte 4 is the ELF class, 1 for 32-bit and 2 for 64-bit objects.
                int elfClass = header[4] & 0xff;
                // e_machine is a little-endian 16-bit field at bytes 18–19; for example, bytes
                // 0xB7 then 0x00 give 183, the value required for arm64-v8a.
                int machine = (header[19] & 0xff) << 8 | (header[18] & 0xff);
                String abi = str.toLowerCase(Locale.ROOT);
                switch (abi) {
                    case "x86_64":
                        valid = elfClass == 2 && machine == 62;
                        break;
                    case "x86":
                        valid = elfClass == 1 && machine == 3;
                        break;
                    case "armeabi-v7a":
                        valid = elfClass == 1 && machine == 40;
                        break;
                    case "arm64-v8a":
                        valid = elfClass == 2 && machine == 183;
                        break;
                    default:
                        break;
                }
            }
            result = valid;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // A caught exception becomes false, so callers only ever get a yes or no answer.
        return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }

    /**
     * True only when the name maps to a core and the device has an ABI from supportedAbis.
     */
    public final boolean isSystemSupported(String systemName) {
        return (findCoreSpec(systemName) == null || StringsKt.isBlank(getSupportedAbi())) ? false : true;
    }

    /**
     * Walks Build.SUPPORTED_ABIS in the platform's preference order and returns the first entry
     * found in supportedAbis, lower-cased. For example, arm64-v8a, armeabi-v7a, armeabi gives
     * "arm64-v8a". It returns "" when none match, and callers test for that with isBlank.
     */
    public final String getSupportedAbi() {
        String[] strArr = Build.SUPPORTED_ABIS;
        int length = strArr.length;
        int i = 0;
        String str = null;
        while (true) {
            if (i >= length) {
                break;
            }
            String str2 = strArr[i];
            if (supportedAbis.contains(str2.toLowerCase(Locale.ROOT))) {
                str = str2;
                break;
            }
            i++;
        }
        if (str != null) {
            return str.toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Returns the core's display label for a known system; otherwise it returns the input
     * unchanged, with null staying null.
     */
    public final String getDisplayName(String systemName) {
        CoreSpec findCoreSpec = findCoreSpec(systemName);
        if (findCoreSpec != null) {
            String displayName = findCoreSpec.getDisplayName();
            if (displayName != null) {
                systemName = displayName;
            } else if (systemName == null) {
                return null;
            }
        } else if (systemName == null) {
            return null;
        }
        return systemName;
    }

    /**
     * Returns the valid core file, or null when the system or ABI is unsupported or any install
     * step fails, and on failure lastError holds the reason. onProgress may be null. Because the
     * method is synchronized on the singleton, two installs never use the same temp and zip paths
     * at once.
     */
    public final synchronized File installCore(Context context, String systemName, Function1 onProgress) {
        File file;
        Object obj;
        Context applicationContext = context.getApplicationContext();
        CoreSpec findCoreSpec = findCoreSpec(systemName);
        if (findCoreSpec == null) {
            return null;
        }
        String supportedAbi = getSupportedAbi();
        if (StringsKt.isBlank(supportedAbi)) {
            return null;
        }
        // A core already on disk that passes the ELF check skips the download and reports 100%.
        File findInstalledCore = findInstalledCore(applicationContext, systemName);
        if (findInstalledCore != null) {
            lastError = "";
            if (onProgress != null) {
                onProgress.invoke(new InstallProgress(100, findCoreSpec.getDisplayName() + " pronto"));
            }
            return findInstalledCore;
        }
        File coreDirectory = coreDirectory(applicationContext, supportedAbi);
        coreDirectory.mkdirs();
        File file2 = new File(coreDirectory, findCoreSpec.getSoName());
        // The library is extracted to a hidden temp file beside the final one, so a partial or
        // rejected extraction never takes the final name.
        File file3 = new File(coreDirectory, "." + findCoreSpec.getSoName() + ".tmp");
        // Any leftover temp file and zip from an earlier attempt are removed first.
        file3.delete();
        // For example, core "megadrive" on arm64-v8a gives libretro_megadrive_arm64-v8a.zip in the
        // cache dir; hyphens in the core key become underscores.
        File file4 = new File(applicationContext.getCacheDir(), "libretro_" + StringsKt.replace(findCoreSpec.getCoreName(), '-', '_', false) + "_" + supportedAbi + ".zip");
        file4.delete();
        String archiveUrl = "https://buildbot.libretro.com/nightly/android/latest/" + supportedAbi + "/" + findCoreSpec.getArchiveName();
        lastError = "";
        try {
            if (onProgress != null) {
                onProgress.invoke(new InstallProgress(1, "Baixando " + findCoreSpec.getDisplayName() + " oficial"));
            }
            downloadArchive(archiveUrl, file4, new DownloadProgressListener(onProgress, findCoreSpec, supportedAbi));
            if (file4.isFile()) {
                long length = file4.length();
                // The downloaded zip must be 4096 to 100663296 bytes inclusive; the upper bound
                // matches the cap in downloadArchive.
                if (4096 <= length && length < 100663297) {
                    if (onProgress != null) {
                        onProgress.invoke(new InstallProgress(84, "Instalando " + findCoreSpec.getDisplayName()));
                    }
                    extractEntry(file4, findCoreSpec.getSoName(), file3);
                    // The temp file is checked before the existing core is touched, so a build for
                    // the wrong architecture leaves the old core in place.
                    if (isValidCoreForAbi(file3, supportedAbi)) {
                        // An existing core is deleted first, and if that deletion fails, the
                        // install aborts with the old file kept.
                        if (!file2.exists() || file2.delete()) {
                            // renameTo may return false; copying with overwrite and then deleting
                            // the temp file is the fallback.
                            if (!file3.renameTo(file2)) {
                                FilesKt.copyTo(file3, file2, true, 8192);
                                file3.delete();
                            }
                            // The core is checked again after the move, since the copy path writes
                            // a new file.
                            if (isValidCoreForAbi(file2, supportedAbi)) {
                                // The file is made readable and executable for all users and not
                                // writable by anyone, because ownerOnly is false.
                                file2.setReadable(true, false);
                                file2.setExecutable(true, false);
                                file2.setWritable(false, false);
                                // Records the download URL and ABI on two lines in a hidden file
                                // beside the core, for example ".gba.source".
                                FilesKt.writeText(new File(coreDirectory, "." + findCoreSpec.getCoreName() + ".source"), archiveUrl + "\n" + supportedAbi + "\n", Charsets.UTF_8);
                                lastError = "";
                                if (onProgress != null) {
                                    onProgress.invoke(new InstallProgress(100, findCoreSpec.getDisplayName() + " instalado"));
                                }
                                obj = file2;
                            } else {
                                file2.delete();
                                throw new IllegalStateException("Core extraído não passou na validação ELF".toString());
                            }
                        } else {
                            throw new IllegalStateException("Não foi possível substituir o core antigo".toString());
                        }
                    } else {
                        throw new IllegalStateException(("Core incompatível com a ABI " + supportedAbi).toString());
                    }
                } else {
                    throw new IllegalStateException("Pacote do core inválido".toString());
                }
            } else {
                throw new IllegalStateException("Pacote do core inválido".toString());
            }
        } catch (Throwable th) {
            // Any throwable from the steps above, including the size and ELF checks, is caught
            // here, so installCore returns null rather than throwing.
            obj = ResultKt.createFailure(th);
        }
        Throwable error = (obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null);
        if (error == null) {
            file = (File) obj;
        } else {
            String message = error.getMessage();
            if (message == null) {
                // An exception without a message falls back to its class name, for example
                // "IOException".
                message = error.getClass().getSimpleName();
            }
            lastError = message;
            // The temp file is removed on failure, and the zip is removed on both paths below.
            file3.delete();
            file = null;
        }
        file4.delete();
        return file;
    }

    /**
     * Lookup only, with no download: returns the per-ABI core file only when it passes
     * isValidCoreForAbi.
     */
    public final File findInstalledCore(Context context, String systemName) {
        CoreSpec findCoreSpec = findCoreSpec(systemName);
        if (findCoreSpec == null) {
            return null;
        }
        String supportedAbi = getSupportedAbi();
        if (StringsKt.isBlank(supportedAbi)) {
            return null;
        }
        File file = new File(coreDirectory(context, supportedAbi), findCoreSpec.getSoName());
        if (INSTANCE.isValidCoreForAbi(file, supportedAbi)) {
            return file;
        }
        return null;
    }

    /**
     * First deletes unknown *_libretro_android.so files from the ABI folder, then returns the
     * known core files that pass the ELF check, sorted by name ignoring case. It returns an empty
     * list when no ABI matches or the folder cannot be listed.
     */
    public final List listInstalledCores(Context context) {
        List list;
        String supportedAbi = getSupportedAbi();
        if (StringsKt.isBlank(supportedAbi)) {
            return CollectionsKt.emptyList();
        }
        File coreDirectory = coreDirectory(context, supportedAbi);
        File[] listFiles = coreDirectory.listFiles();
        List collection = null;
        if (listFiles != null) {
            // Remove leftover cores that are not among the known ones
            ArrayList arrayList = new ArrayList();
            for (File file : listFiles) {
                // The suffix test ignores case but the known-name check does not, so a file whose
                // name differs from a known core only in case is deleted.
                if (file.isFile() && StringsKt.endsWith(file.getName(), "_libretro_android.so", true) && !knownCoreFiles.contains(file.getName())) {
                    arrayList.add(file);
                }
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                try {
                    // Deletion failures are ignored; the folder is listed again below, so only
                    // files that still exist are considered.
                    Boolean.valueOf(((File) it.next()).delete());
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
        }
        File[] listFiles2 = coreDirectory.listFiles();
        if (listFiles2 != null) {
            ArrayList arrayList2 = new ArrayList();
            for (File file2 : listFiles2) {
                if (file2.isFile() && knownCoreFiles.contains(file2.getName()) && INSTANCE.isValidCoreForAbi(file2, supportedAbi)) {
                    arrayList2.add(file2);
                }
            }
            collection = CollectionsKt.sortedWith(arrayList2, new FileNameComparator());
        }
        if (collection != null) {
            list = collection;
        } else {
            list = CollectionsKt.emptyList();
        }
        return list;
    }

    /**
     * An empty string means no failure has been recorded since the last install attempt started or
     * succeeded.
     */
    public final String getLastError() {
        return lastError;
    }
}
