/*
 * Static UTF-8 conversion between byte arrays and Strings. The private constructor blocks
 * instantiation.
 */
package net.galderex.wot.util;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("unused")
public final class UtfHelper
{
    private UtfHelper() { }

    /**
     * Malformed UTF-8 bytes are replaced with U+FFFD instead of throwing.
     */
    public static String fromUtf8(byte[] s) { return new String(s, StandardCharsets.UTF_8); }

    public static byte[] toUtf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
