/*
 * Classifies the running operating system into an OSType by substring matches on the lowercased
 * os.name system property.
 */
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.OSType;

import java.util.Locale;

public class ApplicationService {

    /**
     * 根据 os.name 判断当前操作系统
     */
    public static OSType getOSType() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Linux is checked first, then Windows, then mac, e.g. "Mac OS X" lowercases to "mac os x"
        // and gives MAC.
        if (osName.contains("linux")) {
            return OSType.LINUX;
        }
        if (osName.contains("windows")) {
            return OSType.WINDOWS;
        }
        return osName.contains("mac") ? OSType.MAC : OSType.OTHER;
    }
}
