/*
 * Holds the program's settings in static fields with built-in defaults and moves them to and from
 * an XML file. read sets each field from its own element, so an absent or malformed element keeps
 * whatever value the field already had. write saves all fields back in the same element layout, so
 * a written file reads back to the same values. setProxy turns the stored type, host, port and
 * credentials into the Proxy that ConnectionForwarder opens video links through. The merge helpers
 * join values with a delimiter for write and for header copying.
 */
package CONFIG;

import GUI.GUI_2;

import YOUTUBE.VideoFormats;

import java.io.File;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Configuration {

    public static int port = 9090;
    /**
     * Holds the decoded text; read decodes it from MIME Base64 and write encodes it back.
     */
    public static String cookie = "";
    /**
     * Format keys in preference order; ConnectionForwarder serves the first key for which a video
     * has a link.
     */
    public static Integer[] tp = VideoFormats.defaultOrder;
    public static Proxy proxy = Proxy.NO_PROXY;
    public static String proxy_host = "";
    public static int proxy_port = 0;
    public static String proxy_username = "";
    public static String proxy_password = "";
    /**
     * read can only clear it, when linkMakerType reads advanced in any letter case; write saves it
     * as simple or advanced.
     */
    public static boolean linkMakerIsSimple = true;

    public static void read(String path) {
        try {
            File configFile = new File(path);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // The config file never needs a DOCTYPE; refusing it blocks external entities
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(configFile);
            doc.getDocumentElement().normalize();

            try {
                // Only the first config element counts. If there is none, configE is null and each
                // block below fails on its own, so every field keeps its value.
                Element configE = (Element) doc.getElementsByTagName("config").item(0);

                try {
                    Element linkMakerTypeE = (Element) configE.getElementsByTagName("linkMakerType").item(0);
                    String s = linkMakerTypeE.getTextContent();
                    if (s != null && s.equalsIgnoreCase("advanced"))
                        linkMakerIsSimple = false;
                } catch (Exception ex) {
                }

                try {
                    Element portE = (Element) configE.getElementsByTagName("port").item(0);
                    // Integer.valueOf rejects surrounding spaces, so a value like " 8080" throws
                    // and the previous port stays.
                    port = Integer.valueOf(portE.getTextContent());
                } catch (Exception ex) {
                }

                try {
                    Element typePreferenceE = (Element) configE.getElementsByTagName("typePreference").item(0);
                    // Every entry must parse before tp changes: "5,7" gives {5, 7}, while "5,x"
                    // throws inside the loop and leaves tp untouched.
                    String tpArray[] = typePreferenceE.getTextContent().split(",");
                    Integer[] typePreferences = new Integer[tpArray.length];

                    for (int i = 0; i < tpArray.length; i++)
                        typePreferences[i] = Integer.parseInt(tpArray[i]);

                    tp = typePreferences;
                } catch (Exception ex) {
                }

                try {
                    Element cookieE = (Element) configE.getElementsByTagName("cookie").item(0);
                    cookie = cookieE.getTextContent();
                    // The element written for an empty cookie holds just two newlines, which is
                    // not empty; the MIME decoder skips them and yields "" again.
                    if (cookie != null && !cookie.isEmpty()) {
                        cookie = new String(
                                Base64.getMimeDecoder().decode(cookie),
                                Charset.defaultCharset()
                        );
                    }
                } catch (Exception ex) {
                }

                try {
                    Element proxyE = (Element) configE.getElementsByTagName("proxy").item(0);
                    Element typeE = (Element) proxyE.getElementsByTagName("type").item(0);
                    Proxy.Type type;

                    // Any type text other than socks or http, case ignored, means a direct
                    // connection.
                    if (typeE.getTextContent().equalsIgnoreCase("socks")) {
                        type = Proxy.Type.SOCKS;
                    } else if (typeE.getTextContent().equalsIgnoreCase("http")) {
                        type = Proxy.Type.HTTP;
                    } else {
                        type = Proxy.Type.DIRECT;
                    }

                    Element hostE = (Element) proxyE.getElementsByTagName("pxhost").item(0);
                    Element pxportE = (Element) proxyE.getElementsByTagName("pxport").item(0);
                    Element usernameE = (Element) proxyE.getElementsByTagName("username").item(0);
                    Element passwordE = (Element) proxyE.getElementsByTagName("password").item(0);

                    // The fields are set one by one, so an element missing further down stops the
                    // block after the earlier fields have changed, and setProxy is then not
                    // called.
                    proxy_host = hostE.getTextContent();
                    proxy_port = Integer.valueOf(pxportE.getTextContent());
                    proxy_username = usernameE.getTextContent();
                    proxy_password = passwordE.getTextContent();
                    setProxy(type);
                } catch (Exception ex) {
                }

            } catch (Exception e) {
            }
        } catch (Exception e) {
            // Only failures to build the parser or to read or parse the file get here, such as a
            // missing file; the fields keep their values.
            System.out.println(e.getMessage());
            GUI_2.printError(e.getMessage());
        }
    }

    /**
     * DIRECT restores NO_PROXY and leaves any earlier default Authenticator in place. Other types
     * build the address from proxy_host and proxy_port, so those must be set first.
     */
    public static void setProxy(Proxy.Type type) {

        if (type == Proxy.Type.DIRECT) {
            proxy = Proxy.NO_PROXY;
        } else {
            proxy = new Proxy(
                    type,
                    new InetSocketAddress(proxy_host, proxy_port)
            );
            // Replaces the default Authenticator for the whole JVM. It reads the static fields on
            // each request, so later changes to the username or password apply without calling
            // setProxy again.
            Authenticator.setDefault(
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(proxy_username, proxy_password.toCharArray());
                        }
                    }
            );
        }
    }

    /**
     * The delimiter is empty before the first item and delim after it, so [a, b, c] with "," gives
     * "a,b,c"; an empty list gives "" and a null item appears as null.
     */
    public static <T> String mergeList(List<T> list, String delim) {
        StringBuilder builder = new StringBuilder();
        String delimiter = "";
        for (T item : list) {
            builder.append(delimiter)
                    .append(item);
            delimiter = delim;
        }

        return builder.toString();
    }

    /**
     * Joins the same way as mergeList; write uses it to store tp as a comma list that read splits
     * back.
     */
    public static <T> String mergeArray(T[] array, String delim) {
        StringBuilder builder = new StringBuilder();
        String delimiter = "";
        for (T item : array) {
            builder.append(delimiter)
                    .append(item);
            delimiter = delim;
        }

        return builder.toString();
    }

    /**
     * Escapes what XML reads as markup, so read gets back the text that was written.
     */
    private static String escape(String text) {
        // & must be replaced first; done later, it would turn the &lt; just written into &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Overwrites the file from the current fields, in UTF-8, the encoding read takes for a file
     * with no XML declaration. Any failure is ignored.
     */
    public static void write(String path) {
        try {
            File configFile = new File(path);
            // createNewFile only makes sure the file exists; the PrintStream then truncates it, so
            // the old content is replaced.
            configFile.createNewFile();
            PrintStream ps = new PrintStream(configFile, "UTF-8");
            ps.append("<config>\n");
            ps.append("<linkMakerType>");
            ps.append(linkMakerIsSimple ? "simple" : "advanced");
            ps.append("</linkMakerType>\n");
            ps.append("<port>");
            ps.append(String.valueOf(port));
            ps.append("</port>\n");
            ps.append("<typePreference>");
            ps.append(mergeArray(tp, ","));
            ps.append("</typePreference>\n");
            ps.append("<cookie>\n");
            // The MIME encoder breaks long output into lines; read's MIME decoder ignores those
            // breaks and the surrounding newlines.
            ps.append(Base64.getMimeEncoder().encodeToString(cookie.getBytes()));
            ps.append("\n</cookie>\n");
            ps.append("<proxy>\n");
            ps.append("<type>");
            // The saved type comes from the proxy object, not from the text last read, so NO_PROXY
            // is saved as direct.
            String type = (proxy.type() == Proxy.Type.HTTP) ? "http" : (proxy.type() == Proxy.Type.SOCKS) ? "socks" : "direct";
            ps.append(type);
            ps.append("</type>\n");
            ps.append("<pxhost>");
            ps.append(escape(proxy_host));
            ps.append("</pxhost>\n");
            ps.append("<pxport>");
            ps.append(String.valueOf(proxy_port));
            ps.append("</pxport>\n");
            ps.append("<username>");
            ps.append(escape(proxy_username));
            ps.append("</username>\n");
            ps.append("<password>");
            ps.append(escape(proxy_password));
            ps.append("</password>\n");
            ps.append("</proxy>\n");
            ps.append("</config>");
            ps.close();
        } catch (Exception e) {
        }
    }
}
