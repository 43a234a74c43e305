package com.galsanor.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sirve en solo lectura, bajo URIs content://, los archivos de Descargas
 * (carpeta ATOMDown y el resto de Descargas públicas), el reporte de
 * diagnóstico y las cachés de updates y de recortes compartidos.
 */
class AtomProvider : ContentProvider() {

    /**
     * Une el último error de la app y el registro del navegador interno en UN
     * solo archivo legible. Si algo falla, devuelve el archivo del último error.
     */
    private fun combinedDiagFile(ctx: Context): File {
        // Rebuilt on every request, so the report always shows the current last_error.txt and
        // resolver_log.txt.
        fun buildReport(): File {
            val last = File(ctx.cacheDir, "last_error.txt")
            val out = File(ctx.cacheDir, "diagnostico-completo.txt")
            val sb = StringBuilder()
            try {
                val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                sb.append("REPORTE Galsanor v").append(pi.versionName)
                    .append("\nEquipo: ").append(Build.MANUFACTURER).append(' ')
                    .append(Build.MODEL)
                    .append("\nAndroid: ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(')')
                    .append("\nFecha: ").append(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()))
                    .append("\n\n")
            } catch (_: Exception) {}
            if (last.exists()) sb.append(last.readText())
            sb.append("\n\n===== REGISTRO DEL NAVEGADOR INTERNO (resolver_log.txt) =====\n")
            val log = File(ctx.cacheDir, "resolver_log.txt")
            if (log.exists()) sb.append(log.readText())
            // The combined text passes through NetUtils.redactSecrets before it is written to disk.
            out.writeText(NetUtils.redactSecrets(sb.toString()))
            return out.canonicalFile
        }
        // Any failure falls back to last_error.txt even if it does not exist; opening it then
        // fails with FileNotFoundException.
        return try { buildReport() } catch (_: Exception) {
            File(ctx.cacheDir, "last_error.txt").canonicalFile
        }
    }

    // Exigir el separador evita que un directorio hermano con el mismo
    // prefijo (p. ej. ATOMDownX) pase por dentro de la carpeta base.
    private fun insideDir(f: File, base: File): Boolean =
        f.path == base.path || f.path.startsWith(base.path + File.separator)

    private fun fileFor(uri: Uri): File {
        // content://com.galsanor.app.files/diag → log de fallos (crash + navegador)
        if (uri.pathSegments.firstOrNull() == "diag") {
            val ctx = context ?: throw IllegalStateException("Sin contexto")
            return combinedDiagFile(ctx)
        }
        // content://com.galsanor.app.files/update/<nombre.apk> → caché de updates
        if (uri.pathSegments.size >= 2 && uri.pathSegments[0] == "update") {
            val ctx = context ?: throw IllegalStateException("Sin contexto")
            val base = File(ctx.cacheDir, "updates").canonicalFile
            // Only the last segment is used. canonicalFile resolves ".." and symlinks before
            // insideDir checks the result against base.
            val f = File(base, uri.pathSegments.last()).canonicalFile
            if (!insideDir(f, base)) throw SecurityException("Fuera de la carpeta")
            return f
        }
        // content://com.galsanor.app.files/share/<nombre> → caché de recortes para
        // compartir; solo expone esa carpeta, no el resto de la caché.
        if (uri.pathSegments.size >= 2 && uri.pathSegments[0] == "share") {
            val ctx = context ?: throw IllegalStateException("Sin contexto")
            val base = File(ctx.cacheDir, "share_trim").canonicalFile
            val f = File(base, uri.pathSegments.last()).canonicalFile
            if (!insideDir(f, base)) throw SecurityException("Fuera de la carpeta")
            return f
        }
        // content://com.galsanor.app.files/f/<ruta relativa a Download> → cualquier
        // carpeta pública de Descargas
        if (uri.pathSegments.size >= 2 && uri.pathSegments[0] == "f") {
            val base = publicDownloadsRoot().canonicalFile
            var f: File = base
            // Joins every segment after "f", so subfolders of Downloads are reachable;
            // canonicalizing before the check catches ".." segments.
            for (seg in uri.pathSegments.drop(1)) f = File(f, seg)
            f = f.canonicalFile
            if (!insideDir(f, base)) throw SecurityException("Fuera de la carpeta")
            return f
        }
        // content://com.galsanor.app.files/<nombre> → carpeta ATOMDown
        val base = downloadsDir().canonicalFile
        // URIs that match no prefix resolve by their last segment inside ATOMDown. With no segment
        // the result is the folder itself, which insideDir accepts.
        val f = File(base, uri.lastPathSegment ?: "").canonicalFile
        if (!insideDir(f, base)) throw SecurityException("Fuera de la carpeta")
        return f
    }

    override fun onCreate() = true

    /**
     * mode is ignored: files are always opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // With a null projection, name and size are returned. Columns it does not know get null.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(cols)
        val f = fileFor(uri)
        val row = cols.map { col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> f.name
                // length() returns 0 for a missing file instead of throwing.
                OpenableColumns.SIZE -> f.length()
                else -> null
            }
        }.toTypedArray<Any?>()
        cursor.addRow(row)
        return cursor
    }

    override fun getType(uri: Uri): String {
        val ext = fileFor(uri).extension.lowercase()
        // An unknown or empty extension falls back to application/octet-stream.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // El registro de fallos no se borra por aquí
        if (uri.pathSegments.firstOrNull() == "diag") {
            return 0
        }
        // La caché de updates tampoco se borra por aquí
        if (uri.pathSegments.firstOrNull() == "update") {
            return 0
        }
        // Only "share", "f" and plain-name URIs reach here. Folders are never deleted because
        // isFile is required, and path errors return 0 instead of throwing.
        return try { val f = fileFor(uri); if (f.isFile && f.delete()) 1 else 0 } catch (_: Exception) { 0 }
    }

    companion object {
        /** Carpeta ATOMDown dentro de Descargas. */
        fun downloadsDir(): File =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ATOMDown")

        /** Raíz de Descargas pública. */
        fun publicDownloadsRoot(): File =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        /** URI content:// estable para un archivo (carpeta ATOMDown o cualquier carpeta de Descargas). */
        fun uriFor(file: File): Uri {
            val root = publicDownloadsRoot().canonicalFile
            val f = file.canonicalFile
            return if (f.path.startsWith(root.path + File.separator)) {
                val rel = f.path.substring(root.path.length + 1)
                val encoded = rel.split(File.separator).joinToString("/") { Uri.encode(it) }
                Uri.parse("content://com.galsanor.app.files/f/$encoded")
            } else {
                // Outside Downloads only the name is kept, so the URI resolves to the file with
                // that name inside ATOMDown.
                Uri.parse("content://com.galsanor.app.files/${Uri.encode(file.name)}")
            }
        }

        /** URI content:// de un archivo en la caché de updates. */
        fun updateUri(ctx: Context, file: File): Uri =
            Uri.parse("content://com.galsanor.app.files/update/${Uri.encode(file.name)}")

        /** URI content:// de un archivo en la caché de recortes compartidos. */
        fun shareUri(file: File): Uri =
            Uri.parse("content://com.galsanor.app.files/share/${Uri.encode(file.name)}")
    }
}
