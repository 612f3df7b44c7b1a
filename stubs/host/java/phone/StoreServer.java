/*
 * Stand-in for the store's servers (www.store.example, store.example, www.appstore.example, www.goodsstore.example,
 * and img.youtube.com for video thumbnails) and for the update server (https://www.updates.example), which can't be
 * had. It is one local proxy: start() points the JVM's http(s).proxyHost/proxyPort at it, so the app's URLs stay as
 * they are. https arrives as CONNECT and is answered under a certificate that start() makes with the JDK's keytool
 * and has this JVM trust. Queries are answered from the data files in stubs/host/data (store/*.xml,
 * updates/versions.xml): filtered by robot, category, brand, language and keyword, paged with fro/num, looked up by
 * id. GET requests get the files under stubs/host/data/<store|youtube|updates>/.
 */
package phone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StoreServer {
    static final String DATA = "stubs/host/data/";
    private static final Map<String, String> FOLDERS = Map.of("www.store.example", "store", "store.example", "store",
            "www.appstore.example", "store", "www.goodsstore.example", "store", "img.youtube.com", "youtube",
            "www.updates.example", "updates");
    private static final char[] PASSWORD = "updates".toCharArray();
    private static ServerSocket server;
    private static SSLContext tls;
    /** While a test sets it, each request is counted in {@link #arrived} and answered only once the gate opens. */
    public static volatile CountDownLatch gate;
    public static final Semaphore arrived = new Semaphore(0);

    /** Starts the server once for this JVM and points the JVM's http and https at it. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        tls = selfSignedTls();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "store server");
        accept.setDaemon(true);
        accept.start();
    }

    /** A key pair for www.updates.example made by keytool, served by the server and trusted by the client. */
    private static SSLContext selfSignedTls() throws Exception {
        File store = File.createTempFile("updates", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "updates", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=www.updates.example",
                "-ext", "SAN=dns:www.updates.example").start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /**
     * Each connection carries one request and is then closed, and the reply says Connection:
     * close, unlike an HTTP/1.1 server or proxy, which can keep a connection open for further
     * requests.
     */
    private static void serve(Socket socket) {
        try (Socket connection = socket) {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (request[0].equals("CONNECT")) { // https: a TLS tunnel, then the request inside it
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(connection, null, 443, true);
                secure.setUseClientMode(false);
                in = secure.getInputStream();
                out = secure.getOutputStream();
                request = readLine(in).split(" ");
                headers = readHeaders(in);
            }
            // The body is read only by its Content-Length, and none given means empty. A chunked
            // body, which an HTTP/1.1 server must accept, is not decoded here.
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), UTF_8);
            URI uri = URI.create(request[1]);
            String host = uri.getHost() != null ? uri.getHost() : headers.get("host").replaceFirst(":.*", "");
            CountDownLatch held = gate;
            if (held != null) {
                arrived.release();
                held.await();
            }
            byte[] answer = answer(request[0], host, uri.getRawPath(), body);
            // Every reply is either 200 with the answer or 404 with an empty body, with no
            // Content-Type or other headers, where the real servers can answer with other
            // statuses.
            out.write(("HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK") + "\r\nContent-Length: "
                    + (answer == null ? 0 : answer.length) + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            if (answer != null) {
                out.write(answer);
            }
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(UTF_8);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /**
     * Any method other than GET is taken as a form post to one of the query pages below. A host
     * and path not among them gives null, which serve() sends as a 404.
     */
    private static byte[] answer(String method, String host, String path, String body) throws Exception {
        if (method.equals("GET")) {
            File file = new File(DATA + FOLDERS.get(host) + path);
            return FOLDERS.containsKey(host) && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.computeIfAbsent(keyValue[0], k -> new ArrayList<>())
                    .add(keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], UTF_8));
        }
        StringBuilder xml = new StringBuilder("<result>\n");
        switch (host + path) {
            case "www.appstore.example/query/query_main.jsp": // home: banner notice, recommended, new goods, new apps
                elements("store/notices.xml", "notice").stream().filter(n -> !n.getAttribute("banner").isEmpty())
                        .limit(1).forEach(n -> write(xml, "notice", n, false));
                List<Element> apps = sorted(apps(form), "date");
                apps.stream().filter(a -> a.getAttribute("recommend").equals("1"))
                        .forEach(a -> write(xml, "recommend", a, false));
                elements("store/goods.xml", "goods").forEach(g -> write(xml, "goods", g, false));
                apps.forEach(a -> write(xml, "app", a, false));
                break;
            case "www.store.example/query/query_recommend2.jsp": // the apps that use one of my goods
                Predicate<Element> usesMyGoods = a -> form.getOrDefault("myg", List.of()).stream().anyMatch(
                        id -> elements(a, "require").stream().anyMatch(r -> r.getAttribute("item").contains('"' + id + '"')));
                page(form, sorted(apps(form).filter(usesMyGoods), "date")).forEach(a -> write(xml, "app", a, false));
                break;
            case "www.store.example/query/query_apps2.jsp": // page 1 top new, page 2 top downloaded
                String order = "1".equals(one(form, "pag")) ? "date" : "downloads";
                page(form, sorted(apps(form), order)).forEach(a -> write(xml, "app", a, false));
                break;
            case "www.store.example/query/details_apps3.jsp":
                for (Element app : byId("store/apps.xml", "app", one(form, "id"))) {
                    File apk = new File(DATA + "store" + URI.create(app.getAttribute("base")).getPath()
                            + app.getAttribute("id") + "/" + app.getAttribute("id") + ".apk");
                    if (apk.isFile()) {
                        app.setAttribute("filesize", String.valueOf(apk.length()));
                    }
                    write(xml, "app", app, true);
                }
                break;
            case "www.goodsstore.example/query/query_goods.jsp":
                elements("store/goods.xml", "goods").forEach(g -> write(xml, "goods", g, false));
                break;
            case "www.goodsstore.example/query/details_goods.jsp":
                byId("store/goods.xml", "goods", one(form, "id")).forEach(g -> write(xml, "goods", g, true));
                break;
            case "www.store.example/query/query_search2.jsp": // titles holding the keyword
                String key = one(form, "key").toLowerCase();
                Predicate<Element> found = e -> e.getAttribute("title").toLowerCase().contains(key);
                page(form, sorted(apps(form).filter(found), "date")).forEach(a -> write(xml, "app", a, false));
                page(form, elements("store/goods.xml", "goods").stream().filter(found).collect(Collectors.toList()))
                        .forEach(g -> write(xml, "goods", g, false));
                break;
            case "www.store.example/query/query_notice.jsp":
                elements("store/notices.xml", "notice").forEach(n -> write(xml, "notice", n, false));
                break;
            case "www.updates.example/version/version2.jsp": // the newest release this phone's SDK runs
                int sdk = Integer.parseInt(one(form, "sdk"));
                Comparator<Element> byCode = Comparator.comparing(v -> Integer.parseInt(v.getAttribute("code")));
                elements("updates/versions.xml", "version").stream()
                        .filter(v -> Integer.parseInt(v.getAttribute("sdk")) <= sdk).max(byCode).ifPresent(v -> {
                            try {
                                byte[] file = Files.readAllBytes(new File(DATA + "updates/" + v.getAttribute("file")).toPath());
                                v.setAttribute("size", String.valueOf(file.length));
                                StringBuilder checksum = new StringBuilder();
                                for (byte b : MessageDigest.getInstance("SHA-1").digest(file)) {
                                    checksum.append(String.format("%02x", b));
                                }
                                v.setAttribute("checksum", checksum.toString());
                                write(xml, "version", v, false);
                            } catch (Exception e) {
                                throw new IllegalStateException(e);
                            }
                        });
                break;
            default:
                return null;
        }
        return xml.append("</result>\n").toString().getBytes(UTF_8);
    }

    private static String one(Map<String, List<String>> form, String name) {
        return form.containsKey(name) ? form.get(name).get(0) : null;
    }

    /** The apps for the form's robot (rob), category (cat; "brandshop" picks the brand bra) and language (lft). */
    private static Stream<Element> apps(Map<String, List<String>> form) {
        String category = one(form, "cat");
        return elements("store/apps.xml", "app").stream()
                .filter(a -> holds(a, "robot", one(form, "rob")) && holds(a, "language", one(form, "lft")))
                .filter(a -> category == null || category.equals("all") || (category.equals("brandshop")
                        ? a.getAttribute("brand").equals(one(form, "bra")) : a.getAttribute("category").equals(category)));
    }

    private static boolean holds(Element element, String attribute, String wanted) {
        return wanted == null || wanted.equals("all") || List.of(element.getAttribute(attribute).split(" ")).contains(wanted);
    }

    /** Newest first for dates, most first for counts. */
    private static List<Element> sorted(Stream<Element> elements, String attribute) {
        Comparator<Element> order = attribute.equals("date") ? Comparator.comparing(e -> e.getAttribute("date"))
                : Comparator.comparing(e -> Integer.parseInt(e.getAttribute(attribute)));
        return elements.sorted(order.reversed()).collect(Collectors.toList());
    }

    private static Stream<Element> page(Map<String, List<String>> form, List<Element> elements) {
        int from = one(form, "fro") == null ? 0 : Integer.parseInt(one(form, "fro"));
        int count = one(form, "num") == null ? elements.size() : Integer.parseInt(one(form, "num"));
        return elements.stream().skip(from).limit(count);
    }

    private static List<Element> byId(String file, String tag, String id) {
        return elements(file, tag).stream().filter(e -> e.getAttribute("id").equals(id)).collect(Collectors.toList());
    }

    private static List<Element> elements(String file, String tag) {
        try {
            return elements(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DATA + file))
                    .getDocumentElement(), tag);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /** One element a line, as the app joins the lines it reads; with its child elements for the details. */
    private static void write(StringBuilder xml, String tag, Element element, boolean children) {
        xml.append('<').append(tag);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            xml.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(attributes.item(i)
                    .getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
        }
        xml.append("/>\n");
        if (children) {
            for (Element child : elements(element, "*")) {
                write(xml, child.getTagName(), child, false);
            }
        }
    }
}
