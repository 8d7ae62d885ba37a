/*
 * Protocol version 2 variant that hides the whole request inside an encrypted body: method, plain
 * body, encoded query and selected headers are packed into a RequestBodyJson, serialized to JSON,
 * AES-encrypted and sent as a POST. The query is stripped from the URL except for configured
 * reserved keys, and headers that were packed are removed from the plain request. Under flag
 * REQ_1_RESP_0 every request is encrypted, unlike version 1.
 */
package com.mi.encrypt.okhttp;

import com.mi.encrypt.EncryptHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

public class EncryptInterceptorV2 extends EncryptInterceptor {
    /**
     * Header names to move into the encrypted body; null moves none.
     */
    private final String[] mEncryptHeaderKeys;
    /**
     * Query parameter names that stay visible in the URL; null keeps none.
     */
    private final String[] mReservedQueryKeys;

    @Override
    protected String getProtocolVersion() {
        return "2";
    }

    @Override
    protected boolean checkRequestNeedEncrypt(Request request) {
        return true;
    }

    EncryptInterceptorV2(EncryptInterceptorV2.Builder builder) {
        super(builder);
        this.mEncryptHeaderKeys = builder.encryptHeaderKeys;
        this.mReservedQueryKeys = builder.reservedQueryKeys;
    }

    public static final class Builder extends EncryptInterceptor.Builder {
        private String[] encryptHeaderKeys;
        private String[] reservedQueryKeys;

        public Builder setEncryptHeaderKeys(String[] headerKeys) {
            this.encryptHeaderKeys = headerKeys;
            return this;
        }

        public Builder setReservedQueryKeys(String[] reservedQueryKeys) {
            this.reservedQueryKeys = reservedQueryKeys;
            return this;
        }

        @Override
        public EncryptInterceptor build() {
            return new EncryptInterceptorV2(this);
        }
    }

    @Override
    protected Request.Builder generateEncryptedRequestInner(Request request) throws Exception {
        byte[] buf;
        RequestBody origBody = request.body();
        // A request without a body is packed with an empty byte array.
        if (origBody != null) {
            // 读出原始body内容
            Buffer buffer = new Buffer();
            origBody.writeTo(buffer);
            buf = buffer.readByteArray();
            buffer.close();
        } else {
            buf = new byte[0];
        }

        // 生成加密协议对象
        RequestBodyJson.Builder bodyBuilder = new RequestBodyJson.Builder();
        bodyBuilder.setMethod(request.method());
        bodyBuilder.setPlainBody(buf);
        final HttpUrl origUrl = request.url();
        bodyBuilder.setQuery(origUrl.encodedQuery());
        final Headers origHeaders = request.headers();
        Map<String, List<String>> multiMapHeaders = HeaderUtils.filter(origHeaders, mEncryptHeaderKeys);
        bodyBuilder.setMultiMapHeaders(multiMapHeaders);
        String bodyJson = bodyBuilder.build().toJson();

        // getBytes uses the platform default charset.
        byte[] bodyJsonEncrypted = EncryptHelper.getInstance().encrypt(bodyJson.getBytes());
        // 用原始body（内容为byte[]）的mediaType来构造RequestBody
        final MediaType mediaType = origBody != null ? origBody.contentType() : MediaType.parse("application/octet-stream");
        RequestBody body = RequestBody.create(mediaType, bodyJsonEncrypted);

        // 构建新的方法、url、请求体
        HttpUrl.Builder urlBuilder = origUrl.newBuilder();
        urlBuilder.query(null);   // 清除所有原始query参数
        // 保留特殊的 query 参数
        handleReservedQueryKeys(origUrl, urlBuilder, mReservedQueryKeys);
        HttpUrl url = urlBuilder.build();
        // 构建新请求，已加密的header不再明文发送
        Request.Builder requestBuilder = request.newBuilder();
        // Only names actually found in the request are removed, each with all its values.
        for (String headerName : multiMapHeaders.keySet()) {
            requestBuilder.removeHeader(headerName);
        }
        // The method is forced to POST, so an original GET is sent as POST with the real method
        // inside the encrypted JSON.
        return requestBuilder
                .url(url)   // 替换为去掉query的新url
                .header("Content-Length", String.valueOf(body.contentLength()))    // 设置新body的Length size
                .method("POST", body);
    }

    /**
     * Walks the original query in order and re-adds each pair whose name is reserved, repeats
     * included; values are decoded and then encoded again by addQueryParameter. Example:
     * ?a=1&sid=x&a=2 with reserved sid becomes ?sid=x.
     */
    private static void handleReservedQueryKeys(HttpUrl origUrl, HttpUrl.Builder urlBuilder, String[] reservedQueryKeys) {
        if (reservedQueryKeys == null) {
            return;
        }
        HashSet<String> reservedQueryKeySet = new HashSet<>(Arrays.asList(reservedQueryKeys));
        for (int i = 0; i < origUrl.querySize(); i++) {
            String name = origUrl.queryParameterName(i);
            if (reservedQueryKeySet.contains(name)) {
                String value = origUrl.queryParameterValue(i);
                urlBuilder.addQueryParameter(name, value);
            }
        }
    }
}
