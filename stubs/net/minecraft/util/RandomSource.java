// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers, backed by {@link java.util.Random}. */
public interface RandomSource {
    /** A source with a random seed. */
    static RandomSource create() {
        return new JavaRandom(new Random());
    }

    /** A source with a fixed seed: the same seed gives the same sequence. */
    static RandomSource create(long seed) {
        return new JavaRandom(new Random(seed));
    }

    void setSeed(long seed);

    int nextInt();

    /** 0 (inclusive) to bound (exclusive); bound must be positive. */
    int nextInt(int bound);

    /** min (inclusive) to maxExclusive; min itself when the range is empty. */
    default int nextInt(int min, int maxExclusive) {
        return min >= maxExclusive ? min : min + nextInt(maxExclusive - min);
    }

    long nextLong();

    boolean nextBoolean();

    /** 0 (inclusive) to 1 (exclusive). */
    float nextFloat();

    /** 0 (inclusive) to 1 (exclusive). */
    double nextDouble();

    double nextGaussian();

    /** A new source seeded from this one. */
    default RandomSource fork() {
        return create(nextLong());
    }

    /** The plain implementation. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        private JavaRandom(Random random) {
            this.random = random;
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
