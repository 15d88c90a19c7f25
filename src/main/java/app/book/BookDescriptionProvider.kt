package app.book

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.io.BookUrlBuilder
import app.io.IoUtils.downloadBytesFromUrl
import app.io.IoUtils.fetchText
import app.io.IoUtils.readFileText
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp

/**
 * Single shared instance. Its caches are keyed by bookId and live until clearCaches().
 */
class BookDescriptionProvider {

    /**
     * This runs when the companion's instance is created, so the app context must be available
     * before the first getInstance().
     */
    private val bookManager = BookManager.getInstance(ContextSimplifierApp.context)

    // Сообщение, которое мы отправляем, когда не можем проверить информацию о книге
    private val loadingText = bookManager.context.getString(R.string.loading_text)
    // html-код сообщения, которое мы отправляем, когда не можем проверить информацию о книге
    private val aboutHtml = ("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/>"+
        "<link href='about_android_fix.css' rel='stylesheet'></head><body><p>%s</p></body></html>").format(loadingText)

    // Содержание по-умолчанию - "<bookManager.context.getString(R.string.loading_text)> "
    private val defaultToc: List<TocEntry> = listOf(TocEntry("", loadingText, " ", " "))
    // Задание загрузки содержания
    private var tocJob: Job? = null
    // Наша область корутин
    private val scope = CoroutineScope(
        SupervisorJob() + ContextSimplifierApp.defaultDispatcher
    )

    // Построитель ссылок на данные книг
    private val bookStore = BookUrlBuilder.ensureInstance()

    // Кэши для разных типов данных
    private val descriptionCache = ConcurrentHashMap<String, String>()
    /**
     * Bitmaps stay referenced here until clearCaches() is called.
     */
    private val aboutImageCache = ConcurrentHashMap<String, Bitmap>()
    private val coverCache = ConcurrentHashMap<String, Bitmap>()
    private val tocCache = ConcurrentHashMap<String, List<TocEntry>>()

    // Перечисление типов изображений, которые мы можем скачать
    enum class ImageKind {
        ABOUT,
        COVER
    }

    companion object {

        // Единственный экземпляр, к которому мы можем получить доступ
        private val instance = BookDescriptionProvider()

        // Получить единственный экземпляр
        fun getInstance () = instance

        // Проанализировать json, содержащий TOC. При ошибке анализа
        // возвращается null и распечатывается трассировка стека
        // Если задание отменено, job.ensureActive() вызывает исключение
        fun parseToc(jsonData: String, job: Job?): List<TocEntry>? {
            var toc: MutableList<TocEntry>? = null
            try {
                val json = JSONArray(jsonData)
                toc = ArrayList()
                val items = json.length()
                for (i in 0 until items) {

                    // Stops parsing a cancelled job. The CancellationException is not a
                    // JSONException, so it escapes this method.
                    job?.ensureActive()

                    val tocObj = json.getJSONObject(i)
                    val parId = tocObj.optString("parId", "")
                    // Title is required. A missing title throws JSONException and discards the
                    // whole TOC, while the other fields default to "".
                    val title = tocObj.getString("title")
                    val author = tocObj.optString("author", "")
                    val adaptedBy = tocObj.optString("adapted_by", "")
                    toc.add(TocEntry(parId, title, author, adaptedBy))
                }
                // An empty array counts as failure, so callers fall back to the default TOC.
                if (toc.isEmpty()) toc = null
            } catch (je: JSONException) {
                je.printStackTrace()
                toc = null
            }
            return toc
        }
    }

    fun cancel() {
        // Cancels the pending loads; the scope stays usable for the next ones.
        scope.coroutineContext.cancelChildren()
    }

    fun getLoadingText() = loadingText

    fun getDefaultToc() = defaultToc

    fun clearCaches() {
        // LiveData objects already handed out keep their values.
        descriptionCache.clear()
        aboutImageCache.clear()
        coverCache.clear()
        tocCache.clear()
    }

    fun bookDescriptionLiveDataForBookId(bookId: String): LiveData<String> {
        // Проверить кэш
        val cachedDesc = descriptionCache[bookId]
        if (cachedDesc != null)
            // Each call returns a new LiveData already holding the cached value.
            return MutableLiveData(cachedDesc)

        // Observers see the placeholder HTML until loading finishes.
        val desc = MutableLiveData(aboutHtml)

        // Если идентификатор книги пустой, то выходим
        if (bookId == "") return desc

        scope.launch {
            var descStr: String? = null
            if (!bookManager.isBookProcessed(bookId)) {
                // Книга не установлена => читаем данные из интернета
                bookStore.getAboutUrl(bookId).let {
                    descStr = fetchText(it, 1)
                }
            } else {
                // Книга установлена => читаем данные из файла
                descStr = readFileText(File(bookManager.getBookFile(bookId), "aboutBook.html").absolutePath, bookManager.context)
            }

            // Обрабатываем результат
            if (descStr != null) {
                // есть данные => записываем их в кэш и в LiveData-объект
                descriptionCache[bookId] = descStr!!
                // Only non-null results are cached, so a failed load is retried on the next call.
                desc.postValue(descStr)
            } else{
                // нет данных => выкидываем текст-заглушку
                desc.postValue(aboutHtml)
            }
        }

        return desc
    }

    fun imageLiveDataForBookId(bookId: String, highDpi: Boolean, imageKind: ImageKind): LiveData<Bitmap> {

        // Проверить кэш
        if (imageKind == ImageKind.ABOUT) {
            val cachedImage = aboutImageCache[bookId]
            if (cachedImage != null)
                return MutableLiveData(cachedImage)
        } else if (imageKind == ImageKind.COVER) {
            val cachedImage = coverCache[bookId]
            if (cachedImage != null)
                return MutableLiveData(cachedImage)
        }

        // Unlike the text loaders, this starts with no value.
        val img = MutableLiveData<Bitmap>()

        // Если запрос пустой то выходим
        if (bookId == "") {
            return img
        }

        scope.launch {
            var bmp: Bitmap? = null
            if (!bookManager.isBookProcessed(bookId)) {
                // Книга не установлена => читаем данные из интернета
                val url = when (imageKind) {
                    ImageKind.ABOUT -> bookStore.getAboutImageUrl(bookId, highDpi)
                    ImageKind.COVER -> bookStore.getCoverImageUrl(bookId, highDpi)
                }
                downloadBytesFromUrl(url, 1).let {
                    // decodeByteArray returns null for bytes it cannot decode, and that result is
                    // not cached.
                    bmp = if (it != null) BitmapFactory.decodeByteArray(it, 0, it.size) else null
                }
            } else {
                // Книга установлена => читаем данные из файла
                val fileName = if (highDpi) {
                    when (imageKind) {
                        ImageKind.ABOUT -> "about@2x.png"
                        ImageKind.COVER -> "cover@2x.png"
                    }
                } else {
                    when (imageKind) {
                        ImageKind.ABOUT -> "about.png"
                        ImageKind.COVER -> "cover.png"
                    }
                }
                bmp = BitmapFactory.decodeFile(File(bookManager.getBookFile(bookId), fileName).absolutePath)
            }

            // Обрабатываем результат
            if (bmp != null) {

                // есть данные => записываем их в кэш и в LiveData-объект
                when (imageKind) {
                    ImageKind.ABOUT -> aboutImageCache[bookId] = bmp!!
                    ImageKind.COVER -> coverCache[bookId] = bmp!!
                }
            }
            // Posts null on failure, so observers must accept a null bitmap.
            img.postValue(bmp)

        }

        return img
    }

    /**
     * Функция для получения Table of content из ссылки или из файла
     */
    fun tocLiveDataForBookId(bookId: String): LiveData<List<TocEntry>> {

        // Проверить кэш
        val cachedToc = tocCache[bookId]
        if (cachedToc != null)
            return MutableLiveData(cachedToc)

        // live-дата для возвращения результата
        val toc = MutableLiveData(defaultToc)

        // Если идентификатор книги пустое то выходим
        if (bookId == "") return toc

        tocJob = scope.launch {

            var tocJson: String? = null

            if (!bookManager.isBookProcessed(bookId)){
                // Книга не установлена => читаем данные из интернета
                bookStore.getTocUrl(bookId).let {
                    tocJson = fetchText(it, 1)
                }
            } else {
                // Книга установлена => читаем данные из файла
                tocJson = readFileText(File(bookManager.getBookFile(bookId), "chapterDetails.json").absolutePath,bookManager.context)
            }

            // Обрабатываем результат
            tocJson?.let {
                // есть данные => парсим и записываем их в кэш, или отправляем в live-дата стандартное значение
                val tocList = parseToc(it, coroutineContext[Job])
                // A failed parse posts the default TOC. A null tocJson posts nothing, which leaves
                // the initial default in place.
                if (tocList != null) {
                    tocCache[bookId] = tocList
                    toc.postValue(tocList)
                } else
                    toc.postValue(getDefaultToc())
            }


        }

        return toc
    }
}
