/*
 * Builds the book catalog from a JSON book list, publishes it to observers, and starts book and
 * soundtrack downloads through BookManager. loadBooksWithUpdatePolicy runs getBookList on the app
 * scope. getBookList fetches the server list unless the policy is LOCAL, reads the cached file or
 * else the bundled asset, picks one of the two by listVersion and policy, and parses it into a
 * BookCatalog. The download helpers resolve a URL on the IO scope, then hand it to BookManager on
 * the network dispatcher. The shared state is the LiveData holding the current catalog.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.book.Book
import app.book.BookCatalog2
import app.book.BookCatalog
import app.book.LanguageEntry
import app.io.BookUrlBuilder
import app.io.IoUtils
import app.io.LanguageFlags
import pritebex.UserSettings
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp
import java.util.Date
import java.util.Locale

class BookGetter(val bookManager: BookManager) {


    private val urlBuilder = BookUrlBuilder.ensureInstance()
    /**
     * Seeded with bookManager.catalog, so observers get the existing catalog before any load
     * finishes.
     */
    private val bookListData = MutableLiveData<BookCatalog>(bookManager.catalog)
    val bookListLiveData: LiveData<BookCatalog>
        get() = bookListData


    private val ioDispatcher = ContextSimplifierApp.ioDispatcher
    private val defaultDispatcher = ContextSimplifierApp.defaultDispatcher
    private val networkDispatcher = ContextSimplifierApp.networkDispatcher

    /**
     * Returns an empty catalog when no local list can be read, even if the server list is
     * available. Parsing errors are logged, not thrown.
     */
    private suspend fun getBookList(loadPolicy: LoadPolicy): BookCatalog {

        val resultCatalog = BookCatalog()

        val context = ContextSimplifierApp.context

        // obtaining Json (server and cached) and checking version, reading local data if necessary
        // network
        val onlineListJsonString: String? = if (loadPolicy != LoadPolicy.LOCAL) {
            withContext(ioDispatcher) {
                IoUtils.fetchText(urlBuilder.getBookListUrl())
            }
        } else null

        // parsing network JSON
        val onlineListJson: JSONObject? = onlineListJsonString?.let {
            withContext(defaultDispatcher) {
                try {
                    JSONObject(it)
                } catch (e: JSONException) {
                    Log.w("BookGetter: ", "Book list: JSON from server is malformed!")
                    null
                }
            }
        }

        val localListJsonString: String? = withContext(ioDispatcher) {
            IoUtils.readFileText("books-local.json", context) ?:
            IoUtils.readAssetText("books-initial.json", context)
        }

        // parse local JSON
        val localListJson: JSONObject? = localListJsonString?.let {
            withContext(defaultDispatcher) {
                try {
                    JSONObject(it)
                } catch (e: JSONException) {
                    Log.w("BookGetter: ", "Book list: local JSON data is malformed!")
                    null
                }
            }
        }

        if (localListJson == null) {
            // no local data available
            Log.e("BookGetter: ", "Book list: no local JSON data found!")
            return resultCatalog
        }

        // A missing or unparsable server list counts as version 0, so it can never win on version
        // alone.
        val onlineVersion = onlineListJson?.optInt("listVersion", 0) ?: 0
        val localVersion = localListJson.optInt("listVersion", 0)
        val lowercaseQuery = onlineListJson?.optString("lowercaseQuery", "") ?: ""
        // The server list is used only when it parsed and is newer, or when the policy is FORCED.
        // For example, online 5 and local 3 picks online; online 3 and local 3 under WEB keeps
        // local; FORCED picks online whenever it parsed.
        val useOnlineData = onlineListJson != null &&
                (onlineVersion > localVersion || loadPolicy == LoadPolicy.FORCED)

        val sourceJson = if (useOnlineData) onlineListJson else localListJson

        // parse books
        withContext(defaultDispatcher) {
            // Any JSONException, such as a missing required key, ends the whole loop. Books added
            // before it stay in the catalog, but the "_X" entry below is then not added.
            try {
                // must be JSONArray, throws if not
                val array = sourceJson!!.getJSONArray("books")
                // reading all book objects
                for (i in 0 until array.length()) {
                    // must be Object, throws if not
                    val bookJson = array.getJSONObject(i)

                    val bookStatus = bookJson.getInt("status")

                    // skip books with non-zero on 3rd and 4th bits
                    if ((bookStatus and 24) == 0) {

                        // book Id as Lowercase String
                        val bookId = bookJson.getString("bookId").lowercase(Locale.getDefault())

                        // book author
                        val bookAuthor = bookJson.getString("author")

                        // book title
                        val bookTitle = bookJson.getString("title")

                        val bookInfo = Book(bookId, bookAuthor, bookTitle)

                        bookInfo.flags=bookStatus

                        bookInfo.langFrom=bookJson.getString("langFrom")

                        bookInfo.langTo=bookJson.getString("langTo")

                        bookInfo.oldAppId=bookJson.getString("oldAppId")

                        bookInfo.versionDate=bookJson.getLong("version")

                        bookInfo.soundDuration=bookJson.getInt("totalSoundTime")

                        bookInfo.size=bookJson.getInt("downloadSize")

                        bookInfo.soundSize=bookJson.getInt("freeSoundtrackSize")

                        bookInfo.freeSoundtrackUrl=bookJson.getString("freeSoundtrackUrl")

                        // The download status comes from BookManager, not from the JSON.
                        bookInfo.status=bookManager.getBookStatus(bookInfo.id, false)

                        // add book
                        resultCatalog.books.add(bookInfo)
                        resultCatalog.booksById[bookInfo.id] = bookInfo


                        // add languages
                        val languages = bookInfo.langTo
                        if (languages != null) {
                            // langTo holds codes separated by whitespace, and only the first two
                            // characters of each are used as the key. So "enUS de" counts "en" and
                            // "de".
                            val langArray = languages.split("\\s+".toRegex()).toTypedArray()
                            for (lang in langArray) {
                                val langCode = lang.substring(0, 2)
                                // if we have no such language, add new entry to the map
                                val foundLang = resultCatalog.languages[langCode]
                                // The first book with a code creates the entry with priority 1.
                                // Each later book with that code increments it, so the priority is
                                // a book count.
                                if (foundLang != null)
                                    foundLang.incrementPriority()
                                else {
                                    val langNameId = LanguageFlags.languageNames[langCode]
                                    // Codes missing from LanguageFlags.languageNames get no entry
                                    // at all.
                                    if (langNameId != null) {
                                        val langName = context.getString(langNameId)
                                        resultCatalog.languages[langCode] = LanguageEntry(langCode, langName, 1)
                                    }

                                    // if no such lang code, do nothing
                                }
                            }
                        }
                    }
                }
                // adding unmapped entry to langmap
                run {
                    // "_X" is the catch-all entry. Its priority is the number of accepted books,
                    // and it falls back to R.string._X when the map has no name for it.
                    val langNameId = LanguageFlags.languageNames["_X"]

                    val langName = context.getString(langNameId ?: R.string._X)

                    resultCatalog.languages["_X"] =
                        LanguageEntry("_X", langName, resultCatalog.books.size)
                }
            } catch (e: JSONException) {
                Log.w("BookGetter: ", "Book list: books entry in JSON data is malformed!")
            }
        }

        // saving time of the last list update
        if (onlineVersion > 0) {
            UserSettings.getSettings().saveLastBookListUpdate(context,Date().time)
        }
        // caching books list string if necessary
        if (useOnlineData) {
            withContext(ioDispatcher) {
                IoUtils.writeTextFile("books-local.json", onlineListJsonString, context)
            }
        }

        // flag set by the downloaded list
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && lowercaseQuery == "use_define") {
            BillingManager.instance.setReady(true)
        }

        return resultCatalog
    }

    // posts to network, then starts the download with the resulting url
    fun getFreeBook(bookId: String,
                    premium: Boolean, replacement: Boolean) {

        var appHash: String? = if (replacement) BookCatalog2.PACKAGES_BY_ID[bookId] else BookCatalog2.packageForBook(bookId)
        if (replacement && (appHash == null || !BookCatalog2.isPackageInstalled(appHash))) return

        // string for param sending
        val stringSend = StringBuilder()

        if (replacement) {
            stringSend.append("{ \"appHash\" : \"").append(BookCatalog2.encryptPackageName(appHash!!))
        } else {
            stringSend.append("{ \"appHash\" : \"").append(BookCatalog2.signatureHash()).append("\",  \"packageName\" : \"").append(appHash)
        }
        stringSend.append("\" }")

        val fileUrl = urlBuilder.getFileUrl(bookId)
        ContextSimplifierApp.ioScope.launch {
            val result = IoUtils.postJson(fileUrl,stringSend.toString())

            // A response containing "report_hash" selects the request URL; any other response, or
            // none, selects the plain download URL. The raw response is passed on to startDownload
            // either way.
            val correctString = result != null && result.contains("report_hash")

            val finalDownloadUrl = if (correctString) urlBuilder.getRequestUrl(bookId) else urlBuilder.getDownloadUrl(bookId)

            withContext(networkDispatcher) {
                BookManager.getInstance(ContextSimplifierApp.context).startDownload(bookId, finalDownloadUrl, result, premium)
            }
        }
    }

    /**
     * The book's freeSoundtrackUrl points to text from which the real archive URL is extracted.
     * Nothing happens if that URL is absent, the fetch fails or no match is found.
     */
    fun getSoundUrl(bookId: String, autoStart: Boolean) {
        // нужно получить ссылку с сервера
        val bookManager =  BookManager.getInstance(ContextSimplifierApp.context)
        val book1 = bookManager.getBookInfo(bookId)
        if (book1.freeSoundtrackUrl == null) {
            return
        }

        ContextSimplifierApp.ioScope.launch {

            val fetchJsonString = IoUtils.fetchText(book1.freeSoundtrackUrl)
            if (fetchJsonString == null) {
                return@launch
            }

            // getting full sound URL
            val matchResult = "http://.*zip".toRegex().find(fetchJsonString)
            if (matchResult == null) {
                return@launch
            }
            // everything is OK here, getting sound
            val soundUrl = matchResult.value.replace("_a", "_a_32")

            withContext(networkDispatcher) {
                BookManager.getInstance(ContextSimplifierApp.context)
                    .getSoundDownloads().startDownload(bookId, soundUrl, autoStart)
            }
        }
    }

    fun loadBooksWithUpdatePolicy(policy: LoadPolicy) {
        ContextSimplifierApp.appScope.launch {
            val catalog = getBookList(policy)
            // An empty result, whether from missing local data or a parse failure, leaves the
            // current catalog in place instead of clearing it for observers.
            if (catalog.books.isNotEmpty()) {
                bookListData.value = catalog
            }
        }
    }

    // sets the current list again so that observers are notified; posted, since the download
    // FileObserver calls it from its own thread
    fun reEmitBookList() {
        val current = bookListData.value
        if (current != null) {
            bookListData.postValue(current)
        }
    }


    /**
     * Fire-and-forget: the server's response is ignored.
     */
    fun reportErrorToServer(url: String, query: String) {
        ContextSimplifierApp.ioScope.launch {
            IoUtils.postJson(url, query)
        }
    }

    /**
     * LOCAL reads only the cached or bundled list. WEB uses the server list only when its
     * listVersion is higher. FORCED uses the server list whenever it parses.
     */
    enum class LoadPolicy {
        LOCAL, WEB, FORCED
    }

    companion object {

    }
}
