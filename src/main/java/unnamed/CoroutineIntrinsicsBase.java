/*
 * An abstract class with no members, declared by name only.
 */
package unnamed;

public abstract class CoroutineIntrinsicsBase {
}
