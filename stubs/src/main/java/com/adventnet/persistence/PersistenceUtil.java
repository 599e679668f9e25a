/*
 * Stand-in for the maker's persistence utilities: logging set-up for stand-alone tools.
 */
package com.adventnet.persistence;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PersistenceUtil {
    /** Sends the JDK log records of this process to the file as well, appending. */
    public static void initLog(String logFile) throws IOException {
        File file = new File(logFile);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileHandler handler = new FileHandler(file.getPath(), true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }

    public static DBPasswordProvider getDBPasswordProvider(String dbType) {
        return new DBPasswordProvider();
    }

    /** A random password of letters, digits and a few signs. */
    public static String generateRandomPassword() {
        return generateRandomValue(16) + "@1a";
    }

    /** A random value of that length, of letters and digits. */
    public static String generateRandomValue(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** The configurations written encrypted into customer-config.xml. */
    public static java.util.Collection<String> getEncryptedConfigurations() {
        return java.util.Arrays.asList("ECTag", "LVInstance");
    }

    /** The SQL Server settings kept encrypted. */
    public static java.util.Collection<String> getEncryptedSqlServerProps() {
        return java.util.Arrays.asList("certificate.name", "symmetrickey.name", "masterkey.password");
    }

    public static void updatePasswordInDBConf(String password) throws IOException {
        addKeyInDBConf("password", password);
    }

    public static void updateUserNameInDBConf(String userName) throws IOException {
        addKeyInDBConf("username", userName);
    }

    /** Sets the key in database_params.conf, in place of its line when it has one. */
    public static void addKeyInDBConf(String key, String value) throws IOException {
        java.nio.file.Path conf = java.nio.file.Paths.get(PersistenceInitializer.getDBParamsFilePath());
        java.util.List<String> lines = new java.util.ArrayList<>(java.nio.file.Files.readAllLines(conf));
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(key + "=")) {
                lines.set(i, key + "=" + value);
                replaced = true;
            }
        }
        if (!replaced) {
            lines.add(key + "=" + value);
        }
        java.nio.file.Files.write(conf, lines);
    }

    public static void removeKeyInDBConf(String key) throws IOException {
        java.nio.file.Path conf = java.nio.file.Paths.get(PersistenceInitializer.getDBParamsFilePath());
        java.util.List<String> lines = new java.util.ArrayList<>(java.nio.file.Files.readAllLines(conf));
        lines.removeIf(l -> l.startsWith(key + "="));
        java.nio.file.Files.write(conf, lines);
    }

    /** The tables in data-dictionary order (a table after the tables it refers to). */
    public static java.util.List<String> sortTables(java.util.List<String> tableNames) {
        java.util.List<String> order = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableNamesInDefinedOrder();
        java.util.List<String> sorted = new java.util.ArrayList<>(tableNames);
        sorted.sort(java.util.Comparator.comparingInt(t -> {
            int i = order.indexOf(t);
            return i < 0 ? Integer.MAX_VALUE : i;
        }));
        return sorted;
    }

    /**
     * Checks a database password against the password policy: at least 8 characters, a letter and
     * a digit, and not the user name.
     */
    public static void validatePassword(String password, String userName) throws com.zoho.mickey.exception.PasswordException {
        if (password == null || password.length() < 8 || !password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*")
                || password.equalsIgnoreCase(userName)) {
            throw new com.zoho.mickey.exception.PasswordException("The password does not meet the password policy");
        }
    }
}
