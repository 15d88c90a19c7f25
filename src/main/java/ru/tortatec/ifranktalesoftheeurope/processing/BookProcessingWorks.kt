/*
 * Queues book deletion, book unpacking and sound unpacking as one-time WorkManager jobs, and runs
 * them on worker threads against the files that BookManager reports for each book id. The public
 * methods check the id, record it in an in-progress set where one applies, and enqueue a worker
 * with the id and the source URI as input data. Each worker reaches the shared singleton in the
 * companion object to clear that set, delete files and post notifications, then has BookManager
 * refresh and broadcast the book's status. Book unpacking stages the archive in a side directory
 * and swaps it in, while sound unpacking extracts straight into the book directory.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.io.IoUtils
import app.navigation.NavigationManager
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.HashSet
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.ui.activities.LibraryActivity
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp

class BookProcessingWorks {
    //това е само за чакащите обработка
    private val unpackingBooks: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Sound unpacks are tracked apart from book unpacks, so one id can be in both sets. Both sets
     * are synchronized because workers remove ids on WorkManager's background threads, while the
     * query methods may be called from any thread.
     */
    private val unpackingSounds: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Looks up the channel id first and creates the low-importance channel only when it is absent.
     * NotificationChannel exists only from API 26, so the caller below guards this call with a
     * version check.
     */
    fun createNotificationChannel() {
        val notificationManager = bookManager.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same id is used when building the notification. The two strings must match, or the
        // notification goes to a channel that was never created.
        val notificationSmallChannelId = "info.ifrank.android.ifrank.0_CHANNEL_ID"
        if (notificationManager.getNotificationChannel(notificationSmallChannelId) == null) {
            val name = bookManager.context.getString(R.string.notification_channel)
            val descriptionText = bookManager.context.getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(notificationSmallChannelId, name, importance).apply {
                description = descriptionText
            }

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns true from the moment unpackBook records the id until its worker finishes, whether or
     * not the unpack succeeded.
     */
    fun isUnpacking(bookId: String): Boolean {
        return unpackingBooks.contains(bookId)
    }

    fun isUnpackingSound(bookId: String): Boolean {
        return unpackingSounds.contains(bookId)
    }

    /**
     * Runs on the unpack worker's thread once the new book is in place and marked processed. The
     * notification id is fixed, so a later ready book replaces the earlier notification instead of
     * adding a second one.
     */
    private fun showBookReadyNotification(bookId: String) {
        val notificationId = 279
        val bookTitle = BookManager.getInstance(bookManager.context).getBookTitle(bookId)
        // The book id goes out under two extra keys, together with the books menu item id and a
        // custom action, all read by LibraryActivity.
        val intent = Intent(bookManager.context.applicationContext, LibraryActivity::class.java).apply {
            putExtra(
                "EXTRA_STARTED_BY_MENU_ITEM",
                R.id.books
            )
            action = "info.ifrank.ifrankapp.intent.VIEWBOOK"
            putExtra("ARG_BOOK_ID", bookId)
            putExtra("intent_extra_data_key", bookId)
        }
        // TaskStackBuilder gives the activity a back stack when it is opened from the
        // notification. FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 98,
        // so the extras always carry the latest book id. FLAG_IMMUTABLE is added only from API 23,
        // where it exists.
        val pendingIntent: PendingIntent? = TaskStackBuilder.create(bookManager.context.applicationContext).run {
            addNextIntent(intent)
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_CANCEL_CURRENT
            getPendingIntent(98, flags)
        }
        val notificationSmallChannelId = "info.ifrank.android.ifrank.0_CHANNEL_ID"
        // Build the notification
        val builder = NotificationCompat.Builder(bookManager.context.applicationContext, notificationSmallChannelId)
            .setSmallIcon(R.drawable.icon_notification_ifrank)
            .setContentTitle(bookTitle)
            .setContentText(bookManager.context.getText(R.string.finished_download))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        // Issue the notification
        val notificationManager = bookManager.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * An empty id stops here. An id missing from the library only logs a warning, and the deletion
     * is still enqueued for whatever path getBookFile returns.
     */
    fun deleteBook(bookId: String) {
        if (bookId == "") {
            Log.w("BookProcessingWorks: ", "Empty bookId given!")
            return
        }
        val bookInfo = bookManager.getBookInfo(bookId)
        if (bookInfo.title == "") {
            Log.w("BookProcessingWorks: ", "Book id $bookId is not found in the library!")
        }

        //add Worker to the queue...
        val data: Data = workDataOf("bookId" to bookId)
        val deleteWorkRequest = OneTimeWorkRequestBuilder<DeleteWorker>().setInputData(data).build()
        workManager.enqueue(deleteWorkRequest)
    }

    fun unpackBook(bookId: String, sourceUri: String) {
        if (bookId == "") {
            Log.w("BookProcessingWorks: ", "Empty bookId given!")
            return
        }
        val bookInfo = bookManager.getBookInfo(bookId)
        if (bookInfo.title == "") {
            Log.w("BookProcessingWorks: ", "Book id $bookId is not found in the library!")
        }
        // The id is recorded and status bit 12 (value 4096) is set before the worker is enqueued,
        // so callers see the book as busy at once. UnpackBookWorker removes the id and recomputes
        // the status when it ends.
        unpackingBooks.add(bookId)
        bookManager.setStatusByIdNotify(bookId, 1.shl(12), true)

        //add Worker to the queue...
        val data: Data = workDataOf("bookId" to bookId, "uri" to sourceUri)
        val unpackBookRequest = OneTimeWorkRequestBuilder<UnpackBookWorker>().setInputData(data).build()
        workManager.enqueue(unpackBookRequest)
    }

    fun unpackSound(bookId: String, sourceUri: String) {
        if (bookId == "") {
            Log.w("BookProcessingWorks: ", "Empty bookId given!")
            return
        }
        val bookInfo = bookManager.getBookInfo(bookId)
        if (bookInfo.title == "") {
            Log.w("BookProcessingWorks: ", "Book id $bookId is not found in the library!")
        }
        // Unlike unpackBook, this changes no status bit; only the sound set records the pending
        // job.
        unpackingSounds.add(bookId)

        //add Worker to the queue...
        val data: Data = workDataOf("bookId" to bookId, "uri" to sourceUri)
        val unpackSoundRequest = OneTimeWorkRequestBuilder<UnpackSoundWorker>().setInputData(data).build()
        workManager.enqueue(unpackSoundRequest)
    }

    // deletes a file, or a directory together with everything in it
    private fun deleteRecursively(fileOrDirectory: File) {
        // Children are removed first because File.delete fails on a non-empty directory. A null
        // listing skips the children; the final delete then fails and is only logged, so callers
        // check exists() afterwards.
        if (fileOrDirectory.isDirectory) {
            val list = fileOrDirectory.list()
            if (list != null)
                for (child in list) {
                    deleteRecursively(File(fileOrDirectory, child))
                }
        }

        if (!fileOrDirectory.delete()) Log.d("BookProcessingWorks: ", "unable to delete " + fileOrDirectory.absolutePath)
    }

    class DeleteWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
        override fun doWork(): Result {
            // The !! throws if the input data lacks the id, which ends the work as failed.
            val bookId = inputData.getString("bookId")!!
            val bookFile = bookManager.getBookFile(bookId)
            if (bookFile.exists()) instance.deleteRecursively(bookFile)
            // Success means the path is gone, so a book that never existed on disk also counts as
            // deleted.
            val result = !bookFile.exists()
            if (!result) Log.d("BookProcessingWorks: ", "UNABLE TO DELETE BOOK AT " + bookFile.absolutePath)
            // The status is recomputed and broadcast even when deletion failed.
            bookManager.setStatusByIdNotify(bookId, bookManager.getBookStatus(bookId, false), true)
            return if (result) Result.success() else Result.failure()
        }
    }

    class UnpackBookWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
        override fun doWork(): Result {
            val bookId = inputData.getString("bookId")!!
            val sourceUri = inputData.getString("uri")!!
            // Stays 0 unless extraction, the swap and the OK marker all succeed. Every other path
            // returns failure, which WorkManager does not retry.
            var status = 0
            val uri = Uri.parse(sourceUri)
            val bookFile = bookManager.getBookFile(bookId)
            var preparedFile = File(bookFile.parent, bookId + "__prepare")
            if (preparedFile.exists()) {
                instance.deleteRecursively(preparedFile)
            }
            // If a leftover staging directory could not be removed, a random suffix gives a fresh
            // name, for example "42__prepare__0.73…", so old content is not mixed into the new
            // extraction.
            if (preparedFile.exists()) preparedFile = File(bookFile.parent, bookId + "__prepare__" + Math.random())
            if (!preparedFile.mkdirs()) Log.d("BookProcessingWorks: ", "unable to create preparation directory " + preparedFile.absolutePath)
            var stream: InputStream? = null
            try {
                stream = bookManager.context.contentResolver.openInputStream(uri)
                if (stream != null) {
                    if (IoUtils.extractZip(stream, preparedFile)) {
                        // The old book is moved aside only after extraction succeeds, and removed
                        // only once the new one is in place. A failed unzip or rename leaves the
                        // previous copy in place.
                        val oldFile = File(bookFile.parent, bookId + "__old")
                        if (bookFile.exists()) {
                            if (oldFile.exists()) instance.deleteRecursively(oldFile)
                            bookFile.renameTo(oldFile)
                        }
                        if (preparedFile.renameTo(bookFile)) {
                            if (oldFile.exists()) instance.deleteRecursively(oldFile)
                            // The marker is an empty directory whose presence records a finished
                            // unpack. The notification is posted only after the marker is created.
                            val okMark = File(bookFile, "ifrank_book_processed_ok")
                            if (okMark.mkdir()) {
                                status = 1
                                instance.showBookReadyNotification(bookId)
                            } else Log.d("BookProcessingWorks: ", "UNABLE TO set OK mark " + okMark.absolutePath)
                        } else oldFile.renameTo(bookFile)
                    }
                    // A failed close is ignored; the outcome is already decided by then.
                    try {
                        stream.close()
                    } catch (e: IOException) {
                        //нищо
                    }
                }
            } catch (e: IOException) {
                //io, нищо не правим тук
            }
            // The URI path is treated as a local file, and the source archive is deleted whatever
            // the outcome. The id leaves the in-progress set before the status refresh, so
            // listeners that query isUnpacking during the refresh already see false.
            val sourceFilePath = uri.path
            if (sourceFilePath != null) instance.deleteRecursively(File(sourceFilePath))
            instance.unpackingBooks.remove(bookId)
            bookManager.setStatusByIdNotify(bookId, bookManager.getBookStatus(bookId, false), true)
            return if (status != 0) Result.success() else Result.failure()
        }
    }

    class UnpackSoundWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
        override fun doWork(): Result {
            val bookId = inputData.getString("bookId")!!
            val sourceUri = inputData.getString("uri")!!
            // Set to 1 once extraction succeeds, even if the marker directory cannot be created.
            var status = 0
            val uri = Uri.parse(sourceUri)
            val bookFile = bookManager.getBookFile(bookId)
            try {
                val stream = bookManager.context.contentResolver.openInputStream(uri)
                if (stream != null) {
                    // Files are extracted directly into the book directory, with no staging copy
                    // or swap.
                    if (IoUtils.extractZip(stream, bookFile)) {
                        val soundMark = File(bookFile, "ifrank_sound_in_place")
                        if (!soundMark.mkdir()) Log.d("BookProcessingWorks: ", "UNABLE TO set OK mark " + soundMark.absolutePath)
                        status = 1
                    } else {
                        Log.d("BookProcessingWorks: ", "UNABLE TO UNZIP downloaded file to " + bookFile.absolutePath)
                    }
                    stream.close()
                } else Log.d("BookProcessingWorks: ", "Couldn't get stream for  $sourceUri")
            } catch (e: IOException) {
                //нищо
            }
            val sourceFilePath = uri.path
            if (sourceFilePath != null) instance.deleteRecursively(File(sourceFilePath))
            instance.unpackingSounds.remove(bookId)
            // On every outcome the download entry is cleared, the open book is refreshed if it is
            // this one, and the book list is re-emitted.
            bookManager.getSoundDownloads().removeDownload(bookId, null)
            val navigator: NavigationManager = NavigationManager.getInstance(bookManager.context)
            // TextUtils.equals also accepts a null current book id, which simply does not match.
            if (TextUtils.equals(navigator.bookId, bookId)) {
                // the open book rebuilds its playlist so that it finds the new sound files
                if (navigator.delegate.isLoaded) {
                    navigator.delegate.rebuildPlaylist()
                }
            }
            bookManager.syncManager.reEmitBookList()
            return if (status != 0) Result.success() else Result.failure()
        }
    }

    companion object {
        /**
         * Both managers are created on first access to the companion, from
         * ContextSimplifierApp.context, and are shared by the instance and all workers.
         */
        private val workManager = WorkManager.getInstance(ContextSimplifierApp.context)
        val bookManager: BookManager = BookManager.getInstance(ContextSimplifierApp.context)
        /**
         * WorkManager creates the workers, not this class, so they reach the in-progress sets and
         * private helpers through this single instance. Any other instance would hold its own
         * sets, which the workers would never clear.
         */
        val instance = BookProcessingWorks()
    }
}
