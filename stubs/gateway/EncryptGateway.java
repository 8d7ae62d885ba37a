/*
 * Stand-in for the encryption gateway server: the apps' own backend, which holds the private key of
 * its TLS certificate, opens X-MI-XKEY, decrypts what EncryptInterceptorV1 and V2 send and answers
 * encrypted. It answers each request with an echo of the request it recovered.
 */
package gateway;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.GzipSink;

import org.json.JSONObject;

public class EncryptGateway {
    private final HeldCertificate mCertificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .rsa2048()
            .build();
    private final MockWebServer mServer = new MockWebServer();

    public EncryptGateway() {
        mServer.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(mCertificate)
                .build()
                .sslSocketFactory(), false);
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return echo(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
                }
            }
        });
    }

    public void start() throws IOException {
        mServer.start(InetAddress.getByName("localhost"), 0);
    }

    public HttpUrl url(String path) {
        return mServer.url(path);
    }

    public HandshakeCertificates clientCertificates() {
        return new HandshakeCertificates.Builder()
                .addTrustedCertificate(mCertificate.certificate())
                .build();
    }

    public void shutdown() throws IOException {
        mServer.shutdown();
    }

    private MockResponse echo(RecordedRequest request) throws Exception {
        JSONObject echo = new JSONObject()
                .put("requestLine", request.getRequestLine())
                .put("method", request.getMethod())
                .put("query", request.getRequestUrl().encodedQuery())
                .put("headers", new JSONObject());
        byte[] body = request.getBody().readByteArray();
        String xkey = request.getHeader("X-MI-XKEY");
        String xflag = request.getHeader("X-MI-XFLAG");
        byte[] secret = null;
        if (xkey != null) {
            // 前32个字符为key id，其后为RSA公钥加密后的AES Secret key的Base64
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, mCertificate.keyPair().getPrivate());
            secret = rsa.doFinal(Base64.getDecoder().decode(xkey.substring(32)));
            if (body.length > 0) {
                body = aes(Cipher.DECRYPT_MODE, secret, body);
            }
            if ("2".equals(request.getHeader("X-MI-XPROTOCOL"))) {
                JSONObject envelope = new JSONObject(new String(body, StandardCharsets.UTF_8));
                echo.put("method", envelope.getString("method"))
                        .put("query", envelope.opt("query"))
                        .put("headers", envelope.getJSONObject("headers"));
                body = Base64.getDecoder().decode(envelope.getString("body"));
            }
        }
        echo.put("body", new String(body, StandardCharsets.UTF_8));

        byte[] answer = echo.toString().getBytes(StandardCharsets.UTF_8);
        if (secret != null && "1".equals(xflag)) {
            answer = aes(Cipher.ENCRYPT_MODE, secret, answer);
        }
        MockResponse response = new MockResponse();
        if (xflag != null) {
            response.setHeader("X-MI-XFLAG", xflag);
        }
        Buffer buffer = new Buffer().write(answer);
        String acceptEncoding = request.getHeader("Accept-Encoding");
        if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
            Buffer gzipped = new Buffer();
            GzipSink gzip = new GzipSink(gzipped);
            gzip.write(buffer, buffer.size());
            gzip.close();
            buffer = gzipped;
            response.setHeader("Content-Encoding", "gzip");
        }
        return response.setBody(buffer);
    }

    private static byte[] aes(int mode, byte[] secret, byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(secret, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(secret, 16, 32)));
        return cipher.doFinal(bytes);
    }
}
