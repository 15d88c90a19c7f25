/*
 * Builds request URLs for a book server by appending fixed PHP endpoint paths and query strings to
 * a base address taken from the ifrank.server system property, with a built-in default. The base
 * is looked up on every call, so changing the property at runtime affects every URL built
 * afterwards. Callers get the one shared builder through ensureInstance.
 */
package app.io

class BookUrlBuilder private constructor() {
    /**
     * A custom getter, so the property is read on each access rather than once at construction.
     */
    private val baseUrl: String get() = System.getProperty("ifrank.server", "https://bookstore.example/")

    fun getAboutUrl(bookId: String): String {
        return baseUrl + "book_app_data/get_book_meta_data_a.php?prop_name=about&meta_name=aboutBook.html&book_id=" + bookId
    }

    fun getAboutImageUrl(
        bookId: String,
        retina: Boolean,
    ): String {
        return baseUrl +
            (
                if (retina) {
                    "book_app_data/get_book_meta_data_a.php?prop_name=aboutImage&meta_name=about@2x.png&book_id="
                } else {
                    "book_app_data/get_book_meta_data_a.php?prop_name=aboutImage&meta_name=about.png&book_id="
                }
            ) + bookId
    }

    /**
     * Written apart from baseUrl; it follows the same ifrank.server setting.
     */
    fun getBookListUrl(): String = System.getProperty("ifrank.server", "https://bookstore.example/") + "book_app_data/get_book_list_json.php"

    fun getCoverImageUrl(
        bookId: String,
        retina: Boolean,
    ): String {
        return baseUrl +
            (
                if (retina) {
                    "book_app_data/get_book_meta_data_a.php?prop_name=coverImage&meta_name=cover@2x.png&book_id="
                } else {
                    "book_app_data/get_book_meta_data_a.php?prop_name=coverImage&meta_name=cover.png&book_id="
                }
            ) + bookId
    }

    fun getDownloadUrl(bookId: String): String = baseUrl + "book_app_data/d.php?book_id=" + bookId

    fun getFileUrl(bookId: String): String = baseUrl + "book_app_data/f.php?book_id=" + bookId

    fun getVoteUrl(bookId: String): String = baseUrl + "book_app_data/v.php?book_id=" + bookId

    /**
     * The data value goes straight after "data=", exactly as the caller passes it.
     */
    fun getRequestUrl(data: String): String = baseUrl + "book_app_data/r.php?data=" + data

    fun getTocUrl(bookId: String): String =
        baseUrl +
            "book_app_data/get_book_meta_data_a.php?prop_name=tocList&meta_name=chapterDetails.plist&book_id=" +
            bookId

    companion object {
        private var instance: BookUrlBuilder? = null

        /**
         * Creates the builder on the first call and returns that same object on later calls, with
         * no locking.
         */
        fun ensureInstance(): BookUrlBuilder {
            if (instance == null) {
                instance = BookUrlBuilder()
            }
            return instance as BookUrlBuilder
        }
    }
}
