package ru.tortatec.ifranktalesoftheeurope.utils;

import java.lang.reflect.Field;

import app.navigation.NavigationManager;
import pritebex.UserSettings;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;

/** Tests: a new start of the app. Robolectric keeps statics across tests, so the singletons are built again. */
public final class AppRestart {
    private AppRestart() {
    }

    public static void restart() throws Exception {
        for (Class<?> type : new Class<?>[] {NavigationManager.class, BookManager.class, UserSettings.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
