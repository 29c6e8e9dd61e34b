/*
 * Stand-in for the start-up entry of the crash-reporting SDK (obfuscated name b.a.a.a.c_2, a
 * Fabric-style "with(Context, Kit...)" call) that is not available from a public repository. It
 * only records that the kit was started.
 */
package b.a.a.a;

import android.content.Context;
import android.util.Log;

public class c_2
{
    private static volatile boolean started;

    /** Starts the kit for the application; repeated calls are ignored. */
    public static void a(Context context, com.a.a.a_2 kit)
    {
        if (!started)
        {
            started = true;
            Log.d("CrashReportKit", "started for " + (context == null ? null : context.getPackageName()));
        }
    }

    /** Whether a start was recorded. */
    public static boolean isStarted()
    {
        return started;
    }
}
