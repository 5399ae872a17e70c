/*
 * Declares what a renderer provides: resource binding, per-ItemKey send, remove and id lookup, and
 * view setup through config, size, mode, range, view id and enabling, plus a readiness check.
 */
package unnamed;

public interface RendererBridge {
    public void bindResource(ResourceHandle rendererResource, ErrorReporter transform);

    public boolean isReady();

    public void removeItem(ItemKey activeItemKey);

    public void sendPacket(ItemKey activeItemKey);

    public void setConfig(ViewConfig rendererCanvas);

    public void setEnabled(boolean isActive);

    public void setMode(int viewLikeNode);

    public void setRange(int index, double vertexJitter, double particleAlpha);

    public void setSize(int width, int height);

    public void setViewId(int viewLikeNode);

    public long getItemId(ItemKey activeItemKey);
}
