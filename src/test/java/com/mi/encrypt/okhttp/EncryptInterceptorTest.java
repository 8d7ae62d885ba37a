/*
 * Drives EncryptInterceptorV1 and V2 through real HTTPS calls to a local gateway, which decrypts
 * what it receives, echoes the recovered request as JSON and encrypts its answer when asked. Each
 * test starts the gateway in setUp and stops it in tearDown. The helpers build a client that
 * trusts the gateway's certificate and runs the interceptor under test as a network interceptor;
 * echo checks for status 200 and the expected X-MI-XFLAG before it parses the body. The tests
 * cover what is encrypted, the V2 JSON envelope, plain and gzipped answers, the choice of what to
 * encrypt, and reports sent to an ExceptionReporter.
 */
package com.mi.encrypt.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.mi.encrypt.EncryptHelper;

import gateway.EncryptGateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptInterceptorTest {
    private static final MediaType TEXT = MediaType.parse("text/plain");

    /**
     * Kept in a field, so JUnit, which creates a new test instance per method, gives each test its
     * own gateway and certificate.
     */
    private final EncryptGateway mGateway = new EncryptGateway();

    @Before
    public void setUp() throws Exception {
        mGateway.start();
    }

    @After
    public void tearDown() throws Exception {
        mGateway.shutdown();
    }

    /**
     * Takes the certificates as a parameter so the failure test can point a client at another
     * server that has its own certificate.
     */
    private OkHttpClient client(HandshakeCertificates certificates, EncryptInterceptor interceptor) {
        return new OkHttpClient.Builder()
                .sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager())
                .addNetworkInterceptor(interceptor)
                .build();
    }

    private OkHttpClient client(EncryptInterceptor interceptor) {
        return client(mGateway.clientCertificates(), interceptor);
    }

    private static Request.Builder post(String url, String body) {
        return new Request.Builder().url(url).post(RequestBody.create(TEXT, body));
    }

    /** 网关的回显；应答头X-MI-XFLAG为null时请求未被加密 */
    private static JSONObject echo(OkHttpClient client, Request request, String expectedFlag) throws Exception {
        try (Response response = client.newCall(request).execute()) {
            String body = response.body().string();
            // The body is passed as the assertion message, so when the status is not 200 the
            // failure shows the server's text.
            assertEquals(body, 200, response.code());
            assertEquals(expectedFlag, response.header("X-MI-XFLAG"));
            return new JSONObject(body);
        }
    }

    @Test
    public void v1EncryptsPostBody() throws Exception {
        OkHttpClient client = client(new EncryptInterceptorV1.Builder().setDefaultEncrypt(true).build());
        // Expects flag 1 back on the answer, and an echo holding the method, query and body that
        // the gateway recovered; V1 leaves a=b in the URL, so the query there is still a=b.
        JSONObject echo = echo(client, post(mGateway.url("/v1?a=b").toString(), "hello").build(), "1");
        assertEquals("POST", echo.getString("method"));
        assertEquals("a=b", echo.getString("query"));
        assertEquals("hello", echo.getString("body"));
    }

    @Test
    public void v2WrapsRequestInJsonAndSendsSdkVersion() throws Exception {
        // X-MI-XVERSION is listed among the headers to encrypt, so the version header that the
        // interceptor adds is expected inside the envelope next to Cookie.
        OkHttpClient client = client(new EncryptInterceptorV2.Builder()
                .setEncryptHeaderKeys(new String[]{"Cookie", "X-MI-XVERSION"})
                .setReservedQueryKeys(new String[]{"r"})
                .setDefaultEncrypt(true)
                .build());
        Request request = new Request.Builder()
                .url(mGateway.url("/v2?r=1&user=mi"))
                .header("Cookie", "session=42")
                .header("Accept", "*/*")
                .build();
        JSONObject echo = echo(client, request, "1");
        // The request line shows what went over the wire: the GET became a POST and only the
        // reserved key r stayed in the URL, while the real method and the full query are expected
        // to come from the envelope.
        assertTrue(echo.getString("requestLine"), echo.getString("requestLine").startsWith("POST /v2?r=1 "));
        assertEquals("GET", echo.getString("method"));
        assertEquals("r=1&user=mi", echo.getString("query"));
        JSONObject headers = echo.getJSONObject("headers");
        // Accept is not listed for encryption, so the envelope must hold exactly two headers,
        // Cookie and X-MI-XVERSION.
        assertEquals(2, headers.length());
        assertEquals("session=42", headers.getJSONArray("Cookie").getString(0));
        assertEquals("2.4", headers.getJSONArray("X-MI-XVERSION").getString(0));
        // A GET has no body, so the envelope's body decodes to an empty string.
        assertEquals("", echo.getString("body"));
        // 已加密的header不再明文发送
        try (Response response = client.newCall(request).execute()) {
            Request sent = response.networkResponse().request();
            assertNull(sent.header("Cookie"));
            // The V2 interceptor is expected to mark the request as protocol 2.
            assertEquals("2", sent.header("X-MI-XPROTOCOL"));
        }
    }

    @Test
    public void decryptsPlainAndGzippedAnswers() throws Exception {
        OkHttpClient client = client(new EncryptInterceptorV1.Builder().setDefaultEncrypt(true).build());
        String url = mGateway.url("/answer").toString();
        // With null, no Accept-Encoding is set, so OkHttp's bridge asks for gzip and the gateway
        // compresses the encrypted answer; with identity the answer stays uncompressed. Both runs
        // expect the same decrypted JSON, a flag of 1 and no Content-Encoding.
        for (String acceptEncoding : new String[]{null, "identity"}) {
            Request.Builder request = post(url, "body " + acceptEncoding);
            if (acceptEncoding != null) {
                request.header("Accept-Encoding", acceptEncoding);
            }
            try (Response response = client.newCall(request.build()).execute()) {
                assertEquals("1", response.header("X-MI-XFLAG"));
                assertNull(response.header("Content-Encoding"));
                String body = response.body().string();
                assertEquals("body " + acceptEncoding, new JSONObject(body).getString("body"));
                // Content-Length must describe the decrypted text, not the cipher text that
                // arrived. length() counts chars, which equals bytes here because the echoed JSON
                // is ASCII, for example "body null".
                assertEquals(String.valueOf(body.length()), response.header("Content-Length"));
            }
        }
    }

    @Test
    public void choosesWhatToEncrypt() throws Exception {
        // A V1 client with default encryption on, reused for the flag cases below and for the
        // plain HTTP case.
        OkHttpClient byDefault = client(new EncryptInterceptorV1.Builder().setDefaultEncrypt(true).build());
        String url = mGateway.url("/choose").toString();
        // 请求自带的flag优先
        assertEquals("plain", echo(byDefault, post(url, "plain").header("X-MI-XFLAG", "4").build(), null)
                .getString("body"));
        // 请求只加密，应答不加密
        assertEquals("sealed", echo(byDefault, post(url, "sealed").header("X-MI-XFLAG", "2").build(), "2")
                .getString("body"));
        // V1的GET请求flag为2时不加密
        echo(byDefault, new Request.Builder().url(url).header("X-MI-XFLAG", "2").build(), null);
        // 只有GET和POST被加密
        echo(byDefault, new Request.Builder().url(url).put(RequestBody.create(TEXT, "put")).build(), null);

        // 无法识别的flag按加密域名列表判断，不在列表中时按默认值
        OkHttpClient byDomain = client(new EncryptInterceptorV1.Builder()
                .setEncryptDomainList(Collections.singletonList("localhost"))
                .build());
        // abc is not a known flag, so the domain list decides. The gateway is bound to localhost,
        // which is on the list, so the request is encrypted and flag 1 comes back.
        echo(byDomain, post(url, "x").header("X-MI-XFLAG", "abc").build(), "1");
        OkHttpClient otherDomain = client(new EncryptInterceptorV1.Builder()
                .setEncryptDomainList(Collections.singletonList("example.com"))
                .build());
        // No flag is set, the host is not on the list and setDefaultEncrypt is never called; the
        // test expects the request to go unencrypted, so no flag is echoed.
        echo(otherDomain, post(url, "x").build(), null);

        // HTTP请求不加密，并去掉X-MI-XFLAG和X-MI-XKEY
        MockWebServer plainServer = new MockWebServer();
        // Without useHttps, MockWebServer serves plain HTTP, which is the case the interceptor
        // must leave unencrypted.
        plainServer.enqueue(new MockResponse().setBody("plain answer"));
        plainServer.start();
        try {
            Request request = post(plainServer.url("/").toString(), "plain")
                    .header("X-MI-XFLAG", "1")
                    .header("X-MI-XKEY", "key")
                    .build();
            try (Response response = byDefault.newCall(request).execute()) {
                assertEquals("plain answer", response.body().string());
            }
            // takeRequest returns what the server actually received, so the missing headers and
            // the plain body show that the interceptor removed them before sending.
            RecordedRequest recorded = plainServer.takeRequest();
            assertNull(recorded.getHeader("X-MI-XFLAG"));
            assertNull(recorded.getHeader("X-MI-XKEY"));
            assertEquals("plain", recorded.getBody().readUtf8());
        } finally {
            plainServer.shutdown();
        }
    }

    @Test
    public void reportsDecryptedAnswersAndFailures() throws Exception {
        // Collects, in order, every map passed to the reporter.
        final List<Map<String, Object>> reports = new ArrayList<>();
        EncryptInterceptor interceptor = new EncryptInterceptorV2.Builder()
                .setDefaultEncrypt(true)
                .setExceptionReporter(new EncryptInterceptor.ExceptionReporter() {
                    @Override
                    public void callbackException(Map<String, Object> report) {
                        reports.add(report);
                    }
                })
                .build();
        echo(client(interceptor), post(mGateway.url("/report").toString(), "ok").build(), "1");
        // A clean decryption is reported too, with an empty H_Crash, so exactly one report is
        // expected after the first call.
        assertEquals(1, reports.size());
        assertEquals(EncryptHelper.getInstance().getAESKeyID(), reports.get(0).get("H_AESKeyID"));
        assertEquals("", reports.get(0).get("H_Crash"));
        // 上报中没有明文的AES key、iv和secret key
        EncryptHelper helper = EncryptHelper.getInstance();
        // The Base64 form of the key, the IV or the whole secret must not appear anywhere in the
        // report's text.
        for (byte[] secret : new byte[][]{helper.getAESKey(), helper.getAESIV(), helper.getAESSecretKey()}) {
            assertFalse(reports.get(0).toString().contains(Base64.encodeToString(secret, Base64.NO_WRAP)));
        }

        // 应答声明已加密，但body不是密文：返回原始应答，H_Crash记录异常堆栈
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .rsa2048()
                .build();
        // A second HTTPS server with its own certificate answers with flag 1 but a body that is
        // not AES cipher text, so decryption of the answer must fail.
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.enqueue(new MockResponse().setHeader("X-MI-XFLAG", "1").setBody("no cipher text"));
        server.start();
        try {
            HandshakeCertificates trust = new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate.certificate())
                    .build();
            Request request = post(server.url("/").toString(), "ok").build();
            try (Response response = client(trust, interceptor).newCall(request).execute()) {
                // On that failure the interceptor is expected to return the raw answer body rather
                // than throw.
                assertEquals("no cipher text", response.body().string());
            }
            // The request was still encrypted, so the interceptor sent an X-MI-XKEY header even
            // though the answer could not be decrypted.
            assertNotNull(server.takeRequest().getHeader("X-MI-XKEY"));
        } finally {
            server.shutdown();
        }
        // The failed decryption adds a second report, which carries the stack trace in H_Crash and
        // the server's body bytes.
        assertEquals(2, reports.size());
        assertFalse(((String) reports.get(1).get("H_Crash")).isEmpty());
        assertNotNull(reports.get(1).get("H_ServerBodyBytes"));
    }
}
