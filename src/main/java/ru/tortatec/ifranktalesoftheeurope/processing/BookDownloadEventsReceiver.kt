/*
 * Handles DownloadManager broadcasts for book archives and sound files, telling them apart by
 * whether a download's description contains one of two app strings. On download completion, a
 * successful book download of at least 131072 bytes is handed to BookProcessingWorks for
 * unpacking, while other book outcomes show a purchase error through BookManager. Sound downloads
 * are passed to the SoundFilesManager from BookManager. When DownloadManager has no row for a
 * completed id, the id is removed from the sound records or cancelled as a book download. On a
 * notification click, each listed book download is cancelled or left alone according to its
 * status.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import ru.tortatec.ifranktalesoftheeurope.R

class BookDownloadEventsReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        // Both strings are built with an empty format argument and matched with contains against
        // each download's description.
        val downloadDescriptionString = context.getString(R.string.download_description_text, "")
        val downloadSoundDescriptionString = context.getString(R.string.download_sound_description_text, "")

        if (action == android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        {
            // получить ID загруженного файла
            val downloadId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
            val bm = BookManager.getInstance(context)
            // Инициируем новый запрос
            val query = android.app.DownloadManager.Query()
            query.setFilterById(downloadId)
            val cursor = dm.query(query)
            // No row means DownloadManager has no record for this id; that case is handled in the
            // else branch below.
            if (cursor.moveToFirst()) {
                val columnIndexDescription = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_DESCRIPTION)
                val description = if (columnIndexDescription == -1) "" else cursor.getString(columnIndexDescription)
                // The book check runs first, so a description containing both strings is treated
                // as a book download.
                if (description.contains(downloadDescriptionString))
                {
                    val bookId = bm.getBookIdByDownload(downloadId)
                    // Downloads BookManager does not know are ignored. The cursor is closed here
                    // because the early return skips the close at the end.
                    if (bookId == null)
                    {
                        cursor.close()
                        return
                    }
                    // Status stays 0 when the column is missing. That never equals
                    // STATUS_SUCCESSFUL, so it falls into the error branch.
                    var status = 0
                    val columnIndexStatus = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)
                    if (columnIndexStatus != -1)
                        status = cursor.getInt(columnIndexStatus)
                    if (android.app.DownloadManager.STATUS_SUCCESSFUL == status) {
                        // Если так, то получаю локальный адрес
                        var localFilename = ""
                        val columnIndexUri = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI)
                        if (columnIndexUri != -1) localFilename = cursor.getString(columnIndexUri)
                        // берём размер пакета
                        var totalSize = 0L
                        val columnIndexTotalSize = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        // A missing size column leaves 0, which is then treated as too small.
                        if (columnIndexTotalSize != -1) totalSize = cursor.getLong(columnIndexTotalSize)
                        Log.d("B-D-E-Receiver: ", "Got download with id  $bookId size $totalSize")
                        // если размер меньше минимально возможного - ошибка покупки
                        if (totalSize < 131072L) {
                            // не удачно и получаю описание ошибки
                            bm.showError(null, bm.context.getString(R.string.error_purchase_failed))
                            Log.d("B-D-E-Receiver: ", "Download for book id  " + bookId + "failed, archive size is too small!")
                        } else {
                            // localFilename holds the COLUMN_LOCAL_URI value and is "" if that
                            // column is missing.
                            // Распаковываем книгу
                            BookProcessingWorks.instance.unpackBook(bookId, localFilename)
                        }
                    } else
                    {
                        // не удачно и получаю описание ошибки
                        bm.showError(null, bm.context.getString(R.string.error_purchase_failed))
                    }
                } else if (description.contains(downloadSoundDescriptionString))
                {
                    val manager = bm.soundDownloads
                    // The cursor is still on the matched row here and is closed after this branch
                    // returns.
                    manager.handleDownloadCursor(cursor)
                }
            } else
            {
                val manager = bm.soundDownloads
                // Тут возможно пришло сообщение о звуке
                if (manager.getBookIdForDownload(downloadId) != null) {
                    manager.removeDownload(null, downloadId)
                    // обновляю книги для синхронизации (статусы скачивания звука)
                    bm.syncManager.reEmitBookList()
                } else
                    bm.cancelDownload(downloadId)
            }
            // Reached on every completion path except the early return for an unknown book.
            cursor.close()
        } else if (action == android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED) {
            val downloadIds: LongArray? = intent.getLongArrayExtra(android.app.DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)
            if (downloadIds == null)
                return
            val bm = BookManager.getInstance(context)
            // Инициируем новый запрос
            val query = android.app.DownloadManager.Query()
            // The spread operator sends all clicked ids in one query, so the loop below may see
            // several rows.
            query.setFilterById(*downloadIds)
            // Отправляем запрос в DownloadManager
            dm.query(query).use { cursor ->
                while (cursor.moveToNext()) {
                    val columnIndexDescription: Int = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_DESCRIPTION)
                    val description = if (columnIndexDescription == -1) "" else cursor.getString(columnIndexDescription)
                    var downloadId = 0L
                    val columnIndexDownloadId = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID)
                    // Stays 0 when COLUMN_ID is missing, and 0 is then looked up like any other
                    // id.
                    if (columnIndexDownloadId != -1) downloadId = cursor.getInt(columnIndexDownloadId).toLong()
                    if (description.contains(downloadDescriptionString))
                    {
                        // Unknown downloads skip to the next row instead of ending the loop.
                        val bookId: String = bm.getBookIdByDownload(downloadId) ?: continue
                        var status = 0
                        val columnIndexStatus = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)
                        if (columnIndexStatus != -1) status = cursor.getInt(columnIndexStatus)
                        // Успешная загрузка отменяется только при статусе книги 512, неудачная - всегда
                        val shouldCancel = if (android.app.DownloadManager.STATUS_SUCCESSFUL == status)
                            bm.getBookStatus(bookId, false) == 512
                        else
                            android.app.DownloadManager.STATUS_FAILED == status
                        if (shouldCancel) {
                            bm.cancelDownload(downloadId)
                        }
                    }
                    else if (description.contains(downloadSoundDescriptionString))
                    {
                        val manager: SoundFilesManager = bm.soundDownloads
                        // The loop resumes with moveToNext from wherever the handler leaves the
                        // cursor.
                        manager.handleDownloadCursor(cursor)
                    }
                }
            }
        }
    }
}
