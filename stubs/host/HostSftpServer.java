// Stand-in for the Jira host: the HRMS's SFTP server (Apache MINA SSHD's sshd-sftp) on 127.0.0.1, serving a folder as it is.
package host;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Settings sftp.port (2222), sftp.dir (target/sftp: the root its user sees), sftp.user and sftp.password (hrms); one
 * user signs in with the password; the host key is made anew at each start.
 */
public final class HostSftpServer {

    private final File folder = new File(HostSettings.get("sftp.dir", "target/sftp")).getAbsoluteFile();
    private final String user = HostSettings.get("sftp.user", "hrms");
    private final String password = HostSettings.get("sftp.password", "hrms");
    private final SshServer server = SshServer.setUpDefaultServer();

    void start() throws IOException {
        folder.mkdirs();
        server.setHost("127.0.0.1");
        server.setPort(HostSettings.getInt("sftp.port", 2222));
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder.toPath()));
        server.start();
    }

    void stop() throws IOException {
        server.stop(true);
    }

    public int getPort() {
        return server.getPort();
    }

    public File getFolder() {
        return folder;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
