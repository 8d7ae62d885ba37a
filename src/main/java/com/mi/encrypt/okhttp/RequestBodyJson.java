/*
 * Packs an HTTP request's method, query string, multi-valued headers and body into one JSON text.
 * A Builder collects the parts, build() copies its header map into a new instance, and toJson()
 * writes the body as Base64 and each header as a JSON array of its values.
 */
package com.mi.encrypt.okhttp;

import android.util.Base64;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBodyJson {

    private static final String TAG = RequestBodyJson.class.getSimpleName();

    private static final String J_METHOD = "method";
    private static final String J_BODY = "body";
    private static final String J_QUERY = "query";
    private static final String J_HEADERS = "headers";

    private final byte[] plainBody;
    private final String query;
    private final String method;
    private Map<String, List<String>> multiMapHeaders = new HashMap<>();

    private RequestBodyJson(String method, byte[] plainBody, String query) {
        this.method = method;
        this.plainBody = plainBody;
        this.query = query;
    }

    public String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // NO_WRAP keeps the encoded body on a single line with no line breaks.
        String base64Body = Base64.encodeToString(plainBody, Base64.NO_WRAP);

        json.put(J_METHOD, method);
        // In org.json, putting a null value removes the key, so a null method or query is simply
        // absent from the output.
        json.put(J_QUERY, query);
        json.put(J_HEADERS, getHeaders());
        json.put(J_BODY, base64Body);
        return json.toString();
    }

    private JSONObject getHeaders() throws JSONException {
        final JSONObject json = new JSONObject();

        for (Map.Entry<String, List<String>> entry : multiMapHeaders.entrySet()) {
            JSONArray valuesJsonArray = new JSONArray();
            List<String> list = entry.getValue();
            // A header whose value list is null still appears, mapped to an empty array.
            if (list != null) {
                for (String value : list) {
                    valuesJsonArray.put(value);
                }
            }
            json.put(entry.getKey(), valuesJsonArray);
        }
        return json;
    }

    public static class Builder {
        private String method;
        private byte[] plainBody;
        private final HashMap<String, String> headers = new HashMap<>();
        private String query;
        private Map<String, List<String>> multiMapHeaders = new HashMap<>();

        public void setMethod(String method) {
            this.method = method;
        }

        public void setPlainBody(byte[] plainBody) {
            this.plainBody = plainBody;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public RequestBodyJson build() {
            RequestBodyJson result = new RequestBodyJson(method, plainBody, query);
            // putAll copies the builder's entries, so later changes to the builder's map do not
            // reach this instance, though the value lists themselves stay shared.
            result.multiMapHeaders.putAll(multiMapHeaders);
            return result;
        }

        public void setMultiMapHeaders(Map<String, List<String>> multiMapHeaders) {
            // Keeps the caller's map by reference; its contents are only copied when build() runs.
            this.multiMapHeaders = multiMapHeaders;
        }
    }
}
