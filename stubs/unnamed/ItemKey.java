/*
 * Stand-in for an engine type of the Flutter engine, which can't run here; no member of it is used.
 */
package unnamed;

public final class ItemKey {
}
