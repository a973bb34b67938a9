/*
 * Chooses the platform-specific Provider by asking PlatformUtils in a fixed order, falling back to
 * a generic one, and keeps a default provider apart from that choice. Every provider is created
 * lazily on first request and cached in one static map keyed by its class name, so later calls
 * return the same instance.
 */
package com.tencent.ysdk.shell;

import java.util.HashMap;
import java.util.Map;

public class ProviderFactory {
    /**
     * Shared by every getter; entries are never removed, so a cached provider lives for the rest
     * of the process.
     */
    private static Map instances = new HashMap();
    
    /**
     * Keys come from class names, so each provider class gets its own slot without hand-written
     * strings.
     */
    private static final String firstProviderClassName = FirstPlatformProvider.class.getName();
    private static final String secondProviderClassName = SecondPlatformProvider.class.getName();
    private static final String thirdProviderClassName = ThirdPlatformProvider.class.getName();
    private static final String fourthProviderClassName = FourthPlatformProvider.class.getName();
    private static final String fifthProviderClassName = FifthPlatformProvider.class.getName();
    private static final String genericProviderClassName = GenericPlatformProvider.class.getName();
    private static final String defaultProviderClassName = DefaultProvider.class.getName();
    
    /**
     * Does not consult PlatformUtils; it can sit in the cache alongside whichever platform
     * provider getProvider picked.
     */
    public static Provider getDefaultProvider() {
        if (instances.containsKey(defaultProviderClassName)) {
            return (Provider) instances.get(defaultProviderClassName);
        }
        DefaultProvider provider = new DefaultProvider();
        instances.put(defaultProviderClassName, provider);
        return provider;
    }
    
    /**
     * The first check that holds wins; e.g. if both the first and third platform checks are true,
     * FirstPlatformProvider is returned and the third is never asked.
     */
    public static Provider getProvider() {
        if (PlatformUtils.isFirstPlatform()) {
            return getFirstProvider();
        } else if (PlatformUtils.isSecondPlatform()) {
            return getSecondProvider();
        } else if (PlatformUtils.isThirdPlatform()) {
            return getThirdProvider();
        } else if (PlatformUtils.isFourthPlatform()) {
            return getFourthProvider();
        } else if (PlatformUtils.isFifthPlatform()) {
            return getFifthProvider();
        } else {
            // The generic fallback uses the same cache-or-create pattern inline instead of a
            // helper.
            if (instances.containsKey(genericProviderClassName)) {
                return (Provider) instances.get(genericProviderClassName);
            }
            GenericPlatformProvider provider = new GenericPlatformProvider();
            instances.put(genericProviderClassName, provider);
            return provider;
        }
    }
    
    /**
     * Each private getter follows one pattern: return the cached instance if its key exists, else
     * construct, store and return it.
     */
    private static Provider getFirstProvider() {
        if (instances.containsKey(firstProviderClassName)) {
            return (Provider) instances.get(firstProviderClassName);
        }
        FirstPlatformProvider provider = new FirstPlatformProvider();
        instances.put(firstProviderClassName, provider);
        return provider;
    }
    
    private static Provider getSecondProvider() {
        if (instances.containsKey(secondProviderClassName)) {
            return (Provider) instances.get(secondProviderClassName);
        }
        SecondPlatformProvider provider = new SecondPlatformProvider();
        instances.put(secondProviderClassName, provider);
        return provider;
    }
    
    private static Provider getThirdProvider() {
        if (instances.containsKey(thirdProviderClassName)) {
            return (Provider) instances.get(thirdProviderClassName);
        }
        ThirdPlatformProvider provider = new ThirdPlatformProvider();
        instances.put(thirdProviderClassName, provider);
        return provider;
    }
    
    private static Provider getFourthProvider() {
        if (instances.containsKey(fourthProviderClassName)) {
            return (Provider) instances.get(fourthProviderClassName);
        }
        FourthPlatformProvider provider = new FourthPlatformProvider();
        instances.put(fourthProviderClassName, provider);
        return provider;
    }
    
    private static Provider getFifthProvider() {
        if (instances.containsKey(fifthProviderClassName)) {
            return (Provider) instances.get(fifthProviderClassName);
        }
        FifthPlatformProvider provider = new FifthPlatformProvider();
        instances.put(fifthProviderClassName, provider);
        return provider;
    }
}
