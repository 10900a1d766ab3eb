// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers, backed by {@link java.util.Random}. */
public interface RandomSource {
    /** A source with a random seed. */
    static RandomSource create() {
        return new JavaRandom(new Random());
    }

    /** 0 (inclusive) to bound (exclusive); bound must be positive. */
    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    /** 0 (inclusive) to 1 (exclusive). */
    float nextFloat();

    /** 0 (inclusive) to 1 (exclusive). */
    double nextDouble();

    /** The plain implementation. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        private JavaRandom(Random random) {
            this.random = random;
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
    }
}
