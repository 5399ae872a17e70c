/*
 * Stand-in for the device state of the window sidecar extension, which this machine doesn't have.
 */
package androidx.window.sidecar;

public final class SidecarDeviceState {
    public int posture;

    public int getPosture() {
        return posture;
    }

    public void setPosture(int posture) {
        this.posture = posture;
    }
}
