/*
 * Part of the device stand-in: plays Android's media session service, which Robolectric leaves out
 * (its session manager answers every call with a default). A transport call x(package, ...) that a
 * MediaController makes on a session, such as play, pause, seekTo or prepareFromMediaId, reaches
 * that session's callback as onX(package, pid, uid, ...), as the system's service hands it on.
 */
package device;

import android.content.Context;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Process;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

public final class MediaSessionService {
    private MediaSessionService() {
    }

    /** For the sessions created from now on in this context. */
    public static void install(Context context) {
        // Only createSession and getController are answered. Other calls, such as a session's
        // setPlaybackState or its controller's getPlaybackState, get Robolectric's default answer,
        // so a controller does not see the state its session set. In Android, the controller does
        // see it.
        ISessionManager manager = proxy(ISessionManager.class, (call, args) -> !call.getName().equals("createSession") ? null
            : proxy(ISession.class, (c, a) -> !c.getName().equals("getController") ? null
                : proxy(ISessionController.class, (t, ta) -> toCallback((ISessionCallback) args[1], t, ta))));
        ReflectionHelpers.setField(context.getSystemService(MediaSessionManager.class), "mService", manager);
    }

    private static Object toCallback(ISessionCallback callback, Method call, Object[] args) throws Exception {
        String name = "on" + Character.toUpperCase(call.getName().charAt(0)) + call.getName().substring(1);
        for (Method on : ISessionCallback.class.getMethods()) {
            if (on.getName().equals(name) && on.getParameterCount() == args.length + 2) {
                Object[] all = new Object[args.length + 2];
                all[0] = args[0];
                all[1] = Process.myPid();
                all[2] = Process.myUid();
                System.arraycopy(args, 1, all, 3, args.length - 1);
                return on.invoke(callback, all);
            }
        }
        return null;
    }

    private interface Call {
        Object answer(Method method, Object[] args) throws Exception;
    }

    /** The interface answered by the call, or by Robolectric's default answer where the call gives null. */
    private static <T> T proxy(Class<T> type, Call call) {
        T fallback = ReflectionHelpers.createDeepProxy(type);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object answer = call.answer(m, a == null ? new Object[0] : a);
            return answer != null ? answer : m.invoke(fallback, a);
        }));
    }
}
