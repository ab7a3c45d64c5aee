package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wizard connects to an SFTP account on 127.0.0.1 and publishes the album. Needs a display.
 */
class JPublishWizardTest {
    @TempDir
    Path tmp;

    @Test
    void connectThenSmartUploadPublishesAlbum() throws Exception {
        System.setProperty("progDir", Files.createDirectories(tmp.resolve("prog")).toString());
        System.setProperty("configDir", Files.createDirectories(tmp.resolve("config")).toString());
        // No account service: the album notice after the publish goes nowhere
        System.setProperty("padUrl", tmp.resolve("no-pad").toUri().toString());
        Path serverRoot = Files.createDirectories(tmp.resolve("server"));
        Path album = Files.createDirectories(tmp.resolve("trip/album"));
        Files.write(album.resolve("index.html"), "index".getBytes(StandardCharsets.UTF_8));
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(tmp.resolve("trip").toString());
        engine.setOutputDirectory(album.toString());
        JAlbumContext context = JAlbumContext.getInstance();
        context.setEngine(engine);

        SshServer sshd = UploadBeanTest.startSftp(serverRoot, tmp.resolve("hostkey"));
        AccountProfile account = new AccountProfile("test");
        account.setFtpServer("127.0.0.1");
        account.setFtpPort(sshd.getPort());
        account.setFtpUser("user");
        account.setFtpPassword("secret");
        account.setSecureFtp(true);
        JPublishWizard[] wizard = new JPublishWizard[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                wizard[0] = new JPublishWizard(context);
                wizard[0].accountsStep.addAccount(account);
                wizard[0].accountsStep.connectAction.actionPerformed(null);
                wizard[0].publishStep.smartUploadAction.actionPerformed(null);
            });
            // The album goes to a folder named after the image folder. The manifest lists a file
            // once it has been sent.
            Path manifest = serverRoot.resolve("trip/manifest.jmf");
            for (int i = 0; i < 200 && !listed(manifest, "index.html"); i++) {
                Thread.sleep(100);
            }
            assertTrue(listed(manifest, "index.html"));
            assertArrayEquals(Files.readAllBytes(album.resolve("index.html")),
                    Files.readAllBytes(serverRoot.resolve("trip/index.html")));
        } finally {
            if (wizard[0] != null) {
                SwingUtilities.invokeAndWait(() -> wizard[0].dispose());
            }
            sshd.stop(true);
        }
    }

    private static boolean listed(Path manifest, String path) throws IOException {
        return Files.exists(manifest) && new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8).contains("\t" + path + "\n");
    }
}
