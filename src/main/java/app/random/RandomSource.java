/*
 * Backs a Kotlin Random with java.util.Random: each thread gets its own instance, made on that
 * thread's first draw, so threads never share one.
 */
package app.random;

import java.util.Random;

import kotlin.random.AbstractPlatformRandom;

public final class RandomSource extends AbstractPlatformRandom {
    private final ThreadLocal<Random> implStorage = new ThreadLocal<Random>() {
        @Override
        protected Random initialValue() {
            return new Random();
        }
    };

    @Override
    public Random getImpl() {
        return implStorage.get();
    }
}
