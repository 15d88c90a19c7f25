/*
 * Resets the app's singletons between tests. The static field named instance of NavigationManager,
 * BookManager and UserSettings is cleared by reflection. BillingManager.instance is kept, but each
 * of its non-static fields takes the value from a newly built manager, so holders of the old
 * reference see the new state.
 */
package ru.tortatec.ifranktalesoftheeurope.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import app.navigation.NavigationManager;
import pritebex.UserSettings;
import ru.tortatec.ifranktalesoftheeurope.processing.BillingManager;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;

/** Tests: a new start of the app. Robolectric keeps statics across tests, so the singletons are built again. */
public final class AppRestart {
    private AppRestart() {
    }

    public static void restart() throws Exception {
        for (Class<?> type : new Class<?>[] {NavigationManager.class, BookManager.class, UserSettings.class}) {
            // getDeclaredField throws NoSuchFieldException for a class with no field named
            // instance, failing the restart.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // the shop's instance cannot be replaced: it takes the state of a newly built one
        BillingManager fresh = new BillingManager();
        for (Field field : BillingManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(BillingManager.instance, field.get(fresh));
        }
    }
}
