/*
 * Keeps the application context and the shared coroutine tools in a companion object, so any code
 * can reach them without holding a Context of its own.
 */
package ru.tortatec.ifranktalesoftheeurope.utils

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The application: keeps the app context and the coroutine scopes and dispatchers the app uses. */
class ContextSimplifierApp : Application(), Configuration.Provider {

    /** WorkManager starts on first use with this configuration (library manifests are not merged). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Set only here, so reading context before this runs throws
        // UninitializedPropertyAccessException; a ContentProvider's onCreate, for example, runs
        // earlier.
        context = applicationContext
    }

    companion object {
        @JvmStatic
        lateinit var context: Context
            private set

        /** Work that touches the UI or LiveData values: main thread. */
        @JvmStatic
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        /** Blocking network and file work. */
        @JvmStatic
        val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * The same dispatcher ioScope runs on, offered as a bare value.
         */
        @JvmStatic
        val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

        /** Results of network work are handed back here, on the main thread. */
        @JvmStatic
        val networkDispatcher: CoroutineDispatcher = Dispatchers.Main

        @JvmStatic
        val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    }
}
