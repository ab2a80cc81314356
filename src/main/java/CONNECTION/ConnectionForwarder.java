/*
 * Serves one proxied video request on its own thread. run takes the request's query as the video
 * URL, gets the shared YTURL from LinksManager and picks the first link in Configuration.tp order.
 * It opens that link through Configuration.proxy with the client's headers, then returns the
 * upstream status, headers and a Content-Disposition name before streaming the body. Once links
 * exist it is registered with ConnectionManager; missing links or an upstream 4xx make it
 * re-extract the links and try again.
 */
package CONNECTION;

import CONFIG.Configuration;
import CONFIG.LinksManager;

import GUI.GUI_2;

import YOUTUBE.VideoFormats;
import YOUTUBE.YTURL;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectionForwarder extends Thread {

    private HttpExchange httpExchange;
    private InputStream is = null;
    private OutputStream os = null;
    private YTURL ytURL = null;
    private boolean isDownloading = false;
    private long lastActivityTime = 0L;
    private long idleTime = 10000L;
    public ConnectionForwarder(HttpExchange httpExchange) {
        this.httpExchange = httpExchange;
    }

    public String getHost(String sURL) {
        Pattern hostRegex = Pattern.compile("^(?:Http(?:s?)://)?((?:.*)\\.(youtube)\\..{2,5})/", Pattern.CASE_INSENSITIVE);
        Matcher m = hostRegex.matcher(sURL);
        if (m.lookingAt()) {
            return m.group(1);
        }
        return null;
    }
    public void copyHeaders(Headers fromHeaders, URLConnection toConnection) {
        for (Map.Entry<String, List<String>> entry : fromHeaders.entrySet()) {
            // Headers stores names with only the first letter capitalised, so this exact spelling
            // matches the client's If-Unmodified-Since header, which is not forwarded. Several
            // values of one header are joined with ";".
            if (!entry.getKey().equals("If-unmodified-since")) {
                toConnection.setRequestProperty(entry.getKey(), Configuration.mergeList(entry.getValue(), ";"));
            }
        }
    }

    public void copyHeaders(URLConnection fromConnection, Headers toHeaders) {
        for (Iterator<Map.Entry<String, List<String>>> it = fromConnection.getHeaderFields().entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, List<String>> entry = it.next();
            // The status line comes back under a null key and is skipped; the status itself is
            // sent by sendResponseHeaders.
            if (entry.getKey() != null) {
                toHeaders.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void run() {
        boolean needsRefresh = true;
        Headers requestHeaders = httpExchange.getRequestHeaders();
        Headers responseHeaders = httpExchange.getResponseHeaders();

        while (needsRefresh) {
            needsRefresh = false;
            ytURL = LinksManager.getYTURL(httpExchange.getRequestURI().getQuery());
            try {
                // A failed parse, or a URL with no links that will not be retried, gets a 403 with
                // an empty body and ends the loop without a refresh.
                if (ytURL == null || (ytURL.getVideoURLs() == null && !ytURL.keepTrying())) {
                    httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_FORBIDDEN, 0L);
                    break;
                }
                // Setting needsRefresh before throwing lets the catch log the message and the
                // refresh below re-extract the links for another pass.
                if (ytURL.getVideoURLs() == null) {
                    needsRefresh = true;
                    throw new Exception("There's no Video URL found.");
                }
                ConnectionManager.addConnection(ytURL, this);
                String directVideoURL = null;
                int typeKey = -1;
                // The first key in preference order that has a link wins: with tp {5, 7} and links
                // only for 7, typeKey ends as 7.
                for (int i = 0; i < Configuration.tp.length && directVideoURL == null; i++) {
                    typeKey = Configuration.tp[i];
                    directVideoURL = ytURL.getVideoURLs().get(typeKey);
                }
                if (directVideoURL == null) {
                    needsRefresh = false;
                    throw new Exception(String.format("%d video url have been found, None is preferrable.", ytURL.getVideoURLs().size()));
                }

                URLConnection videoConnection = new URL(directVideoURL).openConnection(Configuration.proxy);
                copyHeaders(requestHeaders, videoConnection);
                videoConnection.setRequestProperty("Host", getHost(directVideoURL));
                // Reading header 0 makes the connection and returns the status line, for example
                // "HTTP/1.1 206 Partial Content", whose second word is the code.
                int responseCode = Integer.parseInt(videoConnection.getHeaderField(0).split(" ")[1]);

                if (responseCode >= 400) {
                    // The message starts with the prefix the IOException handler checks, so a 4xx
                    // here leads to a refresh and retry, while a 5xx is only reported.
                    throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + directVideoURL);
                }
                copyHeaders(videoConnection, responseHeaders);
                String filename = ytURL.getFilename();
                String ext = VideoFormats.keyToName.get(typeKey).split(" ")[0];
                // Non-ASCII names use the percent-encoded filename* form with a UTF-8 prefix.
                // URLEncoder writes a space as '+', which that form reads as a plus sign.
                if (ytURL.hasFilenameUnicodeCharacters()) {
                    responseHeaders.put("Content-Disposition", Arrays.asList("filename*=UTF-8''" + URLEncoder.encode(filename, "UTF-8").replace("+", "%20") + "." + ext));
                } else {
                    responseHeaders.put("Content-Disposition", Arrays.asList("filename=" + filename + "." + ext));
                }

                // An unknown length (-1) would mean no body here; 0 sends the body chunked.
                httpExchange.sendResponseHeaders(responseCode, Math.max(videoConnection.getContentLengthLong(), 0L));
                is = new BufferedInputStream(videoConnection.getInputStream(), 1024);
                os = httpExchange.getResponseBody();
                int read = 0;
                byte[] buff = new byte[1024];
                isDownloading = true;
                // Only a read of -1 at end of stream, or an exception, ends the copy; each chunk
                // updates the activity time and marks the URL active.
                while ((read = is.read(buff)) > 0) {
                    lastActivityTime = System.currentTimeMillis();
                    os.write(buff, 0, read);
                    LinksManager.urlStatus(ytURL, LinksManager.URL_STATUS_ACTIVE);
                }
                os.flush();
                isDownloading = false;
            } catch (IOException e) {
                String msg = e.getMessage();
                // Messages for a connection aborted or closed at either end are dropped without
                // logging or retry.
                if (!msg.startsWith("An established connection was aborted by the software in your host machine")
                        && !msg.startsWith("An existing connection was forcibly closed by the remote host")) {
                    if (msg.startsWith("Server returned HTTP response code: 4")) {
                        msg = msg.replaceFirst("http://.+", "[Id: " + ytURL.getVideoID() + " ]");
                        needsRefresh = true;
                    }
                    System.out.println("[Connection Message]");
                    System.out.println(msg);
                    GUI_2.printError(msg);
                }
            } catch (Exception e) {
                System.out.println("[Connection Message]");
                System.out.println(e.getMessage());
                GUI_2.printError(e.getMessage());
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
            }
            // Re-extraction runs before the next pass calls getYTURL, which then returns the same
            // instance with new links.
            if (needsRefresh) {
                LinksManager.refreshYTURL(ytURL.getVideoID());
            }
        }
        // Runs once, after the last pass; removing the last forwarder of a URL marks it inactive.
        close();
        ConnectionManager.removeConnection(ytURL, this);
    }

    /**
     * Each close has its own guard so one failure does not skip the rest; LinksManager.removeYTURL
     * also calls this from another thread.
     */
    public void close() {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
        try {
            httpExchange.close();
        } catch (Exception e) {
        }
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isIdle() {
        // Idle only while downloading, and only once more than 10000 ms have passed since the last
        // chunk was written.
        return isDownloading && (System.currentTimeMillis() - lastActivityTime) > idleTime;
    }

    @Override
    public int hashCode() {
        // The hash follows the exchange while equality stays identity, as equals is not
        // overridden, so the HashSet in ConnectionManager holds each forwarder once.
        return httpExchange.hashCode();
    }

}
