/*
 * Enumerates the operating system families that ApplicationService.getOSType can report.
 */
package com.af.v4.system.common.core.enums;

/**
 * 操作系统类型
 */
public enum OSType {
    WINDOWS, LINUX, MAC, OTHER
}
