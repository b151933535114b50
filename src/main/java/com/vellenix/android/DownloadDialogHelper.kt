/*
 * Shows a download confirmation dialog for a video URL and then queues the file with the system
 * DownloadManager in the public Downloads folder. showDownloadDialog checks the URL and the
 * storage permission first, then fills the dialog with a suggested file name, the folder and its
 * free space. The download button's listener normalizes and de-duplicates the typed name against
 * that same folder and passes it to enqueueDownload. enqueueDownload records the returned id in
 * shared preferences and in DownloadTracker.
 */
package com.vellenix.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import java.io.File
import java.text.DecimalFormat
import java.util.Locale

/**
 * Exibe o diálogo de download e enfileira o arquivo escolhido no DownloadManager.
 */
object DownloadDialogHelper {

    /**
     * Carries the data that goes into both the DownloadManager request and the DownloadTracker
     * entry; showDownloadDialog replaces url with its trimmed form before enqueueing.
     */
    data class DownloadPayload(
        val title: String,
        val url: String,
        val poster: String,
        val mediaType: String,
        val description: String,
        val defaultFileName: String,
    )

    fun showDownloadDialog(activity: Activity, payload: DownloadPayload) {
        val url = payload.url.trim()
        if (url.isBlank()) {
            Toast.makeText(activity, "URL inválida", Toast.LENGTH_SHORT).show()
            return
        }
        if (!checkStoragePermission(activity)) return
        /**
         * The notification permission request is not awaited, so the dialog opens whether or not
         * it is granted.
         */
        requestNotificationPermission(activity)

        val dialogView = LayoutInflater.from(activity).inflate(StringResIds.downloadDialog, null, false)
        val poster = dialogView.findViewById<ImageView>(ViewIds.poster)
        val title = dialogView.findViewById<TextView>(ViewIds.titleText)
        val urlText = dialogView.findViewById<TextView>(ViewIds.urlText)
        val fileInput = dialogView.findViewById<EditText>(ViewIds.fileNameInput)
        val folderText = dialogView.findViewById<TextView>(ViewIds.folderText)
        val freeSpace = dialogView.findViewById<TextView>(ViewIds.freeSpaceText)
        val keepName = dialogView.findViewById<CheckBox>(ViewIds.keepNameCheck)
        val wifiOnly = dialogView.findViewById<CheckBox>(ViewIds.wifiOnlyCheck)
        val cancel = dialogView.findViewById<TextView>(ViewIds.cancelButton)
        val download = dialogView.findViewById<TextView>(ViewIds.downloadButton)

        title.text = payload.title.ifBlank { "Sem título" }
        urlText.text = describeUrl(url)
        /**
         * This one File is used for the free-space label and for the collision checks in
         * uniqueFileName, matching the DIRECTORY_DOWNLOADS destination used in enqueueDownload.
         */
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        folderText.text = "Pasta: ${folder.absolutePath}"
        freeSpace.text = "Espaço livre: ${formatSize(folder.freeSpace)}"
        /**
         * Falls back to the title when no default name is given, and appends the extension taken
         * from the URL; for example, title "Meu Filme" with a URL path ending "a.mkv" becomes "Meu
         * Filme.mkv".
         */
        fileInput.setText(buildFileName(payload.defaultFileName.ifBlank { payload.title }, url))

        /**
         * Any failure while starting the Glide load leaves the placeholder image instead of
         * breaking the dialog.
         */
        try {
            if (payload.poster.isNotBlank()) {
                Glide.with(activity)
                    .load(payload.poster)
                    .override(dpToPx(activity, 96), dpToPx(activity, 138))
                    .centerCrop()
                    .placeholder(DrawableIds.posterPlaceholder)
                    .error(DrawableIds.posterPlaceholder)
                    .into(poster)
            } else poster.setImageResource(DrawableIds.posterPlaceholder)
        } catch (_: Exception) { poster.setImageResource(DrawableIds.posterPlaceholder) }

        val dialog = AlertDialog.Builder(activity, ResourceIdsE.dialogTheme).setView(dialogView).create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        cancel.setOnClickListener { dialog.dismiss() }
        download.setOnClickListener {
            // The name is read at click time, so edits the user made to the suggested name are
            // used.
            val typed = fileInput.text?.toString()?.trim().orEmpty()
            if (typed.isBlank()) {
                Toast.makeText(activity, "Digite o nome do arquivo", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // When keepName is checked, the normalized name is used even if a file with that name
            // already exists in the folder.
            val finalName = uniqueFileName(folder, typed, keepName.isChecked)
            // On failure enqueueDownload has already shown an error toast, and the dialog stays
            // open so the user can retry.
            if (enqueueDownload(activity, payload.copy(url = url), finalName, wifiOnly.isChecked)) {
                dialog.dismiss()
                Toast.makeText(activity, "Download iniciado", Toast.LENGTH_SHORT).show()
                try { activity.startActivity(Intent(activity, DownloadsActivity::class.java)) } catch (_: Exception) {}
            }
        }
        dialog.show()
        /**
         * Width is 92% of the screen width, truncated; for example, 1080 px gives 993 px.
         */
        try {
            dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.92f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        } catch (_: Exception) {}
    }

    /**
     * Returns true only after the request is enqueued and recorded; any exception, such as
     * DownloadManager.Request rejecting a non-HTTP(S) URI, becomes a toast and false.
     */
    private fun enqueueDownload(activity: Activity, payload: DownloadPayload, fileName: String, wifiOnly: Boolean): Boolean {
        return try {
            val request = DownloadManager.Request(Uri.parse(payload.url))
                .setTitle(payload.title.ifBlank { fileName })
                .setDescription(payload.description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setAllowedOverMetered(!wifiOnly)
                .setAllowedOverRoaming(!wifiOnly)
                .addRequestHeader("User-Agent", "Mozilla/5.0")
                .addRequestHeader("Accept", "*/*")
                .addRequestHeader("Connection", "keep-alive")
            // The allowed network types follow the same wifiOnly flag as the metered and roaming
            // settings above.
            if (wifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            else request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            mimeTypeFor(fileName)?.let { request.setMimeType(it) }
            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = manager.enqueue(request)
            // Keyed by file name, so enqueueing again under the same name overwrites the stored
            // id.
            activity.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putLong(fileName, id).apply()
            DownloadTracker.INSTANCE.saveEntry(activity, id, fileName, payload.title, payload.poster, payload.url, payload.mediaType)
            true
        } catch (e: Exception) {
            Toast.makeText(activity, "Erro ao iniciar download: ${e.message ?: "verifique o link"}", Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun checkStoragePermission(activity: Activity): Boolean {
        // The runtime check applies only on API 23 to 28; on other versions this returns true. The
        // permission result is not awaited: it returns false and the user must tap download again.
        if (Build.VERSION.SDK_INT in 23..28) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 8721)
                Toast.makeText(activity, "Permita o armazenamento e toque em baixar novamente", Toast.LENGTH_LONG).show()
                return false
            }
        }
        return true
    }
    /**
     * POST_NOTIFICATIONS is requested only on API 33 and above, and any exception is ignored.
     */
    private fun requestNotificationPermission(activity: Activity) { try { if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 8722) } catch (_: Exception) {} }
    /**
     * For example, 96 dp at density 2.75 gives 264 px.
     */
    private fun dpToPx(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density).toInt()
    /**
     * Avoids a doubled extension: a raw name "clip.MP4" with extension "mp4" is kept as is instead
     * of becoming "clip.MP4.mp4".
     */
    private fun buildFileName(raw: String, url: String): String { val ext = resolveExtension(url).ifBlank { "mp4" }; val base = sanitizeName(raw).ifBlank { "video" }; return if (base.lowercase(Locale.ROOT).endsWith(".$ext")) base else "$base.$ext" }
    /**
     * Uses only the URI path, so the query is ignored. "/index.m3u8" gives "m3u8", while an
     * extension outside the listed set, such as "php", gives "mp4".
     */
    private fun resolveExtension(url: String): String { return try { (Uri.parse(url).path ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT).ifBlank { "mp4" }.let { if (it in setOf("mp4", "mkv", "avi", "mov", "ts", "m3u8")) it else "mp4" } } catch (_: Exception) { "mp4" } }
    /**
     * A null result leaves the MIME type unset on the request.
     */
    private fun mimeTypeFor(name: String): String? = when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) { "mp4" -> "video/mp4"; "mkv" -> "video/x-matroska"; "avi" -> "video/x-msvideo"; "mov" -> "video/quicktime"; "ts" -> "video/mp2t"; "m3u8" -> "application/vnd.apple.mpegurl"; else -> null }
    /**
     * Shows the host plus the last path segment, separated by "/.../"; a string without a host is
     * shown unchanged.
     */
    private fun describeUrl(url: String): String { return try { val u = Uri.parse(url); val host = u.host.orEmpty(); val path = u.pathSegments.lastOrNull().orEmpty(); if (host.isBlank()) url else "$host/.../$path" } catch (_: Exception) { url } }
    /**
     * Uses 1024-based units with one optional decimal; for example, 1536 gives "1.5 KB" and 0 or
     * negative gives "--". DecimalFormat follows the default locale, so the separator may be a
     * comma.
     */
    private fun formatSize(bytes: Long): String { if (bytes <= 0) return "--"; val gb = 1024.0 * 1024.0 * 1024.0; val mb = 1024.0 * 1024.0; val kb = 1024.0; val df = DecimalFormat("#.#"); return when { bytes >= gb -> "${df.format(bytes / gb)} GB"; bytes >= mb -> "${df.format(bytes / mb)} MB"; bytes >= kb -> "${df.format(bytes / kb)} KB"; else -> "$bytes B" } }
    /**
     * Adds ".mp4" when there is no extension, then normalizes. If "video.mp4" exists it tries
     * "video_2.mp4", then "video_3.mp4" and so on; only files already present in the folder are
     * checked.
     */
    private fun uniqueFileName(dir: File, raw: String, keep: Boolean): String { val clean = normalizeFileName(if (raw.substringAfterLast('.', "").isBlank()) "$raw.mp4" else raw); if (keep) return clean; if (!File(dir, clean).exists()) return clean; val base = clean.substringBeforeLast('.', clean); val ext = clean.substringAfterLast('.', "mp4"); var n = 2; while (File(dir, "${base}_$n.$ext").exists()) n++; return "${base}_$n.$ext" }
    /**
     * The extension is lowercased and stripped of non-alphanumerics; for example, "Clip.M-P4"
     * becomes "Clip.mp4". An empty base or extension falls back to "video" or "mp4".
     */
    private fun normalizeFileName(name: String): String { val base = sanitizeName(name.substringBeforeLast('.', name)).ifBlank { "video" }; val ext = name.substringAfterLast('.', "mp4").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "").ifBlank { "mp4" }; return "$base.$ext" }
    /**
     * Replaces each character outside letters, digits, the À-ÿ range, dot, underscore, space and
     * hyphen with "_", collapses runs of underscores, trims underscores, spaces and dots from both
     * ends, and keeps at most 90 characters; for example, "  Filme?! " becomes "Filme".
     */
    private fun sanitizeName(name: String): String { return Regex("_+").replace(Regex("[^A-Za-z0-9À-ÿ._ -]").replace(name.trim(), "_"), "_")
        .trim(
            '_',
            ' ',
            '.',
        ).take(90) }
}
