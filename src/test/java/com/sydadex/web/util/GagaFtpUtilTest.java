/*
 * Tests GagaFtpUtil against an embedded Apache FtpServer on a free localhost port. The server has
 * one user whose home is a fresh temporary directory, so each remote path can be checked as a file
 * under home. Each test gets a new server and client from start, and stop closes both. localFile
 * writes the files to send into a second temporary directory.
 */
package com.sydadex.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GagaFtpUtilTest {
    @TempDir
    Path home;
    @TempDir
    Path local;
    private FtpServer server;
    private GagaFtpUtil ftp;
    private int port;

    @BeforeEach
    void start() throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("localhost");
        // Port 0 lets the OS choose a free port; the real number is known only after start, which
        // is why it is read back from the listener below.
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pwd");
        user.setHomeDirectory(home.toString());
        // Without WritePermission the server would refuse the stores, renames and deletes these
        // tests exercise.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        serverFactory.getUserManager().save(user);
        server = serverFactory.createServer();
        server.start();
        port = serverFactory.getListener("default").getPort();
        ftp = new GagaFtpUtil("localhost", String.valueOf(port), "user", "pwd");
    }

    @AfterEach
    void stop() throws Exception {
        ftp.close();
        server.stop();
    }

    private File localFile(String name) throws Exception {
        // Each file's content is its own name, e.g. a.txt holds the text a.txt, which the first
        // test compares byte for byte.
        return Files.write(local.resolve(name), name.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    void uploadCreatesMissingDirectoriesAndFailsWhenRefused() throws Exception {
        // A doubled slash and a trailing slash must still land the file at home/in/2026/a.txt,
        // with both missing directories created on demand.
        ftp.upload(localFile("a.txt"), "/in//2026/");
        assertEquals("a.txt", new String(Files.readAllBytes(home.resolve("in/2026/a.txt")), StandardCharsets.UTF_8));
        // A directory given without a leading slash is expected to reach the same place.
        ftp.upload(localFile("b.txt"), "in/2026");
        assertTrue(Files.exists(home.resolve("in/2026/b.txt")));
        // A directory already named c.txt blocks the store, and the refusal must surface as an
        // IOException rather than pass silently.
        Files.createDirectories(home.resolve("in/c.txt"));
        assertThrows(IOException.class, () -> ftp.upload(localFile("c.txt"), "/in"));
    }

    @Test
    void renameMovesIntoNewDirectory() throws Exception {
        ftp.upload(localFile("a.txt"), "/in");
        ftp.rename("/in/a.txt", "/out/2026/b.txt");
        assertFalse(Files.exists(home.resolve("in/a.txt")));
        assertTrue(Files.exists(home.resolve("out/2026/b.txt")));
    }

    @Test
    void uploadAndRenameLeavesOnlyNewName() throws Exception {
        ftp.uploadAndRename(localFile("a.txt"), "/out", "b.txt");
        assertFalse(Files.exists(home.resolve("out/a.txt")));
        assertTrue(Files.exists(home.resolve("out/b.txt")));
    }

    @Test
    void deleteRemovesOnlyThatFileAndNothingInMissingDirectory() throws Exception {
        ftp.upload(localFile("a.txt"), "/in");
        ftp.upload(localFile("b.txt"), "/in");
        // Deleting in a directory that does not exist must return quietly and leave the same-named
        // file in /in untouched.
        ftp.delete("/missing", "b.txt");
        ftp.delete("/in", "a.txt");
        assertFalse(Files.exists(home.resolve("in/a.txt")));
        assertTrue(Files.exists(home.resolve("in/b.txt")));
        Files.createFile(Files.createDirectories(home.resolve("in/2026")).resolve("c.txt"));
        // The relative 2026 is expected to resolve under /in, the directory the previous delete
        // worked in.
        ftp.delete("2026", "c.txt");
        assertFalse(Files.exists(home.resolve("in/2026/c.txt")));
    }

    @Test
    void refusedConnectionOrLoginIsOnlyLoggedAndCallsThenFail() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket again yields a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Neither the failed connection nor close may throw; with the wrong password, the failure
        // only shows up when the first job runs.
        new GagaFtpUtil("localhost", String.valueOf(closedPort), "user", "pwd").close();
        GagaFtpUtil wrongLogin = new GagaFtpUtil("localhost", String.valueOf(port), "user", "wrong");
        assertThrows(IOException.class, () -> wrongLogin.delete("/", "a.txt"));
        wrongLogin.close();
    }
}
