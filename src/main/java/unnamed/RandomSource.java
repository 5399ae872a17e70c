package unnamed;

import java.util.Random;

/**
 * Supplies a {@link Random} instance.
 */
public abstract class RandomSource extends PlatformSupport {

  /**
   * Return the random generator.
   *
   * @return The random generator
   */
  public abstract Random getRandom();

  /**
   * Subclasses only supply getRandom. The superclass always receives 0.
   */
  public RandomSource() {
    super(0);
  }
}
