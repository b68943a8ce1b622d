/*
 * Wraps one java.util.Random; the private constructor leaves defaultRandom as the only instance,
 * and getImpl returns its shared Random.
 */
package t4;

import java.util.Random;

/**
 * A source of random numbers.
 */
public final class RandomSource {
    public static final RandomSource defaultRandom = new RandomSource(new Random());

    private final Random impl;

    private RandomSource(Random impl) {
        this.impl = impl;
    }

    public Random getImpl() {
        return impl;
    }
}
