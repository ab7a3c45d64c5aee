package accountservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import se.dradedex.jalbum.AlbumBean;

/**
 * Stand-in for the account and hosting service the program reaches through the URLs of its PAD
 * file. Not the service itself: a plain local server for trying and testing the program's side.
 * It listens on 127.0.0.1 only and prints each request it serves. It serves
 * <ul>
 * <li>the PAD (/pad.xml), naming the program's own version and this server's URLs;</li>
 * <li>account status (/verify-cid) for the users of its users file (user=password lines): never
 * paid and never a valid licence; an unknown user or a wrong password is refused;</li>
 * <li>hosting activation (/hosting/activate): an account on its embedded FTP server, rooted in a
 * folder per user under the hosting folder;</li>
 * <li>skin likes (/like-skin), kept in memory per skin as the set of cids that like it;</li>
 * <li>album added (/album/add) and album moved or deleted (/album/update) notices, kept in memory;
 * </li>
 * <li>a plain page for any other address (help, sign-up, licence pages and the like).</li>
 * </ul>
 * Usage: <code>AccountServiceStandIn PORT USERS_FILE HOSTING_FOLDER FTP_PORT</code>
 */
public class AccountServiceStandIn {

    private static final String HOST = "127.0.0.1";

    private final Properties users = new Properties();
    private final File hostingDir;
    private final HttpServer http;
    private final FtpServer ftp;
    private final int ftpPort;
    private final String base;
    private final Map<String, Set<String>> likes = new HashMap<String, Set<String>>();
    private final Map<String, Map<String, String>> albums = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: AccountServiceStandIn PORT USERS_FILE HOSTING_FOLDER FTP_PORT");
            System.exit(2);
        }
        AccountServiceStandIn service = new AccountServiceStandIn(Integer.parseInt(args[0]), new File(args[1]),
            new File(args[2]), Integer.parseInt(args[3]));
        System.out.println("Account service stand-in: PAD at " + service.getPadUrl() + ", FTP on " + HOST + ":" + service.ftpPort);
    }

    /**
     * Starts the service; port 0 picks a free port for HTTP or FTP.
     */
    public AccountServiceStandIn(int port, File usersFile, File hostingDir, int ftpPort) throws IOException, FtpException {
        try (InputStream in = new FileInputStream(usersFile)) {
            users.load(in);
        }
        this.hostingDir = hostingDir;

        FtpServerFactory ftpFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(ftpPort);
        ftpFactory.addListener("default", listener.createListener());
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        for (String name : users.stringPropertyNames()) {
            File home = new File(hostingDir, name);
            home.mkdirs();
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setPassword(users.getProperty(name));
            user.setHomeDirectory(home.getAbsolutePath());
            List<Authority> authorities = new ArrayList<Authority>();
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);
            userManager.save(user);
        }
        ftpFactory.setUserManager(userManager);
        ftp = ftpFactory.createServer();
        ftp.start();
        this.ftpPort = ftpFactory.getListener("default").getPort();

        http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        base = "http://" + HOST + ":" + http.getAddress().getPort();
        http.createContext("/", this::page);
        http.createContext("/pad.xml", this::pad);
        http.createContext("/verify-cid", this::verifyCid);
        http.createContext("/hosting/activate", this::activate);
        http.createContext("/like-skin", this::likeSkin);
        http.createContext("/album/add", this::albumAdded);
        http.createContext("/album/update", this::albumUpdated);
        http.start();
    }

    public String getPadUrl() {
        return base + "/pad.xml";
    }

    /**
     * The albums the notices told of, by album URL, each with the fields of its notice.
     */
    public Map<String, Map<String, String>> getAlbums() {
        return albums;
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }

    private void pad(HttpExchange ex) throws IOException {
        log(ex, null);
        String[][] urls = {
            {"verifyCidUrl", "/verify-cid"},
            {"myJAlbumActivationUrl", "/hosting/activate"},
            {"myJAlbumAltActivationUrl", "/hosting/activate/test"},
            {"myJAlbumInfoUrl", "/hosting"},
            {"jAlbumLicenseUrl", "/license"},
            {"skinLikesUrl", "/like-skin"},
            {"addAlbumUrl", "/album/add"},
            {"updateAlbumUrl", "/album/update"},
            {"supportingUrl", "/supporting"},
            {"helpUrl", "/help"},
            {"aboutUsUrl", "/about"},
            {"upgradeUrl", "/download"},
            {"skinUrl", "/skins/"},
            {"widgetsUrl", "/widgets"},
            {"signupUrl", "/signup"},
            {"forgotPasswordUrl", "/forgot-password"},
            {"whySignInUrl", "/why-sign-in"},
        };
        StringBuilder data = new StringBuilder();
        for (String[] url : urls) {
            data.append("\n  ").append(url[0]).append("=\"").append(base).append(url[1]).append('"');
        }
        reply(ex, "<pad>\n<Program_Version>" + AlbumBean.getInternalVersion() + "</Program_Version>\n"
            + "<JalbumExtension_Data>" + data + "\n</JalbumExtension_Data>\n</pad>\n");
    }

    private void verifyCid(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        log(ex, form);
        String user = findUser(form.get("userName"));
        if (user == null) {
            reply(ex, "<reply><result>fail</result><reason>unknownUser</reason></reply>");
        } else if (!cid(user, users.getProperty(user)).equals(form.get("cid"))) {
            reply(ex, "<reply><result>fail</result><reason>wrongPassword</reason></reply>");
        } else {
            reply(ex, "<reply><result>ok</result><status username=\"" + user
                + "\" accountType=\"free\" paid=\"false\" validLicense=\"false\"/></reply>");
        }
    }

    private void activate(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        log(ex, form);
        String user = findUser(form.get("userName"));
        if (user == null) {
            reply(ex, "<reply><result>fail</result><message>There is no account by that name.</message></reply>");
        } else if (!users.getProperty(user).equals(form.get("password"))) {
            reply(ex, "<reply><result>fail</result><message>Wrong password for " + user + ".</message></reply>");
        } else {
            reply(ex, "<reply><result>ok</result><account ftpServer=\"" + HOST + "\" ftpPort=\"" + ftpPort
                + "\" ftpUser=\"" + user + "\" ftpPassword=\"" + users.getProperty(user)
                + "\" myjalbum=\"true\" webRootURL=\"" + base + "/albums/" + user + "/\"/></reply>");
        }
    }

    private void likeSkin(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        log(ex, form);
        String cid = findUserByCid(form.get("cid")) != null ? form.get("cid") : null;
        int count;
        boolean liked;
        synchronized (likes) {
            Set<String> cids = likes.computeIfAbsent(String.valueOf(form.get("skin")), k -> new HashSet<String>());
            if (cid != null && "true".equals(form.get("like"))) {
                cids.add(cid);
            } else if (cid != null && "false".equals(form.get("like"))) {
                cids.remove(cid);
            }
            count = cids.size();
            liked = cid != null && cids.contains(cid);
        }
        reply(ex, "<reply><result likes=\"" + liked + "\" likesCount=\"" + count + "\">ok</result></reply>");
    }

    private void albumAdded(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        log(ex, form);
        albums.put(form.get("albumUrl"), form);
        reply(ex, "<reply><result>ok</result></reply>");
    }

    /**
     * A notice with a new URL moves the album there; one without deletes it.
     */
    private void albumUpdated(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        log(ex, form);
        Map<String, String> album = albums.remove(form.get("oldUrl"));
        if (form.get("newUrl") != null) {
            albums.put(form.get("newUrl"), album != null ? album : form);
        }
        reply(ex, "<reply><result>ok</result></reply>");
    }

    private void page(HttpExchange ex) throws IOException {
        log(ex, null);
        String path = ex.getRequestURI().getPath().replace("&", "&amp;").replace("<", "&lt;");
        byte[] bytes = ("<html><body><h1>Account service stand-in</h1><p>" + path + "</p></body></html>")
            .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String findUser(String name) {
        for (String user : users.stringPropertyNames()) {
            if (user.equalsIgnoreCase(name == null ? null : name.trim())) {
                return user;
            }
        }
        return null;
    }

    private String findUserByCid(String cid) {
        for (String user : users.stringPropertyNames()) {
            if (cid(user, users.getProperty(user)).equals(cid)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The customer id the program sends: the MD5 hex of the lower-case user name, ':' and the
     * password.
     */
    private static String cid(String user, String password) {
        try {
            StringBuilder sb = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("MD5")
                .digest((user.toLowerCase() + ":" + password).getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.length() > 0) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    /**
     * Prints the request, its form fields but passwords and cids shortened.
     */
    private static void log(HttpExchange ex, Map<String, String> form) {
        URI uri = ex.getRequestURI();
        StringBuilder line = new StringBuilder(ex.getRequestMethod() + " " + uri);
        if (form != null) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                String value = e.getKey().equals("password") ? "********"
                    : e.getKey().equals("cid") && e.getValue().length() > 8 ? e.getValue().substring(0, 8) + "..." : e.getValue();
                line.append("\n    ").append(e.getKey()).append('=').append(value);
            }
        }
        System.out.println(line);
    }

    private static void reply(HttpExchange ex, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
