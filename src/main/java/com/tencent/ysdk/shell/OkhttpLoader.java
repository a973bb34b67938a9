/*
 * Makes OkHttp and Okio available at runtime when the app does not already contain them.
 * prepareOkhttpIfNeed probes for each library by class name. For each missing one, it loads a dex
 * file from the app's cache directory and splices that file's dex elements in front of the
 * application class loader's own, so later lookups through that loader find the injected classes.
 * The reflection helpers read and write the private pathList and dexElements fields that this
 * splicing depends on. checkOkhttp only refreshes the two existence flags and loads nothing.
 */
package com.tencent.ysdk.shell;

import android.widget.Toast;

import com.tencent.ysdk.framework.dynamic.utils.Reflect;
import com.tencent.ysdk.shell.framework.AppContextHolder;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * 判断是否集成okhttp，如果没有集成加载dex
 */
public class OkhttpLoader {
    /**
     * Set by checkOkhttp and prepareOkhttpIfNeed from the latest class probe.
     */
    public static boolean okhttpExists = false;
    public static boolean okioExists = false;
    public static boolean okhttpLoaded = false;
    public static boolean okioLoaded = false;
    private static Object getDexElements(Object obj)
            throws IllegalAccessException, NoSuchFieldException {
        // Reads the dexElements array declared on the path-list object's own runtime class.
        return getFieldValue(obj, obj.getClass(), "dexElements");
    }

    private static Object getFieldValue(Object obj, Class cls, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField sees only fields declared on cls itself, not inherited ones, so callers
        // must pass the class that declares the field.
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * Returns a new array of arr1's component type holding arr1's items followed by arr2's. For
     * example, lengths 2 and 3 give a length of 5, with indices 0-1 taken from arr1 and indices
     * 2-4 from arr2[k-2].
     */
    private static Object combineArrays(Object arr1, Object arr2) {
        Class componentType = arr1.getClass().getComponentType();
        int i = Array.getLength(arr1);
        int j = i + Array.getLength(arr2);
        Object result = Array.newInstance(componentType, j);

        for (int k = 0; k < j; k++) {
            if (k < i) {
                Array.set(result, k, Array.get(arr1, k));
            } else {
                Array.set(result, k, Array.get(arr2, k - i));
            }
        }

        return result;
    }

    /**
     * 检测是否存在okhttp和okio
     */
    public static void checkOkhttp() {
        try {
            okhttpExists = classExists("okhttp3.OkHttpClient");
            okioExists = classExists("okio.Okio");
            YsdkLog.debug("YSDK_CG_LOGIN", "checkOkhttp isOkhttpExists= "+okhttpExists+" , isOkioExists= "+okioExists);
        } catch (Exception ex) {
            YsdkLog.info("YSDK_CG_LOGIN", "checkOkhttp "+ex.getMessage());
        }
    }

    /**
     * Requires the application context to be set in AppContextHolder.
     */
    private static void injectDexFile(File dexFile)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException
    {
        ClassLoader classLoader = AppContextHolder.getInstance().getApplicationContext().getClassLoader();

        // A separate loader, with the app loader as its parent, used only to get the file's dex
        // elements built.
        ClassLoader dexFileLoader = new DexClassLoader(
                dexFile.getAbsolutePath(), null,
                null, classLoader
        );

        Object dexFilePathList = getPathList(dexFileLoader);
        Object currentPathList = getPathList(classLoader);


        Object dexFileElements = getDexElements(dexFilePathList);
        // The new file's elements come first, so the app loader searches them before its existing
        // entries.
        Object mergeDexElements = combineArrays(dexFileElements, getDexElements(currentPathList));

        Object finalPathList = getPathList(classLoader);
        // Writing the merged array into the app loader's path list is what makes the injected
        // classes visible through that loader.
        setFieldValue(
                finalPathList, finalPathList.getClass(),
                "dexElements", mergeDexElements
        );
    }


    private static void setFieldValue(Object obj, Class cls, String fieldName, Object value)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }

    /**
     * Any exception from the lookup counts as the class being absent.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns 103115 when both libraries are already present, 103116 or 103117 when the okhttp or
     * okio dex file is missing, 0 after a successful injection, and 103118 on any exception.
     */
    public static int prepareOkhttpIfNeed() {
        try {
            okhttpExists = classExists("okhttp3.OkHttpClient");
            okioExists = classExists("okio.Okio");

            if (okhttpExists && okioExists) {
                YsdkLog.debug("YSDK_CG_LOGIN","prepareOkhttpIfNeed isOkhttpExists true isOkIoExists true");
                return 103115;
            }
            // The dex files are expected under /data/data/<package>/cache with fixed file names.
            String cachePath = "/data/data/" +  AppContextHolder.getInstance().getApplicationContext().getPackageName() + "/cache";
            YsdkLog.debug("YSDK_CG_LOGIN","prepareOkhttpIfNeed cachePath= "+cachePath);

            File okhttpDexFile = new File(cachePath, "okhttp-3.10.0.dex");
            File okioDexFile = new File(cachePath, "okio-1.14.0.dex");

            // Both files are checked before anything is injected, so a missing okio file returns
            // early without okhttp having been spliced in.
            if (!okhttpExists) {
                if (!okhttpDexFile.exists()) {
                    YsdkLog.debug("YSDK_CG_LOGIN","okhttpDexFile not exists " + okhttpDexFile.toString());
                    return 103116;
                }
            }
            if (!okioExists) {
                if (!okioDexFile.exists()) {
                    YsdkLog.debug("YSDK_CG_LOGIN","okioDexFile not exists " + okioDexFile.toString());
                    return 103117;
                }
            }
            if (!okhttpExists) {
                YsdkLog.debug("YSDK_CG_LOGIN","fill okioDexFile");
                injectDexFile(okhttpDexFile);
            }
            if (!okioExists) {
                YsdkLog.debug("YSDK_CG_LOGIN","fill okioDexFile");
                injectDexFile(okioDexFile);
            }
            // Calling okhttp3.internal.Version.userAgent through reflection confirms that the
            // classes now resolve. A failure throws and ends up as 103118.
            Reflect reflect = Reflect.on("okhttp3.internal.Version");
            String okHttpVersion = (String) reflect.call("userAgent").get();
            YsdkLog.debug("YSDK_CG_LOGIN","okHttpVersion= " + okHttpVersion);
            Toast.makeText(AppContextHolder.getInstance().getContext(), "finish load!okhttpVersion= " + okHttpVersion, Toast.LENGTH_LONG).show();
            return 0;
        } catch (Exception ex) {
            Toast.makeText(AppContextHolder.getInstance().getContext(), "finish fail!" + ex.getMessage(), Toast.LENGTH_LONG).show();
            YsdkLog.debug("YSDK_CG_LOGIN","prepareOkhttpIfNeed exception= " + ex.getMessage());
            return 103118;
        }
    }

    private static Object getPathList(Object obj)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // pathList is declared on BaseDexClassLoader, so the lookup names that class explicitly
        // instead of obj's runtime subclass.
        return getFieldValue(obj, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }
}
