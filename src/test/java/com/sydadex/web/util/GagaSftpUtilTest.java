/*
 * Runs the same jobs through GagaSftpUtil against an embedded Apache SSHD server whose SFTP view
 * is rooted at a temporary directory, so remote /in/a.txt is root/in/a.txt. Setup starts the
 * server on a free port, writes its host key into a known_hosts under a temporary home and only
 * then connects. Unlike the FTP tests, deleting in a missing directory must throw, and an unknown
 * host key must stop every transfer.
 */
package com.sydadex.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Collections;

import com.jcraft.jsch.SftpException;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GagaSftpUtilTest {
    @TempDir
    Path root;
    @TempDir
    Path local;
    /**
     * Captured when the test instance is built, before writeKnownHosts changes it, so stop can
     * restore the real value for later tests.
     */
    private final String userHome = System.getProperty("user.home");
    private SshServer sshd;
    private GagaSftpUtil sftp;

    @BeforeEach
    void start() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the name user with password pwd is accepted.
        sshd.setPasswordAuthenticator((username, password, session) -> "user".equals(username) && "pwd".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        // The generated host key is read back so that known_hosts can list exactly this key.
        PublicKey key = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        // The bracketed host:port form is how known_hosts records a host on a non-default port.
        writeKnownHosts("[localhost]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key) + "\n");
        // Connecting must come after the known_hosts line is written and user.home points at it.
        sftp = connect();
    }

    @AfterEach
    void stop() throws Exception {
        sftp.close();
        sshd.stop();
        System.setProperty("user.home", userHome);
    }

    private void writeKnownHosts(String line) throws Exception {
        Path ssh = Files.createDirectories(local.resolve("home/.ssh"));
        Files.write(ssh.resolve("known_hosts"), line.getBytes(StandardCharsets.UTF_8));
        // user.home is a JVM-wide property, so stop puts the saved value back after every test.
        System.setProperty("user.home", ssh.getParent().toString());
    }

    private GagaSftpUtil connect() {
        return new GagaSftpUtil("localhost", String.valueOf(sshd.getPort()), "user", "pwd");
    }

    private File localFile(String name) throws Exception {
        return Files.write(local.resolve(name), name.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    void uploadCreatesMissingDirectories() throws Exception {
        sftp.upload(localFile("a.txt"), "/in//2026/");
        assertEquals("a.txt", new String(Files.readAllBytes(root.resolve("in/2026/a.txt")), StandardCharsets.UTF_8));
    }

    @Test
    void renameMovesIntoNewDirectory() throws Exception {
        sftp.upload(localFile("a.txt"), "/in");
        sftp.rename("/in/a.txt", "/out/2026/b.txt");
        assertFalse(Files.exists(root.resolve("in/a.txt")));
        assertTrue(Files.exists(root.resolve("out/2026/b.txt")));
    }

    @Test
    void uploadAndRenameLeavesOnlyNewName() throws Exception {
        sftp.uploadAndRename(localFile("a.txt"), "/out", "b.txt");
        assertFalse(Files.exists(root.resolve("out/a.txt")));
        assertTrue(Files.exists(root.resolve("out/b.txt")));
    }

    @Test
    void deleteRemovesOnlyThatFileAndThrowsInMissingDirectory() throws Exception {
        sftp.upload(localFile("a.txt"), "/in");
        sftp.upload(localFile("b.txt"), "/in");
        // An SftpException is expected here, whereas the FTP client ignores a missing directory.
        assertThrows(SftpException.class, () -> sftp.delete("/missing", "b.txt"));
        sftp.delete("/in", "a.txt");
        assertFalse(Files.exists(root.resolve("in/a.txt")));
        assertTrue(Files.exists(root.resolve("in/b.txt")));
    }

    @Test
    void unknownHostKeyIsRefused() throws Exception {
        // An empty known_hosts leaves the server's key unknown.
        writeKnownHosts("");
        GagaSftpUtil refused = connect();
        // Construction does not throw; the refused session surfaces as a NullPointerException on
        // first use, and nothing reaches the server.
        assertThrows(NullPointerException.class, () -> refused.upload(localFile("a.txt"), "/in"));
        assertFalse(Files.exists(root.resolve("in")));
    }
}
