/*
 * Exposes Defaults2.DEFAULT as the constant DEFAULT on this interface.
 */
package unnamed;

public interface Defaults {
    Defaults2 DEFAULT = Defaults2.DEFAULT;
}
