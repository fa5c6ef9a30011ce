// Stand-in for androidx.core.content.FileProvider: serves the files below the folders that the
// provider's android.support.FILE_PROVIDER_PATHS meta-data names, as content:// URIs.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String {
        val extension = fileFor(uri).extension.lowercase()
        if (extension == "apk") return "application/vnd.android.package-archive"
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            // Every column other than SIZE gets the file name here. The real FileProvider fills
            // only DISPLAY_NAME and SIZE and drops any other requested column.
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (fileFor(uri).delete()) 1 else 0

    private fun fileFor(uri: Uri): File {
        val root = roots(requireNotNull(context), requireNotNull(uri.authority))[uri.pathSegments.first()]
            ?: throw IllegalArgumentException("Unknown root for $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        // A path outside its root fails with IllegalArgumentException in this stub, whereas the
        // real FileProvider throws SecurityException.
        require(file.path.startsWith(root.canonicalPath)) { "Outside its root: $uri" }
        return file
    }

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path.startsWith(it.value.canonicalPath + File.separator) }
                .maxByOrNull { it.value.canonicalPath.length }
                ?: throw IllegalArgumentException("No configured root holds $path")
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(path.removePrefix(root.canonicalPath + File.separator), "/")).build()
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only these three tags count here. The real FileProvider also reads root-path,
                // external-path, external-cache-path and external-media-path, which this stub
                // skips.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                roots[name] = File(base, parser.getAttributeValue(null, "path").orEmpty())
            }
            return roots
        }
    }
}
