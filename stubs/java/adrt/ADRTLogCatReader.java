// Stand-in for the AIDE IDE's ADRTLogCatReader (log forwarder to the IDE; no IDE here): does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String ideaPackageName) {
    }
}
