package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.jalbum.event.ByteProgressEvent;
import se.dradedex.jalbum.event.ProgressEvent;
import se.dradedex.jalbum.event.TransferListener;

/**
 * Publishes a small album folder to FTP and SFTP servers on 127.0.0.1.
 */
class UploadBeanTest {
    /**
     * JUnit supplies a new empty folder for each test, so server roots, album files and host keys
     * never carry over between tests.
     */
    @TempDir
    Path tmp;
    private Path serverRoot;
    private Path albumDir;
    private JAlbumContext context;
    /**
     * Holds the start message of each byte-level transfer, in order. Tests clear it just before
     * the upload whose transfers they check.
     */
    private final List<String> sent = new ArrayList<String>();

    @BeforeEach
    void setUp() throws IOException {
        // Both properties point at new folders under tmp and are set before the engine below is
        // built.
        System.setProperty("progDir", Files.createDirectories(tmp.resolve("prog")).toString());
        System.setProperty("configDir", Files.createDirectories(tmp.resolve("config")).toString());
        serverRoot = Files.createDirectories(tmp.resolve("server"));
        // The output folder lies inside the engine's image directory set below: images/album under
        // images.
        albumDir = tmp.resolve("images/album");
        // Four files at two depths. old.html exists so a later upload can check that a file
        // deleted locally is also removed on the server.
        write("index.html", "index");
        write("slides/a.html", "slide a");
        write("thumbs/a.jpg", "thumb a");
        write("old.html", "old");
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(tmp.resolve("images").toString());
        engine.setOutputDirectory(albumDir.toString());
        // getInstance returns one shared context, so each test replaces its engine here rather
        // than building its own context.
        context = JAlbumContext.getInstance();
        context.setEngine(engine);
    }

    /**
     * Creates missing parent folders and overwrites an existing file, so the same helper both adds
     * and changes album files.
     */
    private void write(String path, String text) throws IOException {
        Path p = albumDir.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The user and password match the only account both test servers accept. secure is true for
     * the SFTP tests and false for the FTP ones. The listener is added after connect, so sent only
     * sees transfers from uploads made after this returns.
     */
    private UploadBean connect(int port, boolean secure) throws Exception {
        UploadBean bean = new UploadBean();
        bean.setFtpServer("127.0.0.1");
        bean.setFtpPort(port);
        bean.setFtpUser("user");
        bean.setFtpPassword("secret");
        bean.setSecureFtp(secure);
        bean.connect();
        bean.addTransferListener(new TransferListener() {
            public void fileProcessingStarted(ProgressEvent e) {
                if (e instanceof ByteProgressEvent) {
                    sent.add(e.msg);
                }
            }

            public void fileProcessingProgress(ProgressEvent e) {
            }

            public void fileProcessingFinished(ProgressEvent e) {
            }

            public void errorOccured(Exception ex, File file) {
            }
        });
        return bean;
    }

    private SshServer startSftp() throws IOException {
        // The host key file is under tmp, so each test gets its own generated key.
        return startSftp(serverRoot, tmp.resolve("hostkey"));
    }

    /** An SFTP server on 127.0.0.1 rooted at root, for user "user" with password "secret". */
    static SshServer startSftp(Path root, Path hostKey) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the operating system pick a free port, which the tests read back with
        // getPort.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("user") && password.equals("secret"));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Every session sees root as its file system root, so a remote directory such as www/trip
        // ends up at root/www/trip on disk.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        return sshd;
    }

    /** The files below dir, as paths relative to it. */
    private static Set<String> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Keeps only regular files, so empty folders are ignored. Backslashes become slashes,
            // so Windows paths compare equal to remote names. The TreeSet gives a sorted set whose
            // equality doesn't depend on walk order.
            return s.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString().replace('\\', '/'))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * The remote folder must hold exactly the album's files plus manifest.jmf, and every album
     * file must match byte for byte. The manifest's content is not compared.
     */
    private void assertPublished(Path remote) throws IOException {
        Set<String> expected = files(albumDir);
        expected.add("manifest.jmf");
        assertEquals(expected, files(remote));
        for (String f : files(albumDir)) {
            assertArrayEquals(Files.readAllBytes(albumDir.resolve(f)), Files.readAllBytes(remote.resolve(f)), f);
        }
    }

    @Test
    void secondUploadSendsOnlyChangedFiles() throws Exception {
        SshServer sshd = startSftp();
        try {
            context.getEngine().setRemoteDirectory("www/trip");
            UploadBean bean = connect(sshd.getPort(), true);
            bean.uploadAlbum(context, false);
            assertPublished(serverRoot.resolve("www/trip"));

            File index = albumDir.resolve("index.html").toFile();
            write("index.html", "index changed");
            // Adding 10000 ms to the modification time makes index.html differ from the first
            // upload even if the rewrite lands within the file system's timestamp resolution.
            index.setLastModified(index.lastModified() + 10000);
            Files.delete(albumDir.resolve("old.html"));
            write("slides/new.html", "new");
            sent.clear();
            bean.uploadAlbum(context, false);

            // The messages are bare file names: slides/new.html shows as new.html. The unchanged
            // slides/a.html and thumbs/a.jpg are not sent again.
            assertEquals(List.of("index.html", "new.html"), sent);
            assertPublished(serverRoot.resolve("www/trip"));
            assertFalse(Files.exists(serverRoot.resolve("www/trip/old.html")));
            // The stored manifest, not a listing, describes the local files
            Set<String> listed = new TreeSet<String>();
            for (RemoteFile rf : bean.getExistingAlbumFiles("www/trip")) {
                // Each entry is reduced to path, size and modification time in milliseconds, and
                // the local set below is built the same way. Equal sets mean the listing names no
                // old.html and no manifest.jmf, and carries the local times exactly.
                listed.add(rf.getFullPath() + " " + rf.size() + " " + rf.getModificationDate().getTime());
            }
            Set<String> local = new TreeSet<String>();
            for (String f : files(albumDir)) {
                File file = albumDir.resolve(f).toFile();
                local.add(f + " " + file.length() + " " + file.lastModified());
            }
            assertEquals(local, listed);
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    void downloadCopiesPublishedAlbum() throws Exception {
        SshServer sshd = startSftp();
        try {
            context.getEngine().setRemoteDirectory("trip");
            UploadBean bean = connect(sshd.getPort(), true);
            bean.uploadAlbum(context, false);
            Path copy = tmp.resolve("copy");
            // The target folder doesn't exist yet. assertPublished also expects manifest.jmf in
            // the copy, so the download brings the manifest along.
            bean.downloadFiles("trip", copy.toFile());
            assertPublished(copy);
        } finally {
            sshd.stop(true);
        }
    }

    /** An FTP server on 127.0.0.1 rooted at root, for user "user" with password "secret". */
    static DefaultFtpServer startFtp(Path root, Ftplet... ftplets) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        Map<String, Ftplet> named = new HashMap<String, Ftplet>();
        for (Ftplet ftplet : ftplets) {
            // Each ftplet is keyed ftplet0, ftplet1 and so on by the map's size at insertion, so
            // keys never collide.
            named.put("ftplet" + named.size(), ftplet);
        }
        factory.setFtplets(named);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // The tests read the chosen port back through getListener("default").
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(root.toString());
        // Write permission lets the client store files and create folders under the home
        // directory.
        user.setAuthorities(List.of(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        // The cast gives access to getListener, which the tests use for the port.
        DefaultFtpServer server = (DefaultFtpServer) factory.createServer();
        server.start();
        return server;
    }

    @Test
    void ftpUploadCreatesNestedRemoteDirectory() throws Exception {
        DefaultFtpServer server = startFtp(serverRoot);
        try {
            context.getEngine().setRemoteDirectory("www/albums/trip");
            UploadBean bean = connect(server.getListener("default").getPort(), false);
            bean.uploadAlbum(context, false);
            assertPublished(serverRoot.resolve("www/albums/trip"));
        } finally {
            server.stop();
        }
    }

    @Test
    void uploadAllResendsWhatUploadChangesSkips() throws Exception {
        DefaultFtpServer server = startFtp(serverRoot);
        try {
            context.getEngine().setRemoteDirectory("trip");
            UploadBean bean = connect(server.getListener("default").getPort(), false);
            bean.uploadAlbum(context, false);
            sent.clear();
            bean.uploadAlbum(context, false);
            assertEquals(List.of(), sent);
            bean.uploadAlbum(context, true);
            assertEquals(List.of("index.html", "old.html", "a.html", "a.jpg"), sent);
            assertPublished(serverRoot.resolve("trip"));
        } finally {
            server.stop();
        }
    }

    @Test
    void zippedUploadFailsWhenTheServerRefusesTheZip() throws Exception {
        // A server that expands each uploaded .zipstream, but after a while refuses the album's
        DefaultFtpServer server = startFtp(serverRoot, new DefaultFtplet() {
            public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // Returning null for other files lets the server handle them normally. Only the
                // album's own .zipstream is refused.
                if (!request.getArgument().endsWith("/album.zipstream")) {
                    return null;
                }
                try {
                    // The 500 ms delay lets the client start writing the zip before the refusal
                    // arrives. An interruption just cuts the wait short, and the refusal is still
                    // sent.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
                // A 552 reply followed by SKIP ends the transfer on the server side with an error
                // instead of storing the file.
                session.write(new DefaultFtpReply(FtpReply.REPLY_552_REQUESTED_FILE_ACTION_ABORTED_EXCEEDED_STORAGE, "Quota exceeded"));
                return FtpletResult.SKIP;
            }

            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // Each uploaded .zipstream is expanded into its own folder, one file per entry.
                File zip = (File) session.getFileSystemView().getFile(request.getArgument()).getPhysicalFile();
                if (zip.getName().endsWith(".zipstream")) {
                    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                            Files.copy(in, zip.toPath().resolveSibling(e.getName()));
                        }
                    }
                }
                return null;
            }
        });
        // Zip streaming is a setting on the shared Config, so it is turned off again in finally to
        // keep it from reaching other tests.
        Config.getConfig().setZipstreaming(true);
        try {
            context.getEngine().setRemoteDirectory("trip");
            UploadBean bean = connect(server.getListener("default").getPort(), false);
            assertThrows(RemoteFSException.class, () -> bean.uploadAlbum(context, false));
            // A zip larger than the pipe's buffer
            byte[] image = new byte[65536];
            // A fixed seed makes the bytes the same on every run. Random data barely compresses,
            // so the zip really grows past the buffer.
            new Random(1).nextBytes(image);
            Files.write(albumDir.resolve("big.jpg"), image);
            // assertTimeoutPreemptively runs the upload on another thread and stops waiting after
            // 10 seconds. A writer stuck on a full pipe therefore fails the test instead of
            // hanging the build.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () -> bean.uploadAlbum(context, false)));
        } finally {
            Config.getConfig().setZipstreaming(false);
            server.stop();
        }
    }
}
