// Example: pushes the contents of a file to an endpoint and prints the answer.
// Run: java -cp target/classes example/PushExample.java URL PAYLOAD_FILE
//      [KEYSTORE KEYSTORE_PASSWORD TRUSTSTORE TRUSTSTORE_PASSWORD CIPHER_SUITES PROTOCOLS [VERIFY_HOSTNAME]]
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import epri.oadr.httppush.HttpPush;
import epri.oadr.httppush.HttpPushException;
import epri.oadr.httppush.OADRSSLSocketFactory;

/**
 * Takes URL and payload file, then optionally six TLS settings and a hostname flag.
 */
public class PushExample
{
    public static void main(String[] args) throws Exception
    {
        OADRSSLSocketFactory socketFactory = null;
        // A socket factory is built only when all six TLS settings are given; with fewer, null
        // goes to HttpPush.
        if (args.length >= 8)
            socketFactory = new OADRSSLSocketFactory(args[2], args[3], args[4], args[5], args[6], args[7]);
        // Hostname checking stays on unless a ninth argument equals "false" in any case, so
        // "FALSE" turns it off and "no" leaves it on.
        boolean verifyHostname = args.length < 9 || !args[8].equalsIgnoreCase("false");
        String payload = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);

        try {
            System.out.println(new HttpPush(socketFactory, verifyHostname).post(args[0], payload));
        } catch (HttpPushException e) {
            // A non-OK answer prints its status code and message to standard error, then exits
            // with status 1.
            System.err.println(e.getResponseCode() + " " + e.getResponseMessage());
            System.exit(1);
        }
    }
}
