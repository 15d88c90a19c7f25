/*
 * Adds a suppressed exception to a Throwable by calling Throwable.addSuppressed through reflection
 * rather than directly. The method is looked up once, in a nested holder class, and reused on
 * every call. Anything thrown during the call is rethrown unchanged through sneakyThrow.
 * createCore hands out a new RandomSource typed as the Kotlin platform random base class.
 */
package app.errors;

import app.random.RandomSource;

import kotlin.collections.ArraysKt;
import kotlin.random.AbstractPlatformRandom;

import java.lang.reflect.Method;

public class SuppressHelper {
    /**
     * The holder's static fields are set when the class is first touched, which is the first
     * addSuppressed call. Either Method stays null if Throwable exposes no matching public method.
     */
    private static final class SuppressedMethods {
        public static final SuppressedMethods instance = new SuppressedMethods();
        public static final Method addSuppressedMethod = instance.getAddSuppressedMethod();
        public static final Method getSuppressedMethod = instance.getGetSuppressedMethod();

        private final Method getAddSuppressedMethod() {
            Method thisMethod = null;
            for (Method it: Throwable.class.getMethods()) {
                if ("addSuppressed".equals(it.getName())) {
                    // singleOrNull gives null unless exactly one parameter type exists, so only a
                    // one-argument overload taking Throwable is picked.
                    Class<?> type = ArraysKt.singleOrNull(it.getParameterTypes());
                    boolean matches = true;
                    if (!Throwable.class.equals(type)) {
                        matches = false;
                    }
                    if (matches) {
                        thisMethod = it;
                        break;
                    }
                }
            }
            return thisMethod;
        }

        private final Method getGetSuppressedMethod() {
            Method thisMethod = null;
            for (Method it: Throwable.class.getMethods()) {
                if ("getSuppressed".equals(it.getName())) {
                    thisMethod = it;
                    break;
                }
            }
            return thisMethod;
        }
    }

    public void addSuppressed(Throwable throwable, Throwable exception) {
        try {
            Method method = SuppressedMethods.addSuppressedMethod;
            // If the lookup found nothing, the call does nothing and the exception is not
            // recorded.
            if (method != null) {
                method.invoke(throwable, exception);
            }
        } catch (Throwable thrown) {
            // Method.invoke wraps an exception thrown by addSuppressed in
            // InvocationTargetException, and that wrapper is what gets rethrown, undeclared.
            throw sneakyThrow(thrown);
        }
    }

    public AbstractPlatformRandom createCore() {
        return new RandomSource();
    }

    // Rethrows any throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write "throw sneakyThrow(x)"; the method never returns
        // normally.
        throw (T) thrown;
    }
}
