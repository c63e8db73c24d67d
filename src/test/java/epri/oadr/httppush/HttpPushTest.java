/*
 * Starts a PushEndpoint on a free loopback port for each test and stops it afterwards, then posts
 * through HttpPush over plain HTTP and mutual TLS. The tests check the echoed payload, the
 * negotiated cipher suite, hostname checking, a 400 answer raised as HttpPushException, and a
 * failed handshake from a factory limited to TLSv1.1.
 */
package epri.oadr.httppush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import endpoint.PushEndpoint;

class HttpPushTest
{
    private static final String KEY_STORE = "stubs/endpoint.jks";
    private static final String PASSWORD = "changeit";
    private static final String CIPHER_SUITE = "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256";
    private static final String PAYLOAD = "<oadrPayload>event</oadrPayload>";

    private HttpServer m_server;

    @AfterEach
    void stopServer()
    {
        // Every test must call startServer first, because m_server is stopped here without a null
        // check.
        m_server.stop(0);
    }

    private String startServer(String scheme, String host) throws Exception
    {
        m_server = PushEndpoint.start(0, scheme.equals("https") ? KEY_STORE : null, PASSWORD);
        return scheme + "://" + host + ":" + m_server.getAddress().getPort() + "/push";
    }

    private static OADRSSLSocketFactory socketFactory(String protocols) throws Exception
    {
        // The same key store file and password fill both key and trust positions, matching the
        // endpoint, which trusts its own key store.
        return new OADRSSLSocketFactory(KEY_STORE, PASSWORD, KEY_STORE, PASSWORD, CIPHER_SUITE, protocols);
    }

    @Test
    void postsOverPlainHttp() throws Exception
    {
        String url = startServer("http", "localhost");
        assertEquals(PAYLOAD, new HttpPush(null, true).post(url, PAYLOAD));

        // an answer sent in chunks declares no length
        m_server.createContext("/chunked", exchange -> {
            // A length of 0 selects chunked encoding with no Content-Length, so post must read the
            // answer until the stream ends.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(PAYLOAD.getBytes());
            exchange.close();
        });
        assertEquals(PAYLOAD, new HttpPush(null, true).post(url.replace("push", "chunked"), PAYLOAD));
    }

    @Test
    void postsOverMutualTlsWithTheConfiguredCipherSuite() throws Exception
    {
        String url = startServer("https", "localhost");
        HttpPush push = new HttpPush(socketFactory("TLSv1.2"), true);

        assertEquals(PAYLOAD, push.post(url, PAYLOAD));
        // The connection is read after post to see the suite actually negotiated.
        assertEquals(CIPHER_SUITE, ((HttpsURLConnection) push.getConnection()).getCipherSuite());
    }

    @Test
    void hostnameCheckRejectsAMismatchedNameUnlessTurnedOff() throws Exception
    {
        // the certificate names localhost only; the rejected push goes first, before any connection is kept alive
        String url = startServer("https", "127.0.0.1");
        // With checking on, the name mismatch surfaces as SSLException; with it off, the same URL
        // succeeds.
        assertThrows(SSLException.class, () -> new HttpPush(socketFactory("TLSv1.2"), true).post(url, PAYLOAD));
        assertEquals(PAYLOAD, new HttpPush(socketFactory("TLSv1.2"), false).post(url, PAYLOAD));
    }

    @Test
    void nonOkAnswerThrowsHttpPushException() throws Exception
    {
        String url = startServer("http", "localhost");
        // An empty body makes the endpoint answer 400 with no body, and the code and reason phrase
        // must come back on the exception.
        HttpPushException e = assertThrows(HttpPushException.class, () -> new HttpPush(null, true).post(url, ""));
        assertEquals(400, e.getResponseCode());
        assertEquals("Bad Request", e.getResponseMessage());
    }

    @Test
    void factoryHoldsToItsProtocols() throws Exception
    {
        String url = startServer("https", "localhost");
        // The same server accepts TLSv1.2 in the other tests, so this failure shows the factory's
        // protocol list is applied.
        assertThrows(SSLException.class, () -> new HttpPush(socketFactory("TLSv1.1"), true).post(url, PAYLOAD));
    }
}
