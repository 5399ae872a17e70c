/*
 * A final class with no members besides its one shared DEFAULT instance.
 */
package unnamed;

public final class Defaults2 {
    public static final Defaults2 DEFAULT = new Defaults2();
}
