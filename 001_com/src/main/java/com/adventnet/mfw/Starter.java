package com.adventnet.mfw;

import com.adventnet.passtrix.UserSessionManager;
import com.adventnet.passtrix.discovery.DiscoveryService;
import com.adventnet.passtrix.PMPDetails;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.pki.util.PMPSPUtil;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Element;

/**
 * Starts the server: sets the server home (the "server" folder unless -Dserver.home says
 * otherwise) and the log levels of its conf/logging.properties, initializes persistence, and
 * serves every web application under webapps/ with embedded Tomcat on the Connector port of
 * conf/server.xml, then runs the scheduled tasks (conf/tasks.conf and Task_Input) and the
 * discovery service that runs the discovery tasks they queue, and closes the user sessions the
 * last run left open. While it runs, bin/.lock holds the port.
 */
public class Starter {
    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("server.home", "server")).getCanonicalFile();
        System.setProperty("server.home", home.getPath());
        System.setProperty("server.dir", home.getPath());
        File logging = new File(home, "conf/logging.properties");
        if (logging.exists()) {
            try (java.io.InputStream in = new java.io.FileInputStream(logging)) {
                java.util.logging.LogManager.getLogManager().updateConfiguration(in, key -> (old, now) -> now == null ? old : now);
            }
        }

        PersistenceInitializer.initializeDB(new File(home, "conf").getPath());
        PMPSPUtil.loadSystemProperties();
        PMPDetails.printPMPDetails(PersistenceInitializer.getConfigurationValue("DBName"));

        int port = getConnectorPort(new File(home, "conf/server.xml"));
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(home, "work").getPath());
        tomcat.setPort(port);
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        File[] webapps = new File(home, "webapps").listFiles(File::isDirectory);
        for (File webapp : webapps == null ? new File[0] : webapps) {
            String path = "ROOT".equals(webapp.getName()) ? "" : "/" + webapp.getName();
            Context context = tomcat.addWebapp(path, webapp.getPath());
            context.setParentClassLoader(Starter.class.getClassLoader());
            ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        }
        tomcat.start();

        Path lock = home.toPath().resolve("bin").resolve(".lock");
        Files.createDirectories(lock.getParent());
        Files.write(lock, String.valueOf(port).getBytes(StandardCharsets.UTF_8));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                tomcat.stop();
                tomcat.destroy();
                Files.deleteIfExists(lock);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Scheduler.getInstance().start(new File(home, "conf/tasks.conf"), Long.getLong("taskengine.poll.seconds", 5));
        Thread discovery = new Thread(new DiscoveryService(), "DiscoveryService");
        discovery.setDaemon(true);
        discovery.start();
        UserSessionManager.getInstance().updateInactiveSessions("Ptrx_UserSessions");
        LOGGER.info("Server started on port " + port);
        tomcat.getServer().await();
    }

    public static int getConnectorPort(File serverXml) throws Exception {
        Element connector = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
                .getDocumentElement().getElementsByTagName("Connector").item(0);
        return Integer.parseInt(connector.getAttribute("port"));
    }

    /** True when nothing listens on the port on this machine. */
    public static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("localhost"))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
