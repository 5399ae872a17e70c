/*
 * A callback that receives a decoded method call together with the MethodResult that answers it.
 */
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodInvocation call, MethodResult result);
}
