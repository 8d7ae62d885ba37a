/*
 * Starts a local HTTPS encryption gateway and sends one request through each interceptor. A base
 * client is built to trust only the gateway's certificate, and two clients are derived from it:
 * one adds the V1 interceptor and sends a JSON POST, and the other adds the V2 interceptor and
 * sends a GET that carries a Cookie. For each call it prints the status, the X-MI-XFLAG answer
 * header and the decrypted body. The gateway is shut down in finally, even when a call throws.
 */
package com.mi.encrypt.example;

import com.mi.encrypt.okhttp.EncryptInterceptorV1;
import com.mi.encrypt.okhttp.EncryptInterceptorV2;

import gateway.EncryptGateway;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;

/**
 * 向本地加密网关发送一个V1 POST请求和一个V2 GET请求，打印解密后的应答（网关的回显）
 */
public class EncryptExample {

    public static void main(String[] args) throws Exception {
        EncryptGateway gateway = new EncryptGateway();
        gateway.start();
        // The gateway creates its certificate when the gateway object is built, so the client has
        // to trust exactly these handshake certificates; with the platform defaults the TLS
        // handshake to localhost would fail.
        HandshakeCertificates certificates = gateway.clientCertificates();
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager())
                .build();
        try {
            // newBuilder keeps the base client's TLS settings and connection pool. A network
            // interceptor sits below OkHttp's own bridge, so it sees the request in the form it is
            // about to be written to the socket.
            OkHttpClient v1Client = client.newBuilder()
                    .addNetworkInterceptor(new EncryptInterceptorV1.Builder()
                            .setDefaultEncrypt(true)
                            .build())
                    .build();
            Request v1Request = new Request.Builder()
                    .url(gateway.url("/v1/echo"))
                    .post(RequestBody.create(MediaType.parse("application/json"), "{\"hello\":\"v1\"}"))
                    .build();
            print("V1", v1Client, v1Request);

            // Cookie is named for encryption and r as a query key to keep. The test suite expects
            // such a GET to go out as a POST with only r=1 left in the URL and no plain Cookie
            // header.
            OkHttpClient v2Client = client.newBuilder()
                    .addNetworkInterceptor(new EncryptInterceptorV2.Builder()
                            .setEncryptHeaderKeys(new String[]{"Cookie"})
                            .setReservedQueryKeys(new String[]{"r"})
                            .setDefaultEncrypt(true)
                            .build())
                    .build();
            Request v2Request = new Request.Builder()
                    .url(gateway.url("/v2/echo?r=1&user=mi"))
                    .header("Cookie", "session=42")
                    .build();
            print("V2", v2Client, v2Request);
        } finally {
            gateway.shutdown();
        }
    }

    private static void print(String protocol, OkHttpClient client, Request request) throws Exception {
        // try-with-resources closes the response and so frees the connection; body().string()
        // reads the whole body and can be called only once.
        try (Response response = client.newCall(request).execute()) {
            System.out.println(protocol + " " + response.code() + " X-MI-XFLAG="
                    + response.header("X-MI-XFLAG") + ": " + response.body().string());
        }
    }
}
