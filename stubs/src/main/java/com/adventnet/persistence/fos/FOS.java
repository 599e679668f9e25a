/*
 * Stand-in for the framework's fail-over service (two servers on one database, one serving). It is
 * enabled when the server home has conf/fos.conf (or the persistence configuration fos.conf.file);
 * that file gives this node's ipaddr, the peer's peer.ipaddr and peer.port (its web port, checked
 * for life), repl.enabled and repl.handler (the FileReplicationHandler class).
 */
package com.adventnet.persistence.fos;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.fos.slave.CoreMasterHealthDetector;
import com.adventnet.persistence.fos.slave.MasterHealthDetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FOS {
    private FOSConfig config;
    private final List<MasterHealthDetector> detectors = new ArrayList<>();

    /** The FOS settings of this node. */
    public static class FOSConfig {
        private final Properties props;

        FOSConfig(Properties props) {
            this.props = props;
        }

        public String ipaddr() {
            return props.getProperty("ipaddr");
        }

        public boolean replicationEnabled() {
            return Boolean.parseBoolean(props.getProperty("repl.enabled"));
        }

        public String ReplicationHandler() {
            return props.getProperty("repl.handler", FileReplicationHandlerName.DEFAULT);
        }

        public Properties replConf() {
            Properties repl = new Properties();
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("repl.")) {
                    repl.setProperty(key, props.getProperty(key));
                }
            }
            return repl;
        }

        String peer() {
            return props.getProperty("peer.ipaddr");
        }

        int peerPort() {
            return Integer.parseInt(props.getProperty("peer.port", "8080"));
        }
    }

    private static final class FileReplicationHandlerName {
        static final String DEFAULT = "com.adventnet.persistence.fos.filereplication.FileReplicationHandler";
    }

    static Path confFile() {
        String file = PersistenceInitializer.getConfigurationValue("fos.conf.file");
        return Paths.get(System.getProperty("server.home", "."), file != null ? file : "conf/fos.conf");
    }

    public static boolean isEnabled() {
        return Files.isRegularFile(confFile());
    }

    public void initialize() throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(confFile())) {
            props.load(in);
        }
        config = new FOSConfig(props);
    }

    public FOSConfig getFOSConfig() {
        return config;
    }

    public void initializeMasterHealthDetectors() {
        detectors.clear();
        detectors.add(new CoreMasterHealthDetector(config.peerPort()));
    }

    public List<MasterHealthDetector> getMasterHealthDetectors() {
        return detectors;
    }

    public String getOtherNode() {
        return config.peer();
    }

    /** The peer when it answers on its port; null otherwise. */
    public String getOtherAliveNode() {
        String peer = config.peer();
        return peer != null && !new CoreMasterHealthDetector(config.peerPort()).isMasterDown(peer) ? peer : null;
    }

    public boolean isLastServingNode() {
        return getOtherAliveNode() == null;
    }

    /** Whether the peer (the serving master) is alive. */
    public static boolean standAloneMasterHealthCheck() throws IOException {
        if (!isEnabled()) {
            return false;
        }
        FOS fos = new FOS();
        fos.initialize();
        return fos.getOtherAliveNode() != null;
    }
}
