/*
 * Uploads, renames and deletes files over one FTP connection that the constructor opens, logs into
 * and switches to binary, passive mode. The transfer and rename methods first call makeDirectory,
 * which walks the target directory from the root, creates missing segments and leaves the server's
 * working directory there. uploadAndRename then resolves its relative names in that directory.
 */
package com.sydadex.web.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one FTP connection opened in the constructor. Connect and login errors are only logged, so an
 * instance may be unconnected and later calls will fail.
 */
public class GagaFtpUtil {
    private static final Logger log = LoggerFactory.getLogger(GagaFtpUtil.class);
    private FTPClient ftpClient = null;

    public GagaFtpUtil(String host, String port, String username, String pwd) {
        try {
            ftpClient = new FTPClient();
            ftpClient.setControlEncoding("utf-8");
            ftpClient.connect(host, Integer.parseInt(port));
            int reply = ftpClient.getReplyCode();
            log.debug("reply: {}", reply);
            // A non-positive greeting reply closes the socket and leaves the instance unconnected
            // without throwing.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                log.info("FTP server refused connection.");
            } else {
                log.info(ftpClient.getReplyString());
                log.info("FTP server connected successfully!");
                ftpClient.setSoTimeout(10000);
                if (!ftpClient.login(username, pwd)) {
                    ftpClient.disconnect();
                    // Thrown only to reach the catch below, so a failed login is just logged,
                    // after the disconnect.
                    throw new IOException("FTP login failed.");
                }
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
            }
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    public void upload(File srcFile, String destPath) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(srcFile);
            this.makeDirectory(destPath);
            // makeDirectory walks destPath from the root, so a relative destPath is stored from "/" too.
            String destPathname = GagaFileUtil.getConcatenationPath(destPath.startsWith("/") ? destPath : "/" + destPath, srcFile.getName());
            if (!ftpClient.storeFile(destPathname, in))
                throw new IOException(ftpClient.getReplyString().trim());
            log.debug("File({}) is uploaded successfully!", destPathname);
        } finally {
            if (in != null)
                in.close();
        }
    }

    public void rename(String srcPathname, String destPathname) throws IOException {
        // destPathname must contain a slash, because lastIndexOf returning -1 makes substring
        // throw; afterwards the working directory is that parent.
        this.makeDirectory(destPathname.substring(0, destPathname.lastIndexOf("/")));
        ftpClient.rename(srcPathname, destPathname);
    }

    public void uploadAndRename(File srcFile, String destPath, String destFilename) throws IOException {
        this.upload(srcFile, destPath);
        // Both names resolve against the working directory that upload left at destPath.
        ftpClient.rename(srcFile.getName(), destFilename);
    }

    public void delete(String destPath, String destFilename) throws IOException {
        // Deletes only when destPath can be entered, and the working directory stays there
        // afterwards.
        if(ftpClient.changeWorkingDirectory(destPath)){
            ftpClient.deleteFile(destFilename);
        }
    }

    public void close() throws IOException {
        // isConnected is false after a refused connect or a failed login, so close then does
        // nothing.
        if(ftpClient!=null && ftpClient.isConnected()){
            try {
                ftpClient.logout();
            } finally {
                ftpClient.disconnect();
            }
        }
    }

    @SuppressWarnings("Duplicates")
    private void makeDirectory(String destPath) throws IOException {
        String [] dirs = GagaStringUtil.cutTokenToArray(destPath, "/");
        log.debug("dirs.length: {}", dirs.length);
        // An empty token array skips everything and leaves the working directory unchanged.
        if(dirs.length > 0) {
            ftpClient.changeWorkingDirectory("/");
            for (String dir : dirs) {
                // Each segment is entered relative to the previous one, so "in/x" does cd "/", cd
                // "in" (or mkdir then cd), then cd "x".
                boolean  isDir = ftpClient.changeWorkingDirectory(dir);
                if(!isDir){
                    ftpClient.makeDirectory(dir);
                    ftpClient.changeWorkingDirectory(dir);
                }
            }
        }
    }

}
