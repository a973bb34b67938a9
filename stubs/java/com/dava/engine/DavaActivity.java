// Stand-in for the DAVA engine's host activity (the engine is a host program and is not rebuilt
// here): a plain Activity that hands each lifecycle callback to the registered listeners and loads
// the stand-in of the engine's native side (stubs/native/dava_engine.c).
package com.dava.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class DavaActivity extends Activity
{
    public interface ActivityListener
    {
        void onCreate(Bundle savedInstanceState);
        void onStart();
        void onRestart();
        void onResume();
        void onPause();
        void onStop();
        void onDestroy();
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onWindowFocusChanged(boolean hasFocus);
        void onConfigurationChanged(Configuration newConfig);
        void onNewIntent(Intent intent);
        void onSaveInstanceState(Bundle outState);
        void onBackPressed();
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static class ActivityListenerImpl implements ActivityListener
    {
        @Override public void onCreate(Bundle savedInstanceState) { }
        @Override public void onStart() { }
        @Override public void onRestart() { }
        @Override public void onResume() { }
        @Override public void onPause() { }
        @Override public void onStop() { }
        @Override public void onDestroy() { }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
        @Override public void onWindowFocusChanged(boolean hasFocus) { }
        @Override public void onConfigurationChanged(Configuration newConfig) { }
        @Override public void onNewIntent(Intent intent) { }
        @Override public void onSaveInstanceState(Bundle outState) { }
        @Override public void onBackPressed() { }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
    }

    private static DavaActivity activity;
    private final List<ActivityListener> listeners = new ArrayList<>();

    static
    {
        // A JNI library binds to one class loader, so each loader (Robolectric may make several in
        // one JVM) loads its own copy.
        try (InputStream in = DavaActivity.class.getResourceAsStream("/libdavaengine.so"))
        {
            File copy = File.createTempFile("davaengine", ".so");
            copy.deleteOnExit();
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public DavaActivity()
    {
        activity = this;
    }

    public static DavaActivity instance()
    {
        return activity;
    }

    public void registerActivityListener(ActivityListener listener)
    {
        listeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        for (ActivityListener l : listeners) l.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        for (ActivityListener l : listeners) l.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        for (ActivityListener l : listeners) l.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for (ActivityListener l : listeners) l.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        for (ActivityListener l : listeners) l.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        for (ActivityListener l : listeners) l.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        for (ActivityListener l : listeners) l.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityListener l : listeners) l.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        for (ActivityListener l : listeners) l.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        for (ActivityListener l : listeners) l.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        for (ActivityListener l : listeners) l.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        for (ActivityListener l : listeners) l.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        for (ActivityListener l : listeners) l.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (ActivityListener l : listeners) l.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
