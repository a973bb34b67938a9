/*
 * Forwards each Android activity lifecycle callback to every registered LifeCycle listener, in the
 * order they were registered, so a host can make one call and reach all of them. Listeners sit in
 * one list. registerLifeCycle fills it, and unRegisterLifeCycle or clear empties it. Each callback
 * walks that list and skips null entries. Only onBackPressed returns a combined result. The list
 * is a plain ArrayList with no locking, so registering or unregistering from inside a callback
 * changes the list while a for-each loop walks it. That can make the iterator throw
 * ConcurrentModificationException.
 */
package com.netease.ntunisdk.core.life;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.ntunisdk.core.logs.LoggingCore;

import java.util.ArrayList;

public class LifeCycleManager implements LifeCycle {

    /**
     * Listeners are called in the order they were registered. Duplicates are allowed, so a unit
     * registered twice receives each callback twice.
     */
    private final ArrayList<LifeCycle> cycles = new ArrayList<>();

    /**
     * Drops every listener at once. Later callbacks reach nobody until new units register.
     */
    public void clear() {
        cycles.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachedToWindow() {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onAttachedToWindow();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        for (LifeCycle cycle : cycles) {
            if (cycle != null) {
                if (cycle.onBackPressed()) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        // Logs entry before dispatch, so the log shows the call even when the list is empty.
        LoggingCore.d("LifeCycleManager#onDestroy:enter");
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onNewIntent(intent);
        }
    }

    @Override
    public void onOrientationChanged(int degrees) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onOrientationChanged(degrees);
        }
    }

    @Override
    public void onPause() {
        for (LifeCycle cycle : cycles) {
            if (cycle != null) {
                cycle.onPause();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onRestoreInstanceState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onRestoreInstanceState(savedInstanceState, persistentState);
        }
    }

    @Override
    public void onResume() {
        for (LifeCycle cycle : cycles) {
            if (cycle != null) {
                cycle.onResume();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onStart();
        }
    }

    @Override
    public void onStop() {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onStop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        for (LifeCycle cycle : cycles) {
            if (cycle != null)
                cycle.onWindowFocusChanged(hasFocus);
        }
    }

    public void registerLifeCycle(LifeCycle unit) {
        // Registering null does nothing, so it never adds an entry.
        if (unit == null) return;
        cycles.add(unit);
    }

    public void unRegisterLifeCycle(LifeCycle unit) {
        // remove(Object) drops only the first equal entry, so a unit registered twice keeps one
        // copy. Removing a unit that was never registered leaves the list unchanged.
        cycles.remove(unit);
    }
}
