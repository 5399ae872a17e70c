/*
 * Reads and writes posture and display features on androidx sidecar objects. Each accessor tries
 * the public field first and, when the running library lacks it (NoSuchFieldError), calls a getter
 * or setter by reflection. A failed reflective call yields posture 0 or an empty list, or leaves
 * the posture unchanged.
 */
package unnamed;

import androidx.window.sidecar.SidecarDeviceState;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public abstract class SidecarCompat
{

    /**
     * Maps any posture outside 0 to 4 to 0; for example 7 and -1 both become 0, while 3 stays 3.
     */
    public static int getNormalizedPosture(SidecarDeviceState sidecarDeviceState)
    {
        int posture = getPosture(sidecarDeviceState);
        if (posture > 4 || posture < 0)
        {
            return 0;
        } else
        {
            return posture;
        }
    }

    public static int getPosture(SidecarDeviceState sidecarDeviceState)
    {
        try
        {
            return sidecarDeviceState.posture;
        } catch (NoSuchFieldError unused)
        {
            try
            {
                Object invoke = SidecarDeviceState.class.getMethod("getPosture", new Class[0]).invoke(sidecarDeviceState, new Object[0]);
                return ((Integer) invoke).intValue();
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored)
            {
                return 0;
            }
        }
    }

    public static List getDisplayFeatures(SidecarWindowLayoutInfo sidecarWindowLayoutInfo)
    {
        // On the empty-result paths the caller receives the shared immutable
        // Collections.EMPTY_LIST, which cannot be added to.
        List emptyList = java.util.Collections.EMPTY_LIST;
        try
        {
            List displayFeatures = sidecarWindowLayoutInfo.displayFeatures;
            // A null field becomes the empty list, while the reflective path below returns the
            // getter's value as it is.
            return displayFeatures != null ? displayFeatures : emptyList;
        } catch (NoSuchFieldError unused)
        {
            try
            {
                Object invoke = SidecarWindowLayoutInfo.class.getMethod("getDisplayFeatures", new Class[0]).invoke(sidecarWindowLayoutInfo, new Object[0]);
                return (List) invoke;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored)
            {
                return emptyList;
            }
        }
    }

    public static void setPosture(SidecarDeviceState sidecarDeviceState, int posture)
    {
        try
        {
            sidecarDeviceState.posture = posture;
        } catch (NoSuchFieldError unused)
        {
            try
            {
                // The setter is looked up with Integer.TYPE, so it must take a primitive int.
                SidecarDeviceState.class.getMethod("setPosture", Integer.TYPE).invoke(sidecarDeviceState, Integer.valueOf(posture));
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }
}
