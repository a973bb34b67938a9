/*
 * Checks whether a string is a dotted IPv4 address or a full eight-group IPv6 address; any dot in
 * the string selects the IPv4 rules.
 */
package com.tencent.ysdk.shell;

import android.text.TextUtils;

public class IpAddressValidator {

    public static boolean isValidIpAddress(String value) {

        if(TextUtils.isEmpty(value)) {
            return false;
        }

        int start, end;
        if(value.indexOf('.') >= 0)
        {// ipv4
            // to check "255.255.255.255"
            end = -1;
            start = -1;// index of the previous separator
            for (int i = 0;i < 4; ++i) {
                end = (i == 3) ? value.length() : value.indexOf('.', end + 1);
                if (end < 0) {
                    return false;
                }
                int len = end - start - 1;
                // At most three digits, which also keeps groupValue from overflowing before the
                // 255 check.
                if (len < 1 || len > 3) {
                    return false;
                }
                int groupValue = 0;
                for (int j = start + 1; j < end; ++j) {
                    if (Character.isDigit(value.charAt(j))) {
                        groupValue = groupValue * 10 + (value.charAt(j) - '0');
                    } else {
                        return false;
                    }
                }
                if (groupValue > 255) {
                    return false;
                }
                if((groupValue > 0) && (value.charAt(start + 1) == '0')) {//255.01.255.255
                    return false;
                }
                if((groupValue == 0) && ((len > 1))) {//255.00.255.255
                    return false;
                }
                start = end;
            }
        }
        else {// ipv6
            // 3ffe:50:8004:0:210:dcff:ce41:54b7
            // 3FFE:0050:8004:0000:0210:DCFF:CE41:54B7

            end = -1;
            start = -1;// index of the previous separator
            // Exactly eight colon-separated groups of one to four hex digits are required. Empty
            // groups fail the length check, so the "::" shorthand is rejected, and a ninth group
            // leaves a colon in the last one.
            for (int i = 0;i < 8; ++i) {
                end = (i == 7) ? value.length() : value.indexOf(':', end + 1);
                if (end < 0) {
                    return false;
                }
                int len = end - start - 1;
                if (len < 1 || len > 4) {
                    return false;
                }
                // Testing before each increment makes j start just after the previous separator.
                for (int j = start; ++j < end;) {
                    if (!Character.isDigit(value.charAt(j)) &&
                            (('a' > Character.toLowerCase(value.charAt(j))) ||
                                    (Character.toLowerCase(value.charAt(j)) > 'f'))) {
                        return false;
                    }
                }
                start = end;
            }
        }
        return true;
    }
}
