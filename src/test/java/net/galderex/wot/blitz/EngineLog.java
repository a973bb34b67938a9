package net.galderex.wot.blitz;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the engine stand-in and the other parts logged, after the main thread's pending work. */
public final class EngineLog
{
    private EngineLog() { }

    public static List<String> of(String tag)
    {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The calls the engine received, as "Class.method(arguments)". */
    public static List<String> engine()
    {
        return of("DavaEngine");
    }
}
