/*
 * Provides the common shell for the app's screens: a toolbar, a navigation drawer and a content
 * frame into which each subclass's layout is inflated. onCreate builds this structure, starts
 * billing and installs the HTTP cache. While started, the activity is the navigation listener, and
 * on resume it may refresh purchases and records itself as the current activity. Drawer item
 * clicks and the settings action open screens through AppHelper with a slide animation. The static
 * helpers hide the keyboard and return the last resumed activity.
 */
package ru.tortatec.ifranktalesoftheeurope.ui.activities

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import app.book.BookDescriptionProvider
import com.google.android.material.navigation.NavigationView
import app.io.IoUtils
import java.lang.ref.WeakReference
import app.navigation.AppHelper
import app.navigation.NavigationListener
import app.navigation.NavigationManager
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.processing.BillingManager
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager

/**
 * Base Activity class which controls basic app structure (navigation drawer in particular).
 * This activity has to be initialized with inflating view created based on Activity's need to act.
 * Important: contentview will be loaded into FrameLayout allowing 'drawerLayout' root element
 */
abstract class BaseActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, NavigationListener
{
    private lateinit var contentFrame: FrameLayout
    private lateinit var drawerLayout: DrawerLayout
    // A subclass must assign a layout resource here before super.onCreate runs, because onCreate
    // inflates it into content_frame.
    @JvmField
    protected var contentLayoutId: Int = -1
    // Created in onCreate, and used later for configuration changes and for removing the drawer
    // listener.
    lateinit var drawerToggle: ActionBarDrawerToggle

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        AppHelper.getInstance().loadFonts(this)

        // Установить нашу toolbar в качестве toolbar действия
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        drawerLayout = findViewById(R.id.drawer_layout)
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)

        // The toggle is added as a drawer listener so its indicator follows the drawer's opening
        // and closing.
        drawerLayout.addDrawerListener(drawerToggle)

        drawerToggle.syncState()

        /** set navigation listener **/
        val navView: NavigationView = findViewById(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)

        /** Initialize content view into FrameLayout **/
        contentFrame = findViewById(R.id.content_frame)
        // Passing content_frame as the root attaches the subclass layout inside the drawer layout.
        layoutInflater.inflate(contentLayoutId, contentFrame)

        IoUtils.installHttpCache(this)

        val bmgr = BillingManager.getInstance()

        // Billing is started each time any subclass is created.
        bmgr.initBilling()
    }

    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)

        // The toggle is told about configuration changes so its state stays in step with the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == R.id.action_settings)
        {
            startActivity(AppHelper.getInstance().createMenuIntent(this, R.id.prefs))
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy()
    {
        super.onDestroy()

        // The toggle added in onCreate is removed here, so the drawer no longer calls it after
        // destruction.
        drawerLayout.removeDrawerListener(drawerToggle)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean
    {
        val id = item.itemId

        // AppHelper builds the intent from the selected menu ID.
        val intent = AppHelper.getInstance().createMenuIntent(this, id)

        startActivity(intent)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        var drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        // The drawer is closed after the new screen starts, and returning true marks the item as
        // handled.
        drawer.closeDrawer(Gravity.START)
        return true
    }

    override fun onBackPressed()
    {
        val mDrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
        {
            mDrawerLayout.closeDrawer(Gravity.START)
        }
        else
        {
            super.onBackPressed()
        }
    }

    // This does nothing here, and subclasses may override it because override members stay open.
    override fun onPathChanged(oldPath: String, newPath: String)
    {
    }

    override fun onRefresh()
    {
    }

    override fun onStart()
    {
        super.onStart()
        NavigationManager.getInstance(this).setListener(this)
    }

    override fun onStop()
    {
        super.onStop()
        val mgr = NavigationManager.getInstance(this)
        // The listener is cleared only if it is still this activity. A newer activity that
        // registered in its own onStart before this onStop keeps its registration.
        if (mgr.getListener() === this)
        {
            mgr.setListener(null)
        }
    }

    override fun onResume()
    {
        super.onResume()

        val bm = BillingManager.getInstance()

        val sh = BookManager.getInstance(this).getOwnedBookIds()

        // Purchase data is refreshed only when BookManager reports owned books.
        if (sh.isNotEmpty())
        {
            bm.updatePurchaseData(false)
        }

        // A weak reference records the last resumed activity without keeping a finished one in
        // memory.
        currentInstance = WeakReference(this)
    }

    public override fun onTrimMemory(level: Int)
    {
        super.onTrimMemory(level)
        // Description caches are cleared for every trim level.
        BookDescriptionProvider.getInstance().clearCaches()
    }

    companion object
    {
        /**
         * хранит ссылку на последнюю возобновлённую активити
         */
        private var currentInstance: WeakReference<BaseActivity>? = null

        /**
         * Hide keyboard
         * @param context Activity for looking up InputMethodManager
         * @param view View whose window is used when nothing in the activity has focus
         * @param focus View whose window token is used if the first one has none
         */
        @JvmStatic
        fun hideKeyboard(context: Activity?, view: View?, focus: View?)
        {
            // The current focus is preferred over the given view. If the chosen view has no window
            // token, the token of focus is used, and with no token at all nothing is hidden.
            if (context != null)
            {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                var target = view

                val currentFocus = context.currentFocus
                if (currentFocus != null)
                {
                    target = currentFocus
                }

                if (target != null)
                {
                    var windowtoken: IBinder? = target.windowToken

                    if (windowtoken == null && focus != null)
                    {
                        windowtoken = focus.windowToken
                    }

                    if (windowtoken != null)
                    {
                        imm.hideSoftInputFromWindow(windowtoken, 0)
                    }
                }
            }
        }

        protected fun getCurrentInstanceRef(): WeakReference<BaseActivity>?
        {
            return currentInstance
        }

        // Expects some activity to have been resumed already, because the stored reference is
        // dereferenced with !!. It returns null once that activity has been collected.
        @JvmStatic
        fun getCurrentActivity(): BaseActivity?
        {
            return getCurrentInstanceRef()!!.get()
        }

        private var TAG = "iFrank: BaseActivity: "
    }
}
