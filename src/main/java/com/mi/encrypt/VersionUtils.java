/*
 * Cuts the build version name at its first dash, so 2.4-SNAPSHOT yields 2.4.
 */
package com.mi.encrypt;

/**
 * 返回去掉"-"后缀的SDK版本号
 */
public class VersionUtils {

    public static String getSdkVersion() {
        String sdkVersion = BuildConfig.VERSION_NAME;
        String[] versions = sdkVersion.split("-");

        if (versions.length > 0) {
            sdkVersion = versions[0];
        }

        return sdkVersion;
    }

}
