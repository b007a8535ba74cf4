package platform;

import java.util.Random;

import kotlin.random.AbstractPlatformRandom;

/** Kotlin random backed by the java.util.Random that {@link #random()} gives. */
public abstract class RandomSource extends AbstractPlatformRandom {
    public abstract Random random();

    @Override
    public Random getImpl() {
        return random();
    }
}
