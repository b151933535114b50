/*
 * Loads the JNI bridge library once at class initialisation, declares the native emulator calls
 * that work on a long handle, and finds core .so files for a console id. Core lookup combines
 * fixed candidate paths under the app's native library directory (coreFileCandidates) with cores
 * reported by LibretroCoreManager. coreAvailable, availableCorePaths and coreMissingMessage check
 * bridgeLoaded first, so a failed load makes them report nothing usable or the load error.
 * corePath takes the first entry of availableCorePaths, which puts an installed core ahead of
 * packaged ones.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class NativeRetroCore {
    public static final NativeRetroCore INSTANCE = new NativeRetroCore();

    private static final boolean bridgeLoaded;

    /**
     * Empty after a successful load; otherwise the Throwable's message, or its simple class name
     * when the message is null (an UnsatisfiedLinkError without text gives
     * "UnsatisfiedLinkError").
     */
    private static String bridgeError;

    private NativeRetroCore() {
    }

    static {
        boolean ok;
        String err;

        // Catches Throwable, not Exception, because a missing or wrong-ABI library fails with an
        // Error; the class still initialises and bridgeAvailable() returns false.
        try {
            System.loadLibrary("native_retro_bridge");
            ok = true;
            err = "";
        } catch (Throwable t) {
            ok = false;
            String msg = t.getMessage();
            err = msg != null ? msg : t.getClass().getSimpleName();
        }

        bridgeLoaded = ok;
        bridgeError = err;
    }

    // Métodos JNI da ponte nativa.
    public final native String nativeBrandLabel();

    /**
     * A return of 0 means creation failed, and the GL view treats it that way; every other native
     * method takes the returned handle.
     */
    public final native long nativeCreate(
            String coreLibraryPath,
            String systemDir,
            String savesDir,
            String romPath,
            boolean lowLatencyAudio,
            int audioBuffer,
            boolean autoEmpareamentoControle
    );

    public final native void nativeDestroy(long handle);

    /**
     * Both views treat a return of 1 as a completed frame and advance their counters only then;
     * the surface view passes a 1024x768 buffer, the GL view a 1x1 one.
     */
    public final native int nativeRunFrame(long handle, int[] framePixels, int frameWidth, int frameHeight);

    public final native int nativeReadAudio(long handle, short[] interleavedStereoOut, int frames);

    public final native int nativeGetFrameWidth(long handle);

    public final native int nativeGetFrameHeight(long handle);

    public final native int nativeGetSampleRate(long handle);

    public final native byte[] nativeSerialize(long handle);

    public final native boolean nativeUnserialize(long handle, byte[] data);

    public final native void nativeSetButton(long handle, int keyId, boolean pressed);

    public final native void nativeSetButtonForPlayer(long handle, int port, int keyId, boolean pressed);

    public final native void nativeSetAxis(long handle, int port, int axisIndex, float value);

    public final native void nativeClearAudio(long handle);

    public final native void nativeReset(long handle);

    public final String bridgeLoadError() {
        return bridgeError;
    }

    public final boolean bridgeAvailable() {
        return bridgeLoaded;
    }

    public final String currentAbiLabel() {
        // Joins all ABIs with commas and no length limit (-1), e.g. "arm64-v8a,armeabi-v7a"; a
        // blank result is replaced by a placeholder word.
        String joined = ArraysKt.joinToString(Build.SUPPORTED_ABIS, ",", "", "", -1, "...", null);
        return StringsKt.isBlank(joined) ? "desconhecida" : joined;
    }

    public final boolean coreAvailable(Context context, String consoleId) {
        if (!bridgeLoaded) return false;

        String libraryDir = nativeLibraryDir(context);

        // Ordem de busca:
        // 1) Core empacotado no APK (nativeLibraryDir).
        // 2) Core instalado pelo LibretroCoreManager.
        boolean packagedAvailable = false;
        if (!StringsKt.isBlank(libraryDir)) {
            Iterator iterator = coreFileCandidates(libraryDir, consoleId).iterator();

            while (iterator.hasNext()) {
                String candidate = (String) iterator.next();
                // A zero-length file does not count, so the search moves on to the next candidate.
                if (new File(candidate).exists() && new File(candidate).length() > 0) {
                    packagedAvailable = true;
                    break;
                }
            }
        }

        if (packagedAvailable) return true;

        // Reached only when no packaged candidate qualified.
        File downloaded = LibretroCoreManager.INSTANCE.findInstalledCore(context, consoleId);
        return downloaded != null;
    }

    public final List<String> availableCoreFiles(Context context) {
        String libraryDir = nativeLibraryDir(context);

        // Does not check bridgeLoaded, so file names are listed even when the bridge failed to
        // load.
        List<String> packagedFiles = CollectionsKt.emptyList();
        if (!StringsKt.isBlank(libraryDir)) {
            File[] files = new File(libraryDir).listFiles();
            if (files != null) {
                List<File> onlyFiles = new ArrayList<>();
                for (File file : files) {
                    // Keeps regular files whose name ends in .so in any letter case (third
                    // argument true); directories are skipped.
                    if (file.isFile() && StringsKt.endsWith(file.getName(), ".so", true)) {
                        onlyFiles.add(file);
                    }
                }
                List<String> fileNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(onlyFiles, 10));

                for (File file : onlyFiles) {
                    fileNames.add(file.getName());
                }

                packagedFiles = fileNames;
            }
        }

        Iterable<File> downloadedCores = LibretroCoreManager.INSTANCE.listInstalledCores(context);
        List<String> downloadedFiles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(downloadedCores, 10));

        for (File coreFile : downloadedCores) {
            downloadedFiles.add(coreFile.getName());
        }

        // Packaged names come first, then installed ones; toSet drops repeated names while keeping
        // first-seen order, so a core present in both places appears once.
        Set<String> merged = CollectionsKt.toSet(CollectionsKt.<String>plus(packagedFiles, downloadedFiles));
        return CollectionsKt.toList(merged);
    }

    public final String corePath(Context context, String consoleId) {
        List<String> paths = availableCorePaths(context, consoleId);
        String first = CollectionsKt.firstOrNull(paths);
        // Empty string, never null, when nothing is available, for example when the bridge did not
        // load.
        return first != null ? first : "";
    }

    public final List<String> availableCorePaths(Context context, String consoleId) {
        List<String> available = new ArrayList<>();

        if (!bridgeLoaded) return CollectionsKt.emptyList();

        File downloaded = LibretroCoreManager.INSTANCE.findInstalledCore(context, consoleId);
        if (downloaded != null) {
            String path = downloaded.getAbsolutePath();
            if (path != null) available.add(path);
        }

        String libraryDir = nativeLibraryDir(context);
        if (!StringsKt.isBlank(libraryDir)) {
            Iterator iterator = coreFileCandidates(libraryDir, consoleId).iterator();

            while (iterator.hasNext()) {
                String candidate = (String) iterator.next();
                File file = new File(candidate);
                // The contains check skips a packaged path equal to the installed core's absolute
                // path, so one file is not listed twice.
                if (file.isFile() && file.length() > 0 && !available.contains(candidate)) {
                    available.add(candidate);
                }
            }
        }

        return available;
    }

    public final String coreMissingMessage(Context context, String consoleId) {
        if (!bridgeLoaded) {
            // When the bridge failed, the message names the ABIs and the load error (placeholder
            // text if blank); no core files are inspected.
            return "Motor nativo não carregou para ABI " + currentAbiLabel() + ". Erro: " + (StringsKt.isBlank(bridgeError) ? "não informado" : bridgeError);
        }

        String libraryDir = nativeLibraryDir(context);

        List<String> candidates = this.coreFileCandidates(libraryDir, consoleId);
        // FileNameMapper reduces each candidate to its file name, so the message lists names
        // rather than full paths; an unknown console id gives an empty string and the generic
        // wording below.
        String expected = CollectionsKt.joinToString(candidates, ", ", "", "", -1, "...", FileNameMapper.INSTANCE);

        LibretroCoreManager coreManager = LibretroCoreManager.INSTANCE;
        String officialHint = coreManager.isSystemSupported(consoleId)
                ? " O app pode baixar automaticamente " + coreManager.getDisplayName(consoleId) + " oficial do Libretro."
                : "";

        return "Core " + consoleId + " não encontrado para ABI " + currentAbiLabel() + ". Esperado: " + (StringsKt.isBlank(expected) ? "core oficial Libretro" : expected) + "." + officialHint;
    }

    public final List<String> coreFileCandidates(String libraryDir, String consoleId) {
        // Locale.ROOT makes matching independent of the device language, so "GBA" and "gba" pick
        // the same list. Callers take the first usable file, so earlier names win; any other id
        // gets an empty list.
        switch (consoleId.toLowerCase(Locale.ROOT)) {
            case "ps1":
                return CollectionsKt.listOf(
                        libraryDir + "/libpcsx_rearmed_libretro_android.so",
                        libraryDir + "/lib_thefull177040.so",
                        libraryDir + "/lib_thefull189479.so",
                        libraryDir + "/lib_thefull959552.so"
                );

            case "snes":
                return CollectionsKt.listOf(
                        libraryDir + "/libsnes9x2005_plus_libretro_android.so",
                        libraryDir + "/lib_thefull612889.so",
                        libraryDir + "/lib_thefull457984.so",
                        libraryDir + "/lib_thefull856465.so"
                );

            case "megadrive":
                return CollectionsKt.listOf(
                        libraryDir + "/libgenesis_plus_gx_libretro_android.so",
                        libraryDir + "/libpicodrive_libretro_android.so",
                        libraryDir + "/lib_thefull563119.so",
                        libraryDir + "/lib_thefull742613.so",
                        libraryDir + "/lib_thefull318971.so"
                );

            case "gba":
                return CollectionsKt.listOf(
                        libraryDir + "/libmgba_libretro_android.so",
                        libraryDir + "/lib_thefull170245.so",
                        libraryDir + "/lib_thefull669579.so"
                );

            default:
                return CollectionsKt.emptyList();
        }
    }

    public final String nativeLibraryDir(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        String dir = info.nativeLibraryDir;
        // Empty fallback; coreAvailable, availableCoreFiles and availableCorePaths test isBlank
        // before building paths from it.
        return dir != null ? dir : "";
    }

    public final Set<String> supportedCoreNames() {
        return SetsKt.setOf("ps1", "snes", "megadrive", "gba");
    }
}
