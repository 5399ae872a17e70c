/*
 * Stand-in for the Flutter engine's host activity, which can't run here: an Activity that owns the
 * engine's message router. It draws nothing; the Dart UI is not part of this program.
 */
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
    public final MessageBridge messenger = new MessageBridge();
}
