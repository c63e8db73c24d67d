// Stand-in for the endpoint that the push library posts to, which lies outside this project.
// It prints each payload it receives and answers 200 with that payload, or 400 to an empty one.
// Run: java stubs/endpoint/PushEndpoint.java PORT [KEYSTORE PASSWORD]
// Without a key store it serves plain HTTP; with one, HTTPS that requires a client certificate
// and trusts the certificates in that same key store. It listens on localhost only.
package endpoint;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class PushEndpoint
{
    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("listening on port " + server.getAddress().getPort());
    }

    // starts the endpoint on the given port (0 picks a free one); keyStoreFile null means plain HTTP
    public static HttpServer start(int port, String keyStoreFile, String password) throws Exception
    {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keyStoreFile == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore keyStore = KeyStore.getInstance("jks");
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    params.setNeedClientAuth(true);
                }
            });
            server = httpsServer;
        }
        server.createContext("/", PushEndpoint::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException
    {
        byte[] payload = exchange.getRequestBody().readAllBytes();
        if (payload.length == 0) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            System.out.println(new String(payload, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, payload.length);
            exchange.getResponseBody().write(payload);
        }
        exchange.close();
    }
}
