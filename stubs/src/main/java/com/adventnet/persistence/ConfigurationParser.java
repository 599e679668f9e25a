/*
 * Stand-in for the persistence framework's configuration reader: conf/Persistence/
 * persistence-configurations.xml holds <configuration name value/> elements (a configuration with
 * <property name value/> children is a group, e.g. the database's); the extended file
 * customer-config.xml (system property customer.config, else conf/customer-config.xml) overrides them.
 */
package com.adventnet.persistence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {
    public Map<String, String> confNameVsValue = new LinkedHashMap<>();
    public Map<String, Properties> confNameVsProps = new LinkedHashMap<>();

    public ConfigurationParser(String file) throws Exception {
        read(new File(file));
        read(extendedFile().toFile());
    }

    private void read(File file) throws Exception {
        if (!file.isFile()) {
            return;
        }
        NodeList confs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("configuration");
        for (int i = 0; i < confs.getLength(); i++) {
            Element e = (Element) confs.item(i);
            NodeList props = e.getElementsByTagName("property");
            if (props.getLength() == 0) {
                confNameVsValue.put(e.getAttribute("name"), e.getAttribute("value"));
                continue;
            }
            Properties p = confNameVsProps.computeIfAbsent(e.getAttribute("name"), k -> new Properties());
            for (int j = 0; j < props.getLength(); j++) {
                Element prop = (Element) props.item(j);
                p.setProperty(prop.getAttribute("name"), prop.getAttribute("value"));
            }
        }
    }

    public String getConfigurationValue(String name) {
        return confNameVsValue.get(name);
    }

    public Properties getConfigurationProps(String name) {
        return confNameVsProps.get(name);
    }

    static Path extendedFile() {
        String file = System.getProperty("customer.config");
        return file != null ? Paths.get(file) : Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml");
    }

    /**
     * Writes the values and groups into customer-config.xml over what it holds (a null map leaves
     * that part as it is).
     */
    public static void writeExtendedPersistenceConfFile(Map<String, String> values, Map<String, Properties> groups, Object a, Object b) throws Exception {
        Path file = extendedFile();
        Map<String, String> allValues = new LinkedHashMap<>();
        Map<String, Properties> allGroups = new HashMap<>();
        if (Files.isRegularFile(file)) {
            ConfigurationParser existing = new ConfigurationParser(file.toString());
            allValues.putAll(existing.confNameVsValue);
            allGroups.putAll(existing.confNameVsProps);
        }
        if (values != null) {
            allValues.putAll(values);
        }
        if (groups != null) {
            for (Map.Entry<String, Properties> g : groups.entrySet()) {
                allGroups.computeIfAbsent(g.getKey(), k -> new Properties()).putAll(g.getValue());
            }
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("persistence-configurations");
        doc.appendChild(root);
        for (Map.Entry<String, String> v : allValues.entrySet()) {
            Element e = doc.createElement("configuration");
            e.setAttribute("name", v.getKey());
            e.setAttribute("value", v.getValue());
            root.appendChild(e);
        }
        for (Map.Entry<String, Properties> g : allGroups.entrySet()) {
            if (g.getValue().isEmpty()) {
                continue;
            }
            Element e = doc.createElement("configuration");
            e.setAttribute("name", g.getKey());
            for (String key : g.getValue().stringPropertyNames()) {
                Element p = doc.createElement("property");
                p.setAttribute("name", key);
                p.setAttribute("value", g.getValue().getProperty(key));
                e.appendChild(p);
            }
            root.appendChild(e);
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(file.toFile()));
    }
}
