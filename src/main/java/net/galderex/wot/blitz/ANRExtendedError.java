package net.galderex.wot.blitz;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class ANRExtendedError extends Error {

    private ANRExtendedError(Serializer.ThreadInfo info) {
        super("Application Not Responding", info);
    }

    /**
     * Builds an error whose cause chain is the custom stack first, then the main thread's current
     * stack.
     */
    static ANRExtendedError CollectUICallstackAndAddCustom(String name, StackTraceElement[] custom_stacktrace) {
        Thread thread = Looper.getMainLooper().getThread();
        StackTraceElement[] uiStacktrace = thread.getStackTrace();

        Serializer.ThreadInfo threadInfo = new Serializer(getThreadTitle(thread), uiStacktrace).new ThreadInfo(null);
        Serializer.ThreadInfo uiInfo = new Serializer(name, custom_stacktrace).new ThreadInfo(threadInfo);

        return new ANRExtendedError(uiInfo);
    }

    private static String getThreadTitle(Thread thread) {
        // Keeps only the first 15 characters, so the thread state often gets cut off; a combined
        // string shorter than 15 would throw.
        return (thread.getName() + " (state = " + thread.getState() + ")").substring(0, 15);
    }

    private static class Serializer implements Serializable {
        private final String name;
        private final StackTraceElement[] stackTrace;

        private Serializer(String name, StackTraceElement[] stackTrace) {
            this.name = name;
            this.stackTrace = stackTrace;
        }

        private class ThreadInfo extends Throwable {
            private ThreadInfo(ThreadInfo throwable) {
                super(Serializer.this.name, throwable);
            }

            /**
             * Puts the stored stack in place of the one captured at construction, so each link
             * shows the given stack.
             */
            @NonNull
            @Override
            public Throwable fillInStackTrace() {
                setStackTrace(Serializer.this.stackTrace);
                return this;
            }
        }
    }
}
