/*
 * Uploads, renames and deletes files over SFTP through one session and channel opened in the
 * constructor, with the server's host key checked against known_hosts. makeDirectory walks and
 * creates the target directory from the root and leaves the channel's working directory there.
 * upload and uploadAndRename rely on that directory for their relative file names. If construction
 * fails, sftp stays null, so the other methods need an instance whose constructor connected.
 */
package com.sydadex.web.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GagaSftpUtil {
    private static final Logger log = LoggerFactory.getLogger(GagaSftpUtil.class);
    private Session session = null;
    private Channel channel = null;
    private ChannelSftp sftp = null;
    public GagaSftpUtil(String host, String port, String username, String pwd) {
        try{
            JSch jsch = new JSch();
            jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
            session = jsch.getSession(username, host, Integer.parseInt(port));
            session.setPassword(pwd);
            Properties props = new Properties();
            // With strict checking, a host missing from known_hosts or with a changed key makes
            // session.connect throw JSchException.
            props.put("StrictHostKeyChecking", "yes");
            session.setConfig(props);
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            sftp = (ChannelSftp) channel;
        } catch (NumberFormatException e) {
            log.error(e.getMessage());
        } catch (JSchException e) {
            log.error(e.getMessage());
            // A failure in openChannel or channel.connect also lands here, so the session is
            // closed and sftp stays null.
            if (session != null)
                session.disconnect();
        }

    }

    public void upload(File srcFile, String destPath) throws Exception {
        FileInputStream in = null;
        try{
            in = new FileInputStream(srcFile);
            this.makeDirectory(destPath);
            // Writes under srcFile's name into the directory makeDirectory left; an empty destPath
            // leaves it wherever the previous call ended.
            sftp.put(in, srcFile.getName());
            log.debug("File({}) Upload Successfully!", GagaFileUtil.getConcatenationPath(destPath, srcFile.getName()));
        } finally {
            if(in != null)
                in.close();
        }
    }

    public void rename(String srcPathname, String destPathname) throws Exception{
        this.makeDirectory(destPathname.substring(0, destPathname.lastIndexOf("/")));
        sftp.rename(srcPathname, destPathname);
    }
    public void uploadAndRename(File srcFile, String destPath, String destFilename) throws Exception{
        this.upload(srcFile, destPath);
        sftp.rename(srcFile.getName(), destFilename);
    }

    public void delete(String destPath, String destFilename) throws Exception {
        // stat throws SftpException when destPath is missing; an existing non-directory path
        // deletes nothing.
        SftpATTRS attr = sftp.stat(destPath);
        if (attr.isDir()) {
            sftp.rm(GagaFileUtil.getConcatenationPath(destPath, destFilename));
        }
    }

    public void close(){
        sftp.quit();
        session.disconnect();
    }

    @SuppressWarnings("Duplicates")
    private void makeDirectory(String destPath) throws Exception{
        String [] dirs = GagaStringUtil.cutTokenToArray(destPath, "/");
        if(dirs.length > 0) {
            sftp.cd("/");
            for (String dir : dirs) {
                boolean isDir;
                try {
                    // stat resolves dir against the current directory, so each segment nests under
                    // the one before. A plain file with that name yields false, and mkdir then
                    // throws.
                    isDir = sftp.stat(dir).isDir();
                } catch (SftpException e) {
                    // stat fails when the directory does not exist yet
                    isDir = false;
                }
                if(!isDir){ sftp.mkdir(dir); }
                sftp.cd(dir);
            }
        }
    }
}
