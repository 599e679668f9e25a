/*
 * Lists the EC2 instances of one region and records each one as a discovered target of a task.
 * getDetails builds a Signature Version 4 signed GET of DescribeInstances and parses the XML
 * answer. For each instance that has a private address, it has DiscoveryUtils add a discovery row
 * and then mark it found. sha256 and hmac supply the signing's digests, and child reads one field
 * of an instance element.
 */
package com.adventnet.passtrix.discovery;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Discovery of the EC2 instances of an AWS account, one region at a time, through the EC2 API's
 * DescribeInstances call signed with the account's access key (Signature Version 4). The endpoint
 * is https://ec2.{region}.amazonaws.com unless the system property aws.ec2.url names another.
 */
public class DiscoveryAws {
    /**
     * The parameters are already in sorted order, as the signature's canonical query string
     * requires. The same text goes into both the URL and the signed request, so changing one
     * without the other breaks the signature.
     */
    private static final String QUERY = "Action=DescribeInstances&Version=2016-11-15";

    /**
     * Records each instance of the region as a discovered target of the task (its private address
     * and DNS name and its platform). Gives {success, msg}; msg is AWS's error message on failure.
     */
    public static JSONObject getDetails(long taskId, String accessKey, String secretKey, String region, String[] profiles) {
        JSONObject json = new JSONObject();
        try {
            URL url = new URL(System.getProperty("aws.ec2.url", "https://ec2.{region}.amazonaws.com").replace("{region}", region) + "/?" + QUERY);
            // This is the basic ISO form in UTC; its first eight characters, the date, begin the
            // credential scope.
            String time = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
            String scope = time.substring(0, 8) + "/" + region + "/ec2/aws4_request";
            // The signed host must equal the Host header that is sent, and that header carries the
            // port only when the URL names one.
            String host = url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
            // The canonical request is the method, the path, the query, the two signed headers
            // each ended by a newline, a blank line, the list of signed headers, and the hash of
            // the empty body.
            String request = "GET\n/\n" + QUERY + "\nhost:" + host + "\nx-amz-date:" + time + "\n\nhost;x-amz-date\n" + sha256("");
            byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
            // The scope splits into date, region, ec2 and aws4_request. HMAC'ing each part in
            // turn, starting from "AWS4" plus the secret, derives the signing key.
            for (String part : scope.split("/")) {
                key = hmac(key, part);
            }
            String signature = HexFormat.of().formatHex(hmac(key, "AWS4-HMAC-SHA256\n" + time + "\n" + scope + "\n" + sha256(request)));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("X-Amz-Date", time);
            con.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=host;x-amz-date, Signature=" + signature);
            boolean ok = con.getResponseCode() == 200;
            // On failure the error body, which is also XML, is parsed so AWS's message can be
            // read.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ok ? con.getInputStream() : con.getErrorStream());
            if (!ok) {
                // If the error body has no Message element, item(0) is null; the exception then
                // lands in the catch, and its message is returned instead.
                return json.put("success", false).put("msg", doc.getElementsByTagName("Message").item(0).getTextContent());
            }
            NodeList ids = doc.getElementsByTagName("instanceId");
            for (int i = 0; i < ids.getLength(); i++) {
                // The parent of each instanceId is the instance's own element, and that element's
                // direct children hold its fields.
                Element instance = (Element) ids.item(i).getParentNode();
                String address = child(instance, "privateIpAddress");
                // Instances without a private address are skipped, but the count returned at the
                // end still includes them.
                if (address != null) {
                    // The last argument is discovery mode 3, the AWS mode described in
                    // DiscoveryTaskDetails.
                    Long discoveryId = DiscoveryUtils.addDiscoveryDetails(taskId, System.currentTimeMillis(), address, profiles, 0, 0, 0, 0, (byte) 3);
                    // Status 2 is the value DiscoveryThread counts as a success; the instance id
                    // is passed as the last argument.
                    DiscoveryUtils.updateResourceDiscoveryStatus(discoveryId, address, child(instance, "privateDnsName"), child(instance, "platformDetails"), 2,
                            ids.item(i).getTextContent());
                }
            }
            return json.put("success", true).put("msg", region + " : " + ids.getLength());
        } catch (Exception e) {
            return json.put("success", false).put("msg", e.getMessage());
        }
    }

    private static String child(Element parent, String name) {
        // Only direct children are searched, so a same-named tag nested deeper inside the instance
        // is never returned.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }
}
