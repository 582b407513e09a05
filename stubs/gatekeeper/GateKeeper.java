/*
 * Stand-in for the GateKeeper server, the company server in front of the phone system, calendar
 * and presence servers, which can't be had. It serves the app on one loopback port, speaking the
 * protocol the client code implies (see README.md): autoconf, Auth.getKey, Auth.action,
 * Do.action (answered by Requests), auth.deauth, feedback and the persistent connection.
 * Plain HTTP/1.1 on a ServerSocket, because the persistent connection shares the port with
 * Do.action and is not HTTP after its first message.
 *
 * In a test: GateKeeper gk = new GateKeeper(0, "stubs/gatekeeper/seed.xml"); then set the app's
 * preferences "autoconf_url" to gk.autoconfUrl() and "feedback_url" to gk.feedbackUrl().
 */
package gatekeeper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GateKeeper {
    /** The shared secret of the request signature, the same literal as the client's. */
    static final String SECRET = "SHARED_SECRET_PLACEHOLDER";
    /** One key pair per JVM, as generating it is slow. 3072 bits: the login block needs more than 245 bytes. */
    static KeyPair keyPair;

    /** A signed-in client: its token, user and the symmetric key of its requests and replies. */
    static class Session {
        String token, login;
        Element user;
        SecretKeySpec key;
        /** Set for AES/GCM (key from autoconf); null for AES/ECB (key from Auth.getKey). */
        byte[] iv;
    }

    /** An open persistent connection and the streams it subscribed to. */
    class Connection {
        final Session session;
        final Socket socket;
        final Set<String> streams = ConcurrentHashMap.newKeySet();

        Connection(Session session, Socket socket) {
            this.session = session;
            this.socket = socket;
        }

        synchronized void send(String text) throws Exception {
            String body = encrypt(session, text);
            socket.getOutputStream().write(("Content-Encrypted: true\r\nContent-Length: " + body.length()
                    + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
        }
    }

    final ServerSocket serverSocket;
    final Requests requests;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final List<Connection> connections = new CopyOnWriteArrayList<>();
    /** The query parameters of each feedback received. */
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();

    /** Starts serving on 127.0.0.1 at port (0: any free port) with the state from seedFile. */
    public GateKeeper(int port, String seedFile) throws Exception {
        synchronized (GateKeeper.class) {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(3072);
                keyPair = generator.generateKeyPair();
            }
        }
        requests = new Requests(seedFile);
        requests.gateKeeper = this;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread serve = new Thread(() -> serve(socket));
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** The state the requests read and change (seed.xml's document element), for tests. */
    public Element state() {
        return requests.root;
    }

    public String autoconfUrl() {
        return url() + "/Autoconf/";
    }

    public String feedbackUrl() {
        return url() + "/Autoconf/feedback";
    }

    /** The subjects of a user's calendar entries as the stand-in holds them now. */
    public List<String> subjects(String uid) {
        return requests.subjects(uid);
    }

    /** Ends every session of this login, so its next request gets 401. Returns how many. */
    /** How many sessions of this login are open. */
    public int sessions(String login) {
        int n = 0;
        for (Session session : sessions.values())
            if (session.login.equals(login))
                n++;
        return n;
    }

    public int expireTokens(String login) {
        int n = 0;
        for (Session session : sessions.values())
            if (session.login.equals(login)) {
                end(session);
                n++;
            }
        return n;
    }

    /**
     * Sends a push, "action payload", to the connected apps: stream-* actions to the connections
     * subscribed to that stream, others to all. Returns the number of connections reached.
     */
    public int push(String message) {
        String action = message.split(" ", 2)[0];
        int n = 0;
        for (Connection connection : connections)
            if (!action.startsWith("stream-") || connection.streams.contains(action)) {
                try {
                    connection.send(message);
                    n++;
                } catch (Exception e) {
                    connections.remove(connection);
                }
            }
        return n;
    }

    // ---- pushes and chat ----

    /** A push to the connections of one user only (stream-* to those subscribed to it). */
    int push(Element user, String message) {
        String action = message.split(" ", 2)[0];
        int n = 0;
        for (Connection connection : connections)
            if (connection.session.user == user && (!action.startsWith("stream-") || connection.streams.contains(action))) {
                try {
                    connection.send(message);
                    n++;
                } catch (Exception e) {
                    connections.remove(connection);
                }
            }
        return n;
    }

    /** A chat message from one seed user to another, as the sender's app sends it: kept and pushed. */
    public void chat(String fromLogin, String toLogin, String text) throws Exception {
        Element from = null, to = null;
        for (Element user : Requests.children(requests.root, "user")) {
            if (user.getAttribute("login").equals(fromLogin))
                from = user;
            if (user.getAttribute("login").equals(toLogin))
                to = user;
        }
        requests.sendChat(from, to, text);
    }

    /** Whether this login has a session that was not ended. */
    public boolean signedIn(String login) {
        return sessions.values().stream().anyMatch(session -> session.login.equals(login));
    }

    /** The streams that this login's open persistent connections subscribed to. */
    public Set<String> streams(String login) {
        Set<String> streams = new java.util.HashSet<>();
        for (Connection connection : connections)
            if (connection.session.login.equals(login))
                streams.addAll(connection.streams);
        return streams;
    }

    /** What the stand-in holds: an XPath expression evaluated on its state (the seed document). */
    public String query(String xpath) {
        synchronized (requests) {
            try {
                return javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(xpath, requests.seed);
            } catch (javax.xml.xpath.XPathExpressionException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    // ---- settings for the tests ----

    /** The package offered as an update (null: none), served at /update.apk, and its version. */
    volatile byte[] update;
    volatile String updateVersion;

    /** From the next sign-in on, autoconf and the sign-in reply offer this version, served as apk. */
    public void offerUpdate(String version, byte[] apk) {
        updateVersion = version;
        update = apk;
        requests.update = url() + "/update.apk";
    }

    /** Adds a capability to the sign-in reply, from the next sign-in on. */
    public void capability(String name) {
        synchronized (requests) {
            Requests.add(Requests.children(requests.root, "authorization").get(0), "capability", name);
        }
    }

    /**
     * Adds seed elements (users, entries ...; XML as in seed.xml) to the state
     * before the app signs in, and dates the entries as the seed's, for tests.
     */
    public void seed(String xml) throws Exception {
        seed(null, xml);
    }

    /** The same under the first element of that name (e.g. activity_templates); null: the root. */
    public void seed(String under, String xml) throws Exception {
        synchronized (requests) {
            Element parent = under == null ? requests.root : (Element) requests.root.getElementsByTagName(under).item(0);
            for (Element e : Requests.children(Requests.parse("<seed>" + xml + "</seed>").getDocumentElement(), null))
                parent.appendChild(requests.seed.importNode(e, true));
            requests.dateEntries();
        }
    }

    // ---- contact center events for the tests ----

    /** A queue call reaches the agent with this login: talking, state busy, told to the agent's apps. */
    public void ccCall(String login, String number, String queue) throws Exception {
        requests.ccCall(login, number, queue);
    }

    /** The agent's talking call ends: wrap-up, and the queue's reason codes for it asked. */
    public void ccHangUp(String login) throws Exception {
        requests.ccHangUp(login);
    }

    /** A callback of the queue to the caller is offered to the agent (message: the caller left one). */
    public void ccCallback(String login, String queue, String caller, boolean message) throws Exception {
        requests.ccCallback(login, queue, caller, message);
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Session session : sessions.values())
            end(session);
    }

    void end(Session session) {
        sessions.remove(session.token);
        for (Connection connection : connections)
            if (connection.session == session) {
                connections.remove(connection);
                try {
                    connection.socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
    }

    // ---- HTTP ----

    void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            String[] target = requestLine[1].split("\\?", 2);
            String path = target[0];
            Map<String, String> query = new HashMap<>();
            if (target.length > 1)
                for (String pair : target[1].split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            if ("true".equals(headers.get("persistent"))) {
                persistent(socket, in, query, headers);
                return;
            }
            String length = headers.get("content-length");
            String body = new String(in.readNBytes(length == null ? 0 : Integer.parseInt(length)), StandardCharsets.UTF_8);
            String[] reply; // status, extra headers, body
            if (path.endsWith("/Autoconf/zymo"))
                reply = autoconf();
            else if (path.endsWith("/Autoconf/feedback"))
                reply = feedback(query);
            else if (path.endsWith("/Auth.getKey"))
                reply = new String[] {"200 OK", "Accept-Encoding: gzip\r\n", publicKey()};
            else if (path.endsWith("/Auth.action"))
                reply = auth(body);
            else if (path.endsWith("/Do.action"))
                reply = doAction(query, body);
            else if (path.endsWith("/auth.deauth"))
                reply = deauth(query);
            else if (path.equals("/update.apk") && update != null)
                reply = new String[] {"200 OK", "", null};
            else
                reply = new String[] {"404 Not Found", "", ""};
            byte[] bytes = reply[2] == null ? update : reply[2].getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: text/xml; charset=utf-8\r\n" + reply[1]
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String[] autoconf() {
        return new String[] {"200 OK", "", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><zymo serverUrl=\"" + url() + "\""
                + (updateVersion == null ? "" : " update_available=\"" + updateVersion + "\"") + ">" + publicKey() + "</zymo>"};
    }

    String publicKey() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        return "<publickey modulus=\"" + key.getModulus() + "\" publicExponent=\"" + key.getPublicExponent() + "\"/>";
    }

    String[] feedback(Map<String, String> query) {
        feedback.add(query);
        System.out.println("Feedback: " + query);
        return new String[] {"200 OK", "", ""};
    }

    /** Sign-in: the RSA-encrypted auth element; the reply is encrypted with the client's key. */
    String[] auth(String body) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        String xml = new String(rsa.doFinal(base64(body)), StandardCharsets.UTF_8);
        Element auth = (Element) Requests.parse(xml).getElementsByTagName("auth").item(0);
        Session session = new Session();
        session.login = auth.getAttribute("username");
        session.user = requests.login(session.login, auth.getAttribute("password"));
        // Wrong user name or password: a reply the client cannot decrypt, which it reports as
        // invalid credentials.
        if (session.user == null)
            return new String[] {"401 Unauthorized", "", ""};
        session.key = new SecretKeySpec(base64(auth.getAttribute("symmetricKey")), "AES");
        if ("GCM".equals(auth.getAttribute("cipherMode")))
            session.iv = base64(auth.getAttribute("initializationVector"));
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        session.token = hex(token);
        sessions.put(session.token, session);
        return new String[] {"200 OK", "", encrypt(session, requests.authorization(session))};
    }

    String[] doAction(Map<String, String> query, String body) throws Exception {
        Session session = signed(query);
        if (session == null)
            return new String[] {"401 Unauthorized", "", ""};
        String xml;
        try {
            xml = decrypt(session, body);
        } catch (Exception e) {
            return new String[] {"400 Bad Request", "", ""};
        }
        return new String[] {"200 OK", "Content-Encrypted: true\r\n", encrypt(session, requests.answer(session, xml))};
    }

    String[] deauth(Map<String, String> query) throws Exception {
        Session session = signed(query);
        if (session == null)
            return new String[] {"401 Unauthorized", "", ""};
        end(session);
        return new String[] {"200 OK", "", ""};
    }

    /** The session whose token signs this query (user, time, digest), or null. */
    Session signed(Map<String, String> query) throws Exception {
        for (Session session : sessions.values())
            if (session.login.equals(query.get("user")) && hex(digest("SHA-256",
                    (SECRET + session.token + query.get("time")).getBytes(StandardCharsets.UTF_8))).equals(query.get("digest")))
                return session;
        return null;
    }

    // ---- Persistent connection ----

    /**
     * After the signed request line and headers, each message is "Content-Length: n", a blank
     * line and n bytes of encrypted request; "pong" lines answer pings. Each message is answered
     * like Do.action, on this connection; pushes are sent the same way.
     */
    void persistent(Socket socket, InputStream in, Map<String, String> query, Map<String, String> headers) throws Exception {
        Session session = signed(query);
        if (session == null) {
            socket.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            return;
        }
        Connection connection = new Connection(session, socket);
        connections.add(connection);
        try {
            while (headers != null) {
                String xml = decrypt(session, new String(in.readNBytes(Integer.parseInt(headers.get("content-length"))),
                        StandardCharsets.US_ASCII));
                NodeList subscriptions = Requests.parse(xml).getElementsByTagName("persistentconnectionsubscription");
                for (int i = 0; i < subscriptions.getLength(); i++)
                    connection.streams.add(((Element) subscriptions.item(i)).getAttribute("type"));
                connection.send(requests.answer(session, xml));
                headers = readHeaders(in);
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            connections.remove(connection);
        }
    }

    // ---- Wire helpers ----

    /** A line without its end (LF or CRLF), or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1)
                return null;
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Headers (names in lower case) up to a blank line; other lines, like "pong", are skipped. */
    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null; line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            else if (line.isEmpty() && !headers.isEmpty())
                return headers;
        }
        return null;
    }

    static Cipher cipher(Session session, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(session.iv != null ? "AES/GCM/NoPadding" : "AES/ECB/PKCS5Padding");
        if (session.iv != null)
            cipher.init(mode, session.key, new GCMParameterSpec(128, session.iv));
        else
            cipher.init(mode, session.key);
        return cipher;
    }

    static String encrypt(Session session, String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(session, Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Decrypts a request body, unzipping it when it is gzip data. */
    static String decrypt(Session session, String body) throws Exception {
        byte[] data = cipher(session, Cipher.DECRYPT_MODE).doFinal(base64(body));
        if (data.length > 1 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b)
            data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
        return new String(data, StandardCharsets.UTF_8);
    }

    static byte[] base64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    static byte[] digest(String algorithm, byte[] data) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /** Upper-case hex, as the client's Auth.asHex. */
    static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }

    /** java -cp target/classes gatekeeper.GateKeeper [port [seed file]] */
    public static void main(String[] args) throws Exception {
        GateKeeper gk = new GateKeeper(args.length > 0 ? Integer.parseInt(args[0]) : 8451,
                args.length > 1 ? args[1] : "stubs/gatekeeper/seed.xml");
        System.out.println("GateKeeper stand-in at " + gk.url());
        System.out.println("App preferences: autoconf_url=" + gk.autoconfUrl() + " feedback_url=" + gk.feedbackUrl());
        for (Element user : Requests.children(gk.requests.root, "user"))
            System.out.println("User " + user.getAttribute("login") + " / " + user.getAttribute("password")
                    + " (" + user.getAttribute("name") + ", uid " + user.getAttribute("user_id") + ")");
        System.out.println("Type a push (\"action payload\") and Enter to send it to the connected apps.");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line = stdin.readLine(); line != null; line = stdin.readLine())
            if (!line.isEmpty())
                System.out.println("Pushed to " + gk.push(line) + " connection(s)");
        Thread.currentThread().join();
    }
}
