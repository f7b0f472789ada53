/*
 * Sends HTTP GET and POST requests with Apache HttpClient and returns the response body as text,
 * and checks host reachability through InetAddress. Each request opens a fresh default client that
 * try-with-resources closes afterwards, so calls share no connection state. Network failures are
 * logged under the Grabber class's logger and reach callers as a null result.
 */
package soldafen.grabber.util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import soldafen.grabber.Grabber;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class NetworkUtils {
    public static String sendGet(String url, Header[] headers) throws Exception {
        String bodyAsString = null;

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeaders(headers);
            CloseableHttpResponse response = client.execute(httpGet);
            // The body is read whatever the status code, so an error page is returned like a
            // normal reply.
            bodyAsString = EntityUtils.toString(response.getEntity());
            
        } catch (IOException ex) {
            Logger.getLogger(Grabber.class.getName()).log(Level.SEVERE, null, ex);
        }
        return bodyAsString;
    }

    public static String sendPost(String url, String params, Header[] headers) {
        String bodyAsString = null;

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);

            // params goes out verbatim as the request body, and setHeaders replaces any headers
            // already on the request with the given array.
            httpPost.setEntity(new StringEntity(params));
            httpPost.setHeaders(headers);
            CloseableHttpResponse response = client.execute(httpPost);
            // Only a 200 reply yields a body; any other status is printed to standard error and
            // the method returns null, as it does after an IOException.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                bodyAsString = EntityUtils.toString(response.getEntity());
            else
                System.err.println("DEBUG - Status code : " + response.getStatusLine().getStatusCode());

        } catch (IOException ex) {
            Logger.getLogger(Grabber.class.getName()).log(Level.SEVERE, null, ex);
        }
        return bodyAsString;
    }

    /**
     * Checks whether the given host answers within 10 seconds.
     *
     * @param ip ip of machine to contact
     * @return true if the host is reachable, false otherwise or on error
     */
    public static boolean ping(String ip) {
        boolean reachable = false;
        
        try {
            InetAddress address = InetAddress.getByName(ip);
            // Unknown host names also end in the catch, so they report false just like a timeout.
            reachable = address.isReachable(10000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reachable;
    }
}
