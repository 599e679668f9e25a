/*
 * Stand-in for the update manager's inf.xml reader. Format of this stand-in:
 * <Patch version product productVersion region hotSwappable>
 *   <Validator class/>
 *   <Context name>
 *     <PreInstall class description> <Property name value/>... </PreInstall>   (also PostInstall, Checkpoint)
 *     <FileGroup> <File name/>... </FileGroup>   (names relative to the server home; the patch
 *                                                  folder holds them under the same names)
 *     <ZipFileGroup zip> <File name/>... </ZipFileGroup>
 *     <Delete name/>
 *   </Context>
 * </Patch>
 */
package com.adventnet.tools.update;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {
    private final XmlData data = new XmlData();

    public XmlParser(String infXml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element patch = factory.newDocumentBuilder().parse(new File(infXml)).getDocumentElement();
            data.patchVersion = patch.getAttribute("version");
            data.productName = patch.getAttribute("product");
            data.productVersion = patch.getAttribute("productVersion");
            data.region = patch.getAttribute("region");
            data.hotSwappable = Boolean.parseBoolean(patch.getAttribute("hotSwappable"));
            for (Element e : children(patch)) {
                if (e.getTagName().equals("Validator")) {
                    data.validator = e.getAttribute("class");
                } else if (e.getTagName().equals("Context")) {
                    String name = e.getAttribute("name");
                    data.contexts.put(name, context(e));
                    if (data.firstContext == null) {
                        data.firstContext = name;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + infXml + ": " + e.getMessage(), e);
        }
        if (data.hotSwappable) {
            PatchesInfoHolder.HOT_SWAPPABLE.add(new File(infXml).getParentFile().getName());
        }
    }

    public XmlData getXmlData() {
        return data;
    }

    private static UpdateData context(Element ctx) {
        UpdateData ud = new UpdateData();
        for (Element e : children(ctx)) {
            switch (e.getTagName()) {
                case "PreInstall":
                case "PostInstall":
                    List<Object> list = e.getTagName().equals("PreInstall") ? ud.preInstall : ud.postInstall;
                    list.add(e.getAttribute("class"));
                    list.add(e.getAttribute("description"));
                    list.add(null);
                    list.add(properties(e));
                    break;
                case "Checkpoint":
                    ud.checkpoints.add(new Object[]{e.getAttribute("class"), properties(e)});
                    break;
                case "FileGroup":
                    FileGroup group = new FileGroup();
                    for (Element f : children(e)) {
                        group.getFileNameVector().add(f.getAttribute("name"));
                    }
                    ud.getContextVector().add(group);
                    break;
                case "ZipFileGroup":
                    ZipFileGroup zip = new ZipFileGroup(e.getAttribute("zip"));
                    for (Element f : children(e)) {
                        zip.getFilesList().add(f.getAttribute("name"));
                    }
                    ud.getZipFileGroup().add(zip);
                    break;
                case "Delete":
                    ud.getFilesMarkedForDelete().add(e.getAttribute("name"));
                    break;
                default:
            }
        }
        return ud;
    }

    private static Properties properties(Element e) {
        Properties p = new Properties();
        for (Element prop : children(e)) {
            p.setProperty(prop.getAttribute("name"), prop.getAttribute("value"));
        }
        return p;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new java.util.ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }
}
