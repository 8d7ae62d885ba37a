/*
 * Copies the values of the listed header names out of an OkHttp Headers object into a new map from
 * name to value list; null keys or null headers give an empty map.
 */
package com.mi.encrypt.okhttp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;

public class HeaderUtils {
    /**
     * 过滤出需要加密的header
     *
     * @param origHeaders      原始header
     * @param matchedHeaderKey 需要加密的header的key的列表
     * @return 需要加解密的header的key-value形式的map
     */
    public static Map<String, List<String>> filter(Headers origHeaders, String[] matchedHeaderKey) {
        Map<String, List<String>> filteredHeaders = new HashMap<>();
        if (matchedHeaderKey == null) {
            return filteredHeaders;
        }
        List<String> headerKeyList = Arrays.asList(matchedHeaderKey);
        if (origHeaders != null) {
            Set<String> origHeadersNames = origHeaders.names();
            for (String headerName : origHeadersNames) {
                // Names are compared with exact, case-sensitive equality, so a header sent as
                // x-token is not matched by the key X-Token; values() then collects every value
                // under that name.
                if (headerKeyList.contains(headerName)) {
                    List<String> values = origHeaders.values(headerName);
                    filteredHeaders.put(headerName, new ArrayList<>(values));
                }
            }
        }
        return filteredHeaders;
    }
}
