/*
 * Sends an XML payload by HTTP POST to a given URL and returns the response body as a UTF-8
 * string. For https locations it can install a caller-supplied socket factory, and when hostname
 * checking is switched off, a verifier that accepts any host name. A response other than 200 ends
 * the call with an HttpPushException that holds the connection. The last connection opened is
 * kept, so a caller can inspect it after post returns or throws.
 */
package epri.oadr.httppush;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpPush
{
    private OADRSSLSocketFactory m_socketFactory;
    /**
     * Replaced on every post call; getConnection returns whichever connection was opened last.
     */
    private HttpURLConnection m_connection;
    private boolean m_verifyHostname;

    public HttpPush(OADRSSLSocketFactory socketFactory, boolean verifyHostname)
    {
        m_socketFactory = socketFactory;
        m_verifyHostname = verifyHostname;
    }

    public String post(String location, String payload) throws IOException, HttpPushException
    {
        URL url = new URL(location);

        m_connection = (HttpURLConnection) url.openConnection();

        // The HttpsURLConnection cast below only holds for https URLs, so this prefix check guards
        // it; a plain http location skips all TLS setup.
        if (location.startsWith("https://")) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) m_connection;

            // hostname checking is optional and turned off on request
            if (!m_verifyHostname) {
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }

            // With a null factory the connection keeps its default socket factory.
            if (m_socketFactory != null) {
                httpsConnection.setSSLSocketFactory(m_socketFactory);
            }
        }

        m_connection.setRequestMethod("POST");
        m_connection.setDoOutput(true);
        m_connection.setRequestProperty("Content-Type", "application/xml");
        m_connection.connect();

        OutputStream outputStream = m_connection.getOutputStream();

        outputStream.write(payload.getBytes());

        // Reading the status sends the written body and waits for the answer; any code other than
        // 200, including other 2xx codes, throws.
        if (m_connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new HttpPushException(m_connection);

        InputStream inputStream = m_connection.getInputStream();

        // an answer that declares no length is read to its end
        if (m_connection.getContentLength() < 0)
            return new String(inputStream.readAllBytes(), "UTF-8");

        if (m_connection.getContentLength() == 0)
            return "";

        // With a declared length, say 120, a 120-byte buffer is filled by repeated reads, because
        // one read may return fewer bytes than were asked for.
        byte[] result = new byte[m_connection.getContentLength()];
        int offset = 0;
        while (offset < result.length) {
            int count = inputStream.read(result, offset, result.length - offset);
            // If the stream ends early, the unfilled tail of the buffer stays zero and is still
            // decoded into the string.
            if (count < 0)
                break;
            offset += count;
        }
        return new String(result, "UTF-8");
    }

    public HttpURLConnection getConnection()
    {
        return m_connection;
    }

}
