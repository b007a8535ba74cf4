/*
 * Supplies the calling thread's ThreadLocalRandom as the RandomSource, so each thread draws from
 * its own generator without contending on a shared one.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import platform.RandomSource;

/**
 * Повертає {@link ThreadLocalRandom} поточного потоку.
 */
public final class ThreadLocalRandomProvider extends RandomSource {
    @Override
    public final Random random() {
        return ThreadLocalRandom.current();
    }
}
