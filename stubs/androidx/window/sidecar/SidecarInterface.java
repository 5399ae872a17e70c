/*
 * Stand-in for the device's window sidecar extension, which this machine doesn't have; no member
 * of it is used.
 */
package androidx.window.sidecar;

public interface SidecarInterface {
}
