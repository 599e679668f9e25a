package com.calvodex.pkiop.ssh;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * An SSH server on loopback with local accounts (user and password, each with a home folder under a
 * temporary folder) that also admits the keys of the account's .ssh/authorized_keys. Commands (run
 * by /bin/sh), SCP and shells run on this machine in the account's home, with HOME set to it; it
 * forwards connections, as a jump host does.
 */
public final class SshAccountsServer implements AutoCloseable {
    public final SshServer sshd;
    public final Path root;
    private final Map<String, String> passwords = new HashMap<>();

    public SshAccountsServer(String... userPasswordPairs) throws Exception {
        root = Files.createTempDirectory("ssh-homes");
        for (int i = 0; i < userPasswordPairs.length; i += 2) {
            passwords.put(userPasswordPairs[i], userPasswordPairs[i + 1]);
            Files.createDirectories(home(userPasswordPairs[i]));
        }
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> password.equals(passwords.get(user)));
        sshd.setPublickeyAuthenticator((user, key, session) -> passwords.containsKey(user)
                && new AuthorizedKeysAuthenticator(home(user).resolve(".ssh/authorized_keys")).authenticate(user, key, session));
        sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) -> process(channel, command).createShell(channel)).build());
        sshd.setShellFactory(channel -> process(channel, null).createShell(channel));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    private ProcessShellFactory process(ChannelSession channel, String command) {
        String home = home(channel.getSession().getUsername()).toString();
        return command == null ? new ProcessShellFactory("sh", "/usr/bin/env", "-C", home, "HOME=" + home, "/bin/sh")
                : new ProcessShellFactory(command, "/usr/bin/env", "-C", home, "HOME=" + home, "/bin/sh", "-c", command);
    }

    public Path home(String user) {
        return root.resolve(user);
    }

    public int port() {
        return sshd.getPort();
    }

    @Override
    public void close() throws Exception {
        sshd.stop(true);
        try (var files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
