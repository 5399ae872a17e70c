/*
 * A RandomSource that gives each thread its own java.util.Random, created on first use.
 */
package unnamed;

import java.util.Random;

public final class PreSdk34Impl extends RandomSource {
    public static final ThreadLocal<Random> random = ThreadLocal.withInitial(Random::new);

    @Override
    public final Random getRandom() {
        return random.get();
    }
}
