/*
 * An OkHttp interceptor base that, for HTTPS GET and POST calls selected by a flag, encrypts the
 * request with the shared AES key from EncryptHelper and decrypts flagged responses. Every request
 * first gets protocol and SDK version headers; the flag then comes from the request's X-MI-XFLAG
 * header, the configured domain suffixes or the default setting. Encryption needs the RSA public
 * key of the first peer certificate on the live TLS connection, which wraps the AES secret sent in
 * X-MI-XKEY. Subclasses supply the protocol version, the request rewrite and the decision for flag
 * REQ_1_RESP_0. Any failure falls back to the plain message, and an optional reporter receives
 * diagnostics after each decryption attempt.
 */
package com.mi.encrypt.okhttp;

import static com.mi.encrypt.EncryptHeader.NAME_X_MI_XPROTOCOL;
import static com.mi.encrypt.EncryptHeader.NAME_X_MI_XVERSION;

import android.text.TextUtils;
import android.util.Base64;

import com.mi.encrypt.EncryptHelper;
import com.mi.encrypt.VersionUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okhttp3.internal.http.RealResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

public abstract class EncryptInterceptor implements Interceptor {
    static final String GET = "GET";
    static final String POST = "POST";

    static final String X_MI_XKEY = "X-MI-XKEY";
    static final String X_MI_XFLAG = "X-MI-XFLAG";
    static final int REQ_1_RESP_1 = 1;
    static final int REQ_1_RESP_0 = 2;
    static final int REQ_0_RESP_0 = 4;
    /**
     * Stands for a missing, non-numeric or unlisted flag; the base getRequestEncryptFlag never
     * passes it on.
     */
    static final int UNKNOWN = 0;

    /**
     * Used when neither a header flag nor a domain matches: true selects REQ_1_RESP_1, false
     * REQ_0_RESP_0.
     */
    boolean mIsDefaultEncrypt;
    /**
     * Host suffixes that force REQ_1_RESP_1; this is the builder's own list object, not a copy.
     */
    private List<String> mEncryptDomainList;
    /**
     * Optional; null turns reporting off.
     */
    private ExceptionReporter mExceptionReporter;

    EncryptInterceptor(Builder builder) {
        this.mIsDefaultEncrypt = builder.isDefaultEncrypt;
        this.mEncryptDomainList = builder.encryptDomainList;
        this.mExceptionReporter = builder.exceptionReporter;
    }

    /**
     * Receives a map of H_-prefixed diagnostic entries after each response decryption attempt.
     */
    public interface ExceptionReporter {
        void callbackException(Map<String, Object> report);
    }

    public abstract static class Builder {
        private boolean isDefaultEncrypt = false;
        private List<String> encryptDomainList = new ArrayList<>();
        private ExceptionReporter exceptionReporter;

        /**
         * Appends to entries from earlier calls instead of replacing them.
         */
        public Builder setEncryptDomainList(List<String> encryptDomainList) {
            this.encryptDomainList.addAll(encryptDomainList);
            return this;
        }

        public Builder setDefaultEncrypt(boolean defaultEncrypt) {
            isDefaultEncrypt = defaultEncrypt;
            return this;
        }

        public Builder setExceptionReporter(ExceptionReporter reporter) {
            this.exceptionReporter = reporter;
            return this;
        }

        public abstract EncryptInterceptor build();
    }

    /**
     * Returns null on any exception, from RSA wrapping or the subclass rewrite, which makes
     * intercept send the original request unencrypted.
     */
    private Request generateEncryptedRequest(Request request, RSAPublicKey rsaPublicKey) {
        try {
            String encryptedAESKey = EncryptHelper.getInstance().getEncryptedAESKey(rsaPublicKey);
            String AESKeyID = EncryptHelper.getInstance().getAESKeyID();
            Request.Builder builder = generateEncryptedRequestInner(request);
            // getRequestEncryptFlag still sees the incoming request here, because the argument is
            // evaluated before the assignment; an explicit header flag is kept, otherwise the
            // domain or default rule supplies it. X-MI-XKEY is the key ID directly followed by the
            // Base64 wrapped secret, with no separator.
            request = builder.header(X_MI_XKEY, AESKeyID + encryptedAESKey)
                    .header(X_MI_XFLAG, String.valueOf(getRequestEncryptFlag(request)))
                    .build();
            return request;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Subclass hook returning a builder with the body, URL or method already rewritten; the flag
     * and key headers are set on it afterwards.
     */
    protected abstract Request.Builder generateEncryptedRequestInner(Request request)
            throws Exception;

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String sdkVersion = VersionUtils.getSdkVersion();
        // addHeader appends, so a request that already carries these names ends up with two values
        // each.
        request = request.newBuilder()
                .addHeader(NAME_X_MI_XPROTOCOL, getProtocolVersion())
                .addHeader(NAME_X_MI_XVERSION, sdkVersion)
                .build();
        Response response;

        // Non-HTTPS calls, other methods and flags that decline encryption go out with any
        // X-MI-XFLAG and X-MI-XKEY headers stripped.
        if (!checkIsNeedEncrypt(request)) {
            return chainProceed(chain, request, false);
        }

        // 从TLS连接的服务器证书中获取RSA公钥
        RSAPublicKeyInfo rsaPublicKeyInfo = getRSAPublicKeyInfo(chain.connection());

        // A null result means there was no connection, the socket was not TLS, the peer was
        // unverified or its key is not RSA; the request is then sent plain.
        if (rsaPublicKeyInfo != null && rsaPublicKeyInfo.rsaPublicKey != null) {
            Request targetRequest = generateEncryptedRequest(request, rsaPublicKeyInfo.rsaPublicKey);

            if (targetRequest == null) {
                return chainProceed(chain, request, false);
            }

            request = targetRequest;
            response = chainProceed(chain, request, true);

            // Only a response flagged REQ_1_RESP_1 that has a body is decrypted; a failed
            // decryption returns the response as received.
            if (checkIsNeedDecrypt(response)) {
                Response targetResponse = generateDecryptedResponse(rsaPublicKeyInfo, response);
                if (targetResponse != null) {
                    response = targetResponse;
                }
            }
        } else {
            return chainProceed(chain, request, false);
        }
        return response;
    }

    private Response generateDecryptedResponse(RSAPublicKeyInfo rsaPublicKeyInfo, Response response) {
        byte[] serverBodyBytes = null;

        try {
            ResponseBody responseBody = response.body();
            String contentType = response.header("Content-Type");
            long contentLength = responseBody.contentLength();
            Headers newHeaders = null;

            BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            // Later reads use clones of this buffer and leave its bytes in place, so the original
            // response returned on failure still has its full body.
            Buffer buffer = source.buffer();
            ResponseBody strippedResponseBody;

            // Gzip content is inflated before decrypting; the length -1 marks it unknown, and the
            // encoding and length headers are removed because they describe the compressed bytes.
            if ("gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                GzipSource gzipSource = new GzipSource(buffer.clone());
                strippedResponseBody = new RealResponseBody(contentType, -1L, Okio.buffer(gzipSource));
                newHeaders = response.headers().newBuilder().removeAll("Content-Encoding").removeAll("Content-Length").build();
            } else {
                strippedResponseBody = new RealResponseBody(contentType, contentLength, buffer.clone());
            }

            // Held in the outer variable so a failure during decryption can still report the raw
            // server bytes.
            serverBodyBytes = strippedResponseBody.bytes();

            byte[] decodeBodyBytes = EncryptHelper.getInstance().decrypt(serverBodyBytes);

            Response.Builder builder = response.newBuilder();
            if (newHeaders != null) {
                builder.headers(newHeaders);
            }

            // Keeps the original media type; the Content-Length added below is the decrypted size.
            ResponseBody newResponseBody = ResponseBody.create(responseBody.contentType(), decodeBodyBytes);

            // The reporter is called on success too, with an empty H_Crash entry.
            wrapperReportMessage(null, response, serverBodyBytes, rsaPublicKeyInfo);

            return builder
                    .addHeader("Content-Length", String.valueOf(newResponseBody.contentLength()))
                    .body(newResponseBody)
                    .build();
        } catch (Exception e) {
            wrapperReportMessage(e, response, serverBodyBytes, rsaPublicKeyInfo);
            e.printStackTrace();
            return response;
        }
    }

    /**
     * Reports nothing when no reporter is set or the key info is missing. The stack trace becomes
     * one string with each frame followed by a pipe.
     */
    private void wrapperReportMessage(Exception e, Response response, byte[] serverBodyBytes,
                                      RSAPublicKeyInfo rsaPublicKeyInfo) {
        if (mExceptionReporter == null || response == null || rsaPublicKeyInfo == null
                || rsaPublicKeyInfo.rsaPublicKey == null) {
            return;
        }

        Map<String, Object> report = new HashMap<>();
        StringBuilder crash = new StringBuilder();

        if (e != null) {
            StackTraceElement[] stacks = e.getStackTrace();
            for (int i = 0; i < stacks.length; i++) {
                crash.append(stacks[i].toString()).append("|");
            }
        }

        String requestHeaders = response.request().headers().toString();
        String responseHeaders = "";
        if (response.headers() != null) {
            responseHeaders = response.headers().toString();
        }
        String responseStr = response.toString();

        // AES key、iv和secret key只上报SHA-256摘要，不上报明文
        report.put("H_AESIV", digest(EncryptHelper.getInstance().getAESIV()));
        report.put("H_AESKey", digest(EncryptHelper.getInstance().getAESKey()));
        report.put("H_AESSecretKey", digest(EncryptHelper.getInstance().getAESSecretKey()));
        report.put("H_AESKeyID", EncryptHelper.getInstance().getAESKeyID());
        report.put("H_RsaPublicKey", rsaPublicKeyInfo.rsaPublicKey.toString());
        report.put("H_CertificatePath", rsaPublicKeyInfo.certificatePathInfo);
        report.put("H_RequestHeaders", requestHeaders);
        report.put("H_ResponseHeaders", responseHeaders);
        report.put("H_Response", responseStr);
        report.put("H_Crash", crash.toString());

        // Present only if the body was read before any failure; sent as Base64 without line
        // breaks.
        if (serverBodyBytes != null) {
            report.put("H_ServerBodyBytes", Base64.encodeToString(serverBodyBytes, Base64.NO_WRAP));
        }

        mExceptionReporter.callbackException(report);
    }

    /**
     * Base64 of the SHA-256 hash; any failure yields an empty string instead of an exception.
     */
    private static String digest(byte[] bytes) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    protected abstract String getProtocolVersion();

    /**
     * For unencrypted sends, removes X-MI-XFLAG and X-MI-XKEY, including ones the caller set, and
     * rebuilds the request only when one of them was present; encrypted sends go through
     * unchanged.
     */
    private Response chainProceed(Chain chain, Request request, boolean needEncrypt)
            throws IOException {
        if (!needEncrypt) {
            Set<String> headerKeys = request.headers().names();
            Request.Builder builder = null;
            if (headerKeys.contains(X_MI_XFLAG)) {
                builder = request.newBuilder().removeHeader(X_MI_XFLAG);
            }
            if (headerKeys.contains(X_MI_XKEY)) {
                builder = builder != null ? builder : request.newBuilder();
                builder.removeHeader(X_MI_XKEY);
            }
            if (builder != null) {
                request = builder.build();
            }
        }
        return chain.proceed(request);
    }

    /**
     * 判断当前请求是否需要加密
     * 1. HTTPS
     * 2. GET, POST请求
     * 3. 加密flag要求加密
     */
    private boolean checkIsNeedEncrypt(Request request) {
        if (!request.isHttps()) {
            return false;
        }
        if (!GET.equalsIgnoreCase(request.method()) && !POST.equalsIgnoreCase(request.method())) {
            return false;
        }
        // The base getRequestEncryptFlag never returns UNKNOWN, so REQ_1_RESP_1 passes
        // unconditionally, REQ_0_RESP_0 always stops here and REQ_1_RESP_0 defers to the subclass.
        int flag = getRequestEncryptFlag(request);
        if (flag == REQ_0_RESP_0) {
            return false;
        }
        if (flag == REQ_1_RESP_0 && !checkRequestNeedEncrypt(request)) {
            return false;
        }
        return true;
    }

    /**
     * 加密flag为REQ_1_RESP_0时，判断请求是否需要加密
     *
     * @return true:需要加密
     */
    protected abstract boolean checkRequestNeedEncrypt(Request request);

    /**
     * 判断当前请求的response是否需要解密
     * 1. response header中的flag为REQ_1_RESP_1
     * 2. response中有body
     */
    private boolean checkIsNeedDecrypt(Response response) {
        // A missing or unrecognized response flag counts as UNKNOWN, so such a body is passed
        // through untouched.
        if (getResponseDecryptFlag(response) != REQ_1_RESP_1) {
            return false;
        }
        return HttpHeaders.hasBody(response);
    }

    /**
     * Pairs the first certificate's RSA key with a text dump of the whole peer chain; the dump is
     * read only by wrapperReportMessage.
     */
    private static class RSAPublicKeyInfo {
        private String certificatePathInfo;
        private RSAPublicKey rsaPublicKey;

        private RSAPublicKeyInfo(Certificate[] certificates, RSAPublicKey rsaPublicKey) {
            this.certificatePathInfo = dumpCertificatePathInfo(certificates);
            this.rsaPublicKey = rsaPublicKey;
        }

        /**
         * Each entry gets a ---Certs[i]--- line, then issuer and subject for X.509 certificates,
         * then the public key text; null input gives an empty string.
         */
        private static String dumpCertificatePathInfo(Certificate[] certificates) {
            StringBuilder info = new StringBuilder();

            if (certificates != null) {
                for (int i = 0; i < certificates.length; i++) {
                    Certificate certificate = certificates[i];
                    info.append("---Certs[").append(i).append("]").append("---\n");

                    if (certificate instanceof X509Certificate) {
                        X509Certificate x509Certificate = (X509Certificate) certificate;

                        info.append(x509Certificate.getIssuerX500Principal().toString());
                        info.append("\n");
                        info.append(x509Certificate.getSubjectX500Principal().toString());
                        info.append("\n");
                    }

                    info.append(certificate.getPublicKey().toString());
                    info.append("\n");
                }
            }

            return info.toString();
        }
    }

    /**
     * Any exception, such as a missing connection, a non-SSL socket, an unverified peer or a
     * non-RSA key in the first certificate, is printed and turned into null.
     */
    private RSAPublicKeyInfo getRSAPublicKeyInfo(Connection connection) {
        try {
            SSLSocket sslSocket = (SSLSocket) connection.socket();
            SSLSession sslSession = sslSocket.getSession();
            Certificate[] peerCertificates = sslSession.getPeerCertificates();
            // 获取公钥
            Certificate certificate = peerCertificates[0];
            PublicKey publicKey = certificate.getPublicKey();
            return new RSAPublicKeyInfo(peerCertificates, (RSAPublicKey) publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Never returns UNKNOWN. Example: a header value of 3 is unlisted and ignored, so a host in
     * the domain list yields 1, and any other host falls to the default, 1 or 4.
     */
    protected int getRequestEncryptFlag(Request request) {
        // 先判断请求header中的flag是否指定了加密方式
        String xflag = request.header(X_MI_XFLAG);
        int flag = encryptFlagStringToInt(xflag);
        if (flag != UNKNOWN) {
            return flag;
        }
        // 再根据是否在默认加密的域名列表中来判断请求是否需要加密
        HttpUrl httpUrl = request.url();
        if (httpUrl != null && isInEncryptDomainList(httpUrl.host())) {
            return REQ_1_RESP_1;
        }
        // 最后返回根据项目是否默认采用加密请求参数
        return mIsDefaultEncrypt ? REQ_1_RESP_1 : REQ_0_RESP_0;
    }

    /**
     * Plain suffix test on the host: an entry host.com matches both api.host.com and host.com
     * itself. An empty host or an empty list means no match.
     */
    private boolean isInEncryptDomainList(String host) {
        if (TextUtils.isEmpty(host) || mEncryptDomainList == null || mEncryptDomainList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < mEncryptDomainList.size(); i++) {
            if (host.endsWith(mEncryptDomainList.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取Response header内的解密flag
     */
    private int getResponseDecryptFlag(Response response) {
        String xflag = response.header(X_MI_XFLAG);
        return encryptFlagStringToInt(xflag);
    }

    /**
     * Empty or non-numeric text and any number other than 1, 2 or 4 map to UNKNOWN; for example 3
     * and abc both give 0.
     */
    private int encryptFlagStringToInt(String xflag) {
        if (TextUtils.isEmpty(xflag)) return UNKNOWN;
        int encryptFlag = UNKNOWN;
        try {
            encryptFlag = Integer.parseInt(xflag);
        } catch (Exception ignore) {
        }
        switch (encryptFlag) {
            case REQ_1_RESP_1:
                return REQ_1_RESP_1;
            case REQ_1_RESP_0:
                return REQ_1_RESP_0;
            case REQ_0_RESP_0:
                return REQ_0_RESP_0;
            default:
                return UNKNOWN;
        }
    }

}
