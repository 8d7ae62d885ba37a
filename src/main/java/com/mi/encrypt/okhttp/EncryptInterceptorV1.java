/*
 * Protocol version 1 variant: a POST body is replaced by its AES encryption under the same content
 * type, while a GET keeps its URL and body and only gains the key and flag headers. Under flag
 * REQ_1_RESP_0 only non-GET requests are encrypted. Methods other than GET and POST never reach
 * the body step, since the base class filters them out first.
 */
package com.mi.encrypt.okhttp;

import com.mi.encrypt.EncryptHelper;

import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

public class EncryptInterceptorV1 extends EncryptInterceptor {

    @Override
    protected String getProtocolVersion() {
        return "1";
    }

    @Override
    protected boolean checkRequestNeedEncrypt(Request request) {
        return !GET.equalsIgnoreCase(request.method());
    }

    EncryptInterceptorV1(EncryptInterceptor.Builder builder) {
        super(builder);
    }

    public static final class Builder extends EncryptInterceptor.Builder {

        @Override
        public EncryptInterceptor build() {
            return new EncryptInterceptorV1(this);
        }
    }

    @Override
    protected Request.Builder generateEncryptedRequestInner(Request request) throws Exception {
        Request.Builder requestBuilder = request.newBuilder();
        String method = request.method();
        if (GET.equalsIgnoreCase(method)) {
            return requestBuilder;
        } else if (POST.equalsIgnoreCase(method)) {
            // 读出原始body内容并加密
            RequestBody body = request.body();
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            byte[] buf = buffer.readByteArray();
            buffer.close();

            byte[] encryptedBody = EncryptHelper.getInstance().encrypt(buf);

            // Content-Length is reset to the encrypted size, which differs from the plain body
            // length.
            body = RequestBody.create(body.contentType(), encryptedBody);

            return requestBuilder
                    .header("Content-Length", String.valueOf(body.contentLength()))
                    .method(request.method(), body);
        }
        return requestBuilder;
    }
}
