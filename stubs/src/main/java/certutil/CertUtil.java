/*
 * Stand-in for the Windows CertUtil tool against an MS certificate authority, for the commands the
 * product runs: -revoke, -view -restrict SerialNumber=... -out RequestID, and -deleteRow. The CA's
 * database is a text file (environment variable CERTUTIL_CA_DB, default certutil-ca.db): an optional
 * first line "#config host\CA" naming the CA, then one line per request,
 * "requestId|serialNumber|Issued or Revoked|reason". It prints what CertUtil prints for each command.
 */
package certutil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CertUtil {
    public static void main(String[] args) throws Exception {
        File db = new File(System.getenv().getOrDefault("CERTUTIL_CA_DB", "certutil-ca.db"));
        List<String> lines = db.isFile() ? new ArrayList<>(Files.readAllLines(db.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
        List<String> a = new ArrayList<>(Arrays.asList(args));
        String config = null;
        int c = a.indexOf("-config");
        if (c >= 0) {
            config = a.get(c + 1).replace("\"", "");
            a.remove(c + 1);
            a.remove(c);
        }
        String verb = a.isEmpty() ? "" : a.get(0);
        String configured = !lines.isEmpty() && lines.get(0).startsWith("#config ") ? lines.get(0).substring(8).trim() : null;
        if (!db.isFile() || (config != null && configured != null && !configured.equalsIgnoreCase(config))) {
            System.out.println("CertUtil: " + verb + " command FAILED: 0x800706ba (WIN32: 1722 RPC_S_SERVER_UNAVAILABLE)");
            System.out.println("CertUtil: The RPC server is unavailable.");
            System.exit(1);
        }
        switch (verb) {
            case "-revoke":
                revoke(db, lines, a.get(1), a.size() > 2 ? a.get(2) : "CRL_REASON_UNSPECIFIED");
                break;
            case "-view":
                view(lines, a.get(a.indexOf("-restrict") + 1));
                break;
            case "-deleteRow":
                deleteRow(db, lines, a.get(1));
                break;
            default:
                System.out.println("CertUtil: Unknown arg: " + verb);
                System.exit(1);
        }
    }

    private static int find(List<String> lines, int field, String value) {
        for (int i = 0; i < lines.size(); i++) {
            String[] f = lines.get(i).split("\\|");
            if (!lines.get(i).startsWith("#") && f.length > field && f[field].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    private static void notFound(String verb) {
        System.out.println("CertUtil: " + verb + " command FAILED: 0x80092004 (-2146885628 CRYPT_E_NOT_FOUND)");
        System.out.println("CertUtil: Cannot find object or property.");
        System.exit(1);
    }

    private static void revoke(File db, List<String> lines, String serial, String reason) throws Exception {
        int i = find(lines, 1, serial);
        if (i < 0) {
            notFound("-revoke");
        }
        String[] f = lines.get(i).split("\\|");
        String words = reason.replace("CRL_REASON_", "").replace('_', ' ').toLowerCase();
        words = Character.toUpperCase(words.charAt(0)) + words.substring(1);
        lines.set(i, f[0] + "|" + f[1] + "|Revoked|" + words);
        Files.write(db.toPath(), lines, StandardCharsets.UTF_8);
        System.out.println("Revoking \"" + f[1] + "\" -- Reason: " + words);
        System.out.println("CertUtil: -revoke command completed successfully.");
    }

    private static void view(List<String> lines, String restriction) {
        String serial = restriction.substring(restriction.indexOf('=') + 1);
        int i = find(lines, 1, serial);
        System.out.println("Schema:");
        System.out.println("  Column Name                   Localized Name                Type    MaxLength");
        System.out.println("  RequestID                     Request ID                    Long    4 -- Indexed");
        System.out.println();
        if (i >= 0) {
            long id = Long.parseLong(lines.get(i).split("\\|")[0]);
            System.out.println("Row 1:");
            System.out.println("  Request ID: 0x" + Long.toHexString(id) + " (" + id + ")");
            System.out.println();
        }
        System.out.println((i >= 0 ? 1 : 0) + " Rows");
        System.out.println("CertUtil: -view command completed successfully.");
    }

    private static void deleteRow(File db, List<String> lines, String requestId) throws Exception {
        int i = find(lines, 0, requestId);
        if (i < 0) {
            notFound("-deleteRow");
        }
        lines.remove(i);
        Files.write(db.toPath(), lines, StandardCharsets.UTF_8);
        System.out.println("Deleted 1 Row(s).");
        System.out.println("CertUtil: -deleteRow command completed successfully.");
    }
}
