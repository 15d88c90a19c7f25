/*
 * Part of the device stand-in: plays Android's search manager, whose Robolectric shadow answers no
 * searchable for any activity. Here an activity's searchable is read from its manifest meta-data
 * (android.app.searchable), as the system's search service reads it, so that a SearchView gets its
 * hint, suggestion authority and suggestion intent action.
 */
package device;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

@Implements(SearchManager.class)
public class SearchManagerShadow {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
        XmlPullParser xml = info.loadXmlMetaData(pm, "android.app.searchable");
        // Only the activity's own searchable is read. Android's search service would next follow
        // android.app.default_searchable on the activity or its application.
        if (xml == null) return null;
        // the framework's own reader of a searchable's XML, as the search service calls it
        Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
        read.setAccessible(true);
        return (SearchableInfo) read.invoke(null, context, xml, name);
    }
}
