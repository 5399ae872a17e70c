/*
 * Concrete subclass of LifecycleStateBase that adds no members of its own.
 */
package unnamed;

public final class EmptyLifecycleState extends LifecycleStateBase {
}
