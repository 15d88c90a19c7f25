/*
 * Tracks sound downloads for books through Android's DownloadManager and reports where each book's
 * sound stands. startDownload queues a request into a per-book temp file and records the download
 * ID in two inverse maps. removeDownload cancels the download and clears both entries and the temp
 * file. handleDownloadCursor reads a DownloadManager row, finds its book through those maps, and
 * then either polls again, shows an error, or passes the finished file to unpacking.
 * getSoundStatus combines the files on disk, the unpacking state and the map to give a single
 * code.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.Collections
import java.util.HashMap
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp

typealias BookID = String

class SoundFilesManager
{
    // The temp file sits in BookManager's temp directory, so book "abc" maps to tmp_abc_sound_dwl.
    // It returns null when there is no temp dir, and callers then skip the file work.
    private fun getTempFile(bookId: BookID): File?
    {
        val root = BookManager.getInstance(null).getTempDir() ?: return null

        val tmpFileName = String.format("tmp_%s_sound_dwl", bookId)
        return File(root, tmpFileName)
    }

    // This map is the inverse of downloadIdByBookId. Both are written together in startDownload
    // and cleared together in removeDownload, so handleDownloadCursor can map a DownloadManager ID
    // back to its book.
    private val bookIdByDownloadId: MutableMap<Long, BookID> = Collections.synchronizedMap(HashMap())

    private val downloadIdByBookId: MutableMap<BookID, Long> = Collections.synchronizedMap(HashMap())

    /**
     * Отправляет информацию о загрузке в DownloadManager
     * @param bookId идентификатор книги
     * @param url откуда грузить
     * @param allowRoaming разрешать загрузку через мобильную сеть
     */
    fun startDownload(bookId: BookID, url: String?, allowRoaming: Boolean)
    {
        // A book that already has a recorded download is not queued twice. Only removeDownload
        // clears the entry.
        if (downloadIdByBookId[bookId] != null)
        {
            return
        }

        val uri = Uri.parse(url)

        val request = DownloadManager.Request(uri)

        val bookTitle = BookManager.getInstance(ContextSimplifierApp.context).getBookTitle(bookId)

        request.setTitle(bookTitle)

        // With allowRoaming true the download may use mobile data or Wi-Fi. With false it waits
        // for Wi-Fi.
        request.setAllowedNetworkTypes(if (allowRoaming) {
            DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI
        } else {
            DownloadManager.Request.NETWORK_WIFI
        })

        val bManager = BookManager.getInstance(null)

        val description = bManager.getContext().getString(R.string.download_sound_description_text, bookTitle)

        request.setDescription(description)

        // This visibility flag is only set on versions below Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.setVisibleInDownloadsUi(false)
        }

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

        // The book ID is sent as an HTTP request header with the download.
        request.addRequestHeader("Extra-hashed-id", bookId)

        // Without a temp dir the method returns before anything is queued or recorded, so
        // getSoundStatus will not report a download.
        val tempFile = getTempFile(bookId) ?: return

        // перед загрузкой удалить уже существующий файл
        if (tempFile.exists() && !tempFile.delete())
        {
            // A failed delete is only logged, and the download is still queued to the same path.
            Log.d(logTag, "Unable to delete file ${tempFile.absolutePath}")
        }

        request.setDestinationUri(Uri.fromFile(tempFile))

        val ds = bManager.getContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // The ID that enqueue returns is the key that later cursor rows and removeDownload use.
        val downloadId = ds.enqueue(request)

        downloadIdByBookId[bookId] = downloadId

        bookIdByDownloadId[downloadId] = bookId
    }

    // Returns null for downloads not started here or already removed.
    fun getBookIdForDownload(downloadId: Long): BookID?
    {
        return bookIdByDownloadId[downloadId]
    }

    /**
     * Возвращает текущий статус звука
     * @param bookId книга, для которой запрашивается статус
     */
    fun getSoundStatus(bookId: BookID?): Int
    {
        val mgr = BookManager.getInstance(ContextSimplifierApp.context)

        if (bookId != null && mgr != null)
        {
            val book = mgr.getBookInfo(bookId)

            if (book != null && book.soundSize > 0)
            {
                // Sound counts as installed only when this directory exists inside the book's file
                // location.
                val soundRoot = File(mgr.getBookFile(bookId), "ifrank_sound_in_place")

                return if (soundRoot.exists() && soundRoot.isDirectory)
                {
                    1 // звук уже на месте
                }
                else if (BookProcessingWorks.instance.isUnpackingSound(bookId))
                {
                    8 // звук распаковывается
                }
                else if (downloadIdByBookId[bookId] != null)
                {
                    4 // звук загружается
                }
                else
                {
                    16 // звук не включён
                }
            }
        }
        // Also returned for a null id, a missing book or a soundSize of zero.
        return 32 // у книги нет звука
    }

    /**
     * Включить / выключить звуковые файлы
     * @param bookId книга, для которой обрабатышвается действие
     * @param enable включить, если true
     */
    fun setSoundEnabled(bookId: BookID, enable: Boolean)
    {
        // Only forwards the book and the flag to the sync manager's getSoundUrl. Nothing is queued
        // from this method itself.
        BookManager.getInstance(ContextSimplifierApp.context).getSyncManager().getSoundUrl(bookId, enable)
    }

    /**
     * Удаляет данные, связанные с загрузкой, из DownloadManager
     * передавать либо bookId, либо downloadId,
     * если один из них null, то соответствующее значение будет получено из
     * сохранённых соответствий
     * @param bookId книга, файл загрузки которой нужно удалить
     * @param downloadId соответствующий идентификатор загрузки
     */
    fun removeDownload(bookId: BookID?, downloadId: Long?)
    {
        // With both IDs null this only logs. Both resolved IDs below stay null, so nothing is
        // removed.
        if (bookId == null && downloadId == null)
        {
            Log.d(logTag, "Only nulls given, cannot remove book without any ID!")
        }

        val context = ContextSimplifierApp.context

        // A missing ID is looked up from the stored pair. For example, removeDownload(null, 42)
        // takes the book from bookIdByDownloadId[42].
        var sound_book_id = if (bookId == null && downloadId != null)
        {
            bookIdByDownloadId[downloadId]
        } else {
            bookId
        }

        val download_id = if (downloadId == null && bookId != null)
        {
            downloadIdByBookId[sound_book_id]
        } else {
            downloadId
        }

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Removing the entry from DownloadManager also stops a download that is still running.
        if (download_id != null)
        {
            dm.remove(download_id)
        }

        if (download_id != null)
        {
            bookIdByDownloadId.remove(download_id)
        }

        // The temp file can only be found and deleted when a book ID is known or could be
        // resolved.
        if (sound_book_id != null)
        {
            downloadIdByBookId.remove(sound_book_id)

            // удалить файл загрузки
            val file = getTempFile(sound_book_id)

            if (file != null && file.exists() && !file.delete())
            {
                Log.d(logTag, "unable to delete temp file ${file.absolutePath}")
            }
        }
    }

    /**
     * Получить размер уже загруженных данных
     * @param bookId книга, для которой нужно определить размер
     */
    fun getBytesDownloaded(bookId: BookID): Long?
    {
        // Returns null when no download is recorded, there is no context, the query yields no
        // cursor, there is no row, or the column is missing.
        val downloadId = downloadIdByBookId[bookId] ?: return null

        val context = BookManager.getInstance(null).getContext() ?: return null

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val query = DownloadManager.Query().apply()
        {
            setFilterById(downloadId)
        }

        val cursor = dm.query(query) ?: return null

        var result: Long? = null
        if (cursor.moveToFirst())
        {
            val index = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            if (index != -1)
            {
                result = cursor.getLong(index)
            }
        }
        // The cursor is closed on every path that got one, before the value is returned.
        cursor.close()

        return result
    }

    /**
     * Обработать курсор после запроса к DownloadManager
     * @param cc курсор с данными о загрузке
     */
    fun handleDownloadCursor(cc: Cursor)
    {
        val columnStatus = cc.getColumnIndex(DownloadManager.COLUMN_STATUS)
        val columnId = cc.getColumnIndex(DownloadManager.COLUMN_ID)

        if (columnStatus == -1 || columnId == -1)
        {
            return
        }

        val status = cc.getInt(columnStatus)
        val downloadId = cc.getLong(columnId)

        val bookId = bookIdByDownloadId[downloadId]

        val mgr = BookManager.getInstance(null)

        if (bookId == null)
        {
            return
        }

        if (mgr == null)
        {
            return
        }

        val context = mgr.getContext()

        when (status)
        {
            // A pending download is checked again one second later by asking BookManager on the
            // main thread to query this ID.
            DownloadManager.STATUS_PENDING ->
            {
                Handler(Looper.getMainLooper()).apply()
                {
                    postDelayed({ BookManager.getInstance(null).queryDownloads(downloadId) }, 1000L)
                }
            }

            DownloadManager.STATUS_FAILED ->
            {
                val reasonIdx = cc.getColumnIndex(DownloadManager.COLUMN_REASON)
                // If the reason column is missing, the code stays 0 and falls to the generic error
                // text.
                var errorCode = 0
                if (reasonIdx != -1)
                {
                    errorCode = cc.getInt(reasonIdx)
                }
                val reason = when (errorCode)
                {
                    DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
                    DownloadManager.ERROR_HTTP_DATA_ERROR,
                    DownloadManager.ERROR_TOO_MANY_REDIRECTS,
                    DownloadManager.ERROR_CANNOT_RESUME -> context.getString(R.string.error_download_network)
                    DownloadManager.ERROR_INSUFFICIENT_SPACE ->
                    {
                        /** не хватило места для загруженных данных **/
                        context.getString(R.string.error_download_space)
                    }
                    else -> context.getString(R.string.error_download_other)
                }
                val errorText = context.getString(R.string.error_sound_download_failed, reason)
                // The download and its temp file are removed first, and the error is shown half a
                // second later through BookManager.
                removeDownload(bookId, downloadId)

                mgr.showErrorDelayed(null, errorText, 500L)
            }
            DownloadManager.STATUS_SUCCESSFUL ->
            {
                // If the sound is already installed, the finished download is discarded instead of
                // being unpacked again.
                if (getSoundStatus(bookId) == 1)
                {
                    removeDownload(bookId, downloadId)
                }
                else
                {
                    val idUri = cc.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)

                    if (idUri != -1)
                    {
                        val uri = cc.getString(idUri)

                        if (uri != null)
                        {
                            // Unpacking starts only when the row has a non-null local URI. The map
                            // entries are left as they are here.
                            BookProcessingWorks.instance.unpackSound(bookId, uri)
                        }
                    }
                }
            }
        }
    }

    companion object
    {
        // A shared log prefix for every message in this class.
        private var logTag: String = "SoundFilesManager: "
    }
}
