package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.mickey.tools.ChangePassword;
import com.zoho.update.state.StateKeeper;
import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Update post-processor for the SQL Server and PostgreSQL setups. Its helpers move the SQL Server
 * symmetric key between the default certificate and one made during ppm, and enforce the bundled
 * PostgreSQL password policy.
 */
public class DefaultPostProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());
    protected static String backUpDir = null;
    /**
     * Creates the certificate, copies the default certificate's permissions to it, and moves the
     * symmetric key's encryption onto it. The returned name can differ from the argument when that
     * name was taken, so callers must store the returned value.
     */
    private String createCertAndAlterMssqlSymmKeyEncryption(String newCertName, final Properties decryptedSqlProps, Properties dbProps) throws Exception {

        String url = dbProps.getProperty("url");
        /*checking if certificate of same name exists*/
        String checkIfCertExistsSql = "select name from sys.certificates where name = '"+newCertName+"'";
        try (Connection connection = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password")) ;
             Statement s = connection.createStatement()) {
            try (ResultSet rs = s.executeQuery(checkIfCertExistsSql)) {
                boolean isCertAlreadyCreated = rs.next();
                if (isCertAlreadyCreated) {
                    //re-generate cert name
                    newCertName = PersistenceUtil.generateRandomValue(16);
                    // The name goes unquoted into CREATE CERTIFICATE and GRANT, so hyphens become
                    // underscores to keep it a plain T-SQL identifier.
                    newCertName = newCertName.replace("-","_");
                    // Each retry opens its own connection while this one stays open until the
                    // retry returns.
                    return createCertAndAlterMssqlSymmKeyEncryption(newCertName, decryptedSqlProps, dbProps);
                }

                /*create new certificate with new name*/
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                String certificateSub = decryptedSqlProps.getProperty("certificate.subject");
                // The expiry is ten years from the database server's clock, formatted as eight
                // digits (year, month, day) with no separators.
                String createCertSql = "CREATE CERTIFICATE " + newCertName + " WITH SUBJECT='" + certificateSub + "', EXPIRY_DATE = '" + dateFormat.format(getTimeForExpiry(s)) + "'";
                s.execute(createCertSql);

                /*grant the permissions of the default certificate to the new certificate.*/
                checkAndGrantDefaultCertPermissionsToCert(newCertName, dbProps);


                /*move the encryption of the symmetric key from the default certificate to the new certificate*/

                String symmKey = decryptedSqlProps.getProperty("symmetrickey.name");
                String isSymmKeyExistsSql = "select name from sys.symmetric_keys where name = '"+symmKey+"'";
                try (ResultSet resultSet = s.executeQuery(isSymmKeyExistsSql)) {
                    boolean isSymmKeyAlreadyCreated = resultSet.next();
                    // With no such symmetric key, nothing is moved, but the new certificate is
                    // still kept and returned.
                    if (isSymmKeyAlreadyCreated) {
                        /*checking the linked certificate of the symm key*/
                        String getCertNameSQL = "select c.name from sys.symmetric_keys sk join sys.key_encryptions ke on sk.symmetric_key_id= ke.key_id join sys.certificates c on ke.thumbprint=c.thumbprint where sk.name = '" + symmKey + "'";
                        try (ResultSet resultSet1 = s.executeQuery(getCertNameSQL)) {
                            CodeBlock codeBlock = CodeBlock.newBlock().withNewTransaction();
                            String finalNewCertName = newCertName;
                            codeBlock.execute(() -> {
                                try {
                                    // Only the first linked certificate is read; further
                                    // encryptions on the key are not looked at.
                                    if (resultSet1.next()) {
                                        String certName = resultSet1.getString(1);
                                        // The key is moved only while it is still on the default
                                        // certificate. A key already on another certificate is
                                        // left as it is.
                                        if(certName.equals("ZOHO_CERT")) {
                                            /*open the key using the old certificate*/
                                            String openSymmKeyWithOldCertSQL = "OPEN SYMMETRIC KEY " + symmKey + " DECRYPTION BY CERTIFICATE " + certName;
                                            // The key has to be opened with its current
                                            // certificate before a new encryption can be added.
                                            // The new encryption is added before the old one is
                                            // dropped, so the key always has at least one way to
                                            // be opened.
                                            s.execute(openSymmKeyWithOldCertSQL);
                                            /*adding a new encryption on the symmetric key using the new certificate (created in ppm) */
                                            String alterSymmKeyAddEnc = "ALTER SYMMETRIC KEY " + symmKey + " ADD ENCRYPTION BY CERTIFICATE " + finalNewCertName;
                                            s.execute(alterSymmKeyAddEnc);
                                            /*dropping the old encryption using default certificate ie ZOHO_CERT*/
                                            String alterSymmKeyDropEnc = "ALTER SYMMETRIC KEY " + symmKey + " DROP ENCRYPTION BY CERTIFICATE " + certName;
                                            s.execute(alterSymmKeyDropEnc);
                                        }
                                    }
                                } catch (Throwable t) {
                                     // Lets checked exceptions leave the lambda unwrapped, so a
                                     // SQLException can reach the catch below as itself if the
                                     // block passes it on.
                                     throw sneakyThrow(t);
                                }
                            });
                        }
                        catch (SQLException e) {
                            throw new Exception("Exception occurred while altering symmetric key encryption.", e);
                        }
                    }
                }
            }
        }
        return newCertName;
    }

    /**
     * Grants the permissions held on the default certificate to the given certificate,
     * when Windows authentication is in use.
     *
     * @param newCertName certificatename created by the customer during ppm
     * @param dbProps     database properties
     *
     * @throws Exception if any query fails
     */
    private static void checkAndGrantDefaultCertPermissionsToCert(String newCertName, Properties dbProps) throws Exception {
        String url = dbProps.getProperty("url");
        String username = dbProps.getProperty("username");
        String password = dbProps.getProperty("password");
        // Permissions are copied only under Windows authentication. Otherwise the new certificate
        // gets no grants from here.
        boolean isWindowsAuthenticationEnabled = isWindowsAuthenticationEnabled(url, username, password);
        if(isWindowsAuthenticationEnabled) {
            /*permissions on the default certificate that the new certificate does not have yet*/
            String getPermissionsGrantedOnDefaultCert =
            "SELECT " +
                "old_perm.permission_name AS permission_name, " +
                "old_perm.state AS state, " +
                "dp.name AS principal_name " +
            "FROM sys.database_permissions old_perm " +
            "JOIN sys.certificates old_cert ON old_perm.major_id = old_cert.certificate_id AND old_perm.class = 25 " +
            "JOIN sys.database_principals dp ON old_perm.grantee_principal_id = dp.principal_id " +
            "WHERE old_cert.name = 'ZOHO_CERT' " +
            "EXCEPT " +
            "SELECT " +
                "new_perm.permission_name, " +
                "new_perm.state, " +
                "dp2.name " +
            "FROM sys.database_permissions new_perm " +
            "JOIN sys.certificates new_cert ON new_perm.major_id = new_cert.certificate_id AND new_perm.class = 25 " +
            "JOIN sys.database_principals dp2 ON new_perm.grantee_principal_id = dp2.principal_id " +
            "WHERE new_cert.name = ?;";

            // Statements are collected first and run on a second connection after the DataSet is
            // closed.
            List<String> grants = new ArrayList<>();
            try (Connection connection = DriverManager.getConnection(url, username, password);
                 DataSet res = RelationalAPI.getInstance().executeQuery(connection, getPermissionsGrantedOnDefaultCert, new Object[]{newCertName})) {
                while (res.next()) {
                    Object permNameObj = res.getValue("permission_name");
                    Object principalObj = res.getValue("principal_name");
                    // Rows without a permission name or principal are skipped.
                    if (permNameObj == null || principalObj == null) {
                        continue;
                    }

                    String permName = permNameObj.toString();

                    Object stateObj = res.getValue("state");
                    String state = stateObj != null ? stateObj.toString().trim() : null;

                    String principal = principalObj.toString();
                    // The principal sits inside brackets, so "]" is doubled: a]b becomes [a]]b].
                    String escapedPrincipal = principal.replace("]", "]]");

                    // State D gives DENY, W gives GRANT WITH GRANT OPTION, and anything else, null
                    // included, gives a plain GRANT. For example, W, CONTROL and app on
                    // certificate X give "GRANT CONTROL ON CERTIFICATE::X TO [app] WITH GRANT
                    // OPTION;".
                    String action = "D".equals(state) ? "DENY" : "GRANT";
                    String suffix = "W".equals(state) ? " WITH GRANT OPTION" : "";

                    String grantPermSQL =
                            action + " " + permName + " ON CERTIFICATE::" + newCertName + " TO [" + escapedPrincipal + "]" + suffix + ";";

                    grants.add(grantPermSQL);
                }
            } catch (SQLException e) {
                throw new Exception("Exception occurred while granting permissions to the newly created certificate during ppm/already existing certificate.", e);
            }

            /*apply the collected permissions*/
            try (Connection connection = DriverManager.getConnection(url, username, password); Statement grantStmt = connection.createStatement();) {
                // The first failing grant stops the loop. DriverManager connections start in
                // auto-commit mode, so grants made before it remain.
                for (String grantPermSQL : grants) {
                    try {
                        grantStmt.execute(grantPermSQL);
                    } catch (SQLException sqle) {
                        throw new Exception("Failed to apply permission to the certificate created in ppm.", sqle);
                    }
                }
            }catch (SQLException e) {
                throw new Exception("Exception occurred while granting permissions to the newly created certificate during ppm/already existing certificate.", e);
            }
        }
    }
    private Date getTimeForExpiry(Statement stmt) throws Exception {
        // getDate keeps only the date part of the server time. No row means an exception rather
        // than a null expiry.
        try (ResultSet rs = stmt.executeQuery("select DATEADD(year, 10, GETDATE()) as datetime;")) {
                if (rs.next()) {
                    Date date = rs.getDate(1);
                    return date;
                }
                throw new Exception("Unable to get the expiry time for certificate.");
        }
    }

    /**
     * Reverts ppm certificate rotation. The key moves back to the default certificate, the ppm
     * certificate is dropped, and the configuration again names the default certificate. Nothing
     * happens when the configured name is already the default.
     */
    protected void handleRevertForDefaultCertificateRotation() throws Exception{
        Properties dbProperties = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        Properties dbProps = dbAdapter.getDecryptedProperties(PersistenceInitializer.getConfigurationValue("CryptTag"), dbProperties); //To send the decrypted properties
        String url =dbProps.getProperty("url");
        Properties decryptedProps = PersistenceInitializer.getConfigurationProps("mssql");
        String defaultCertName = "ZOHO_CERT";
        // certificate.name must be present in the mssql configuration, since equals is called on
        // it.
        String certCreatedInPPM = decryptedProps.getProperty("certificate.name");
        /*default revert is only needed if the certificate name is not equal to default*/
        if (!certCreatedInPPM.equals(defaultCertName)) {
            String checkIfCertCreatedInPPMExistsSql = "select name from sys.certificates where name = '" + certCreatedInPPM + "'";
            String checkIfDefaultCertExistsSql = "select name from sys.certificates where name = '"+defaultCertName+"'";
            try (Connection connection = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password"));
                 Statement s = connection.createStatement();) {
                boolean certCreatedInPPMExists = false;
                boolean defaultCertExists = false;
                /*checking whether cert exists*/
                try(ResultSet rs = s.executeQuery(checkIfCertCreatedInPPMExistsSql)) {
                    certCreatedInPPMExists = rs.next();
                }
                try(ResultSet rs = s.executeQuery(checkIfDefaultCertExistsSql)){
                    defaultCertExists = rs.next();
                }

                // Both certificates are needed: one to open the key, the other to take it over. If
                // either is gone, this only logs.
                if (certCreatedInPPMExists && defaultCertExists) {

                    String symmKey = decryptedProps.getProperty("symmetrickey.name");
                    String isSymmKeyExistsSql = "select name from sys.symmetric_keys where name = '" + symmKey + "'";
                    try (ResultSet rs = s.executeQuery(isSymmKeyExistsSql)) {
                        boolean isSymmKeyAlreadyCreated = rs.next();
                        if (isSymmKeyAlreadyCreated) {
                            /*checking the linked certificate of the symm key*/
                            String getCertNameSQL = "select c.name from sys.symmetric_keys sk join sys.key_encryptions ke on sk.symmetric_key_id= ke.key_id join sys.certificates c on ke.thumbprint=c.thumbprint where sk.name = '" + symmKey + "'";
                            try (ResultSet resultSet = s.executeQuery(getCertNameSQL)) {
                                if (resultSet.next()) {
                                    String certName = resultSet.getString(1);
                                    /*checking linked cert with that of the one created in ppm*/
                                    if (certName.equals(certCreatedInPPM)) {
                                        symmKey = dbAdapter.getSQLGenerator().escapeSpecialCharacters(symmKey, 12);
                                        certName = dbAdapter.getSQLGenerator().escapeSpecialCharacters(certName, 12);
                                        /*open the key using the certificate which is created in ppm*/
                                        String openSymmKeyWithOldCertSQL = "OPEN SYMMETRIC KEY " + symmKey + " DECRYPTION BY CERTIFICATE " + certName;
                                        // The order is open, add, drop, as in the forward move.
                                        // The certificate can be dropped only once no key
                                        // encryption uses it.
                                        s.execute(openSymmKeyWithOldCertSQL);
                                        /*adding an encryption on the symmetric key using the default certificate */
                                        String alterSymmKeyAddEnc = "ALTER SYMMETRIC KEY " + symmKey + " ADD ENCRYPTION BY CERTIFICATE " + defaultCertName;
                                        s.execute(alterSymmKeyAddEnc);
                                        /*dropping the encryption by the certificate created in ppm*/
                                        String alterSymmKeyDropEnc = "ALTER SYMMETRIC KEY " + symmKey + " DROP ENCRYPTION BY CERTIFICATE " + certName;
                                        s.execute(alterSymmKeyDropEnc);
                                        /*dropping the cert created in ppm as we are doing revert*/
                                        String dropCertCreatedInPPM = "DROP CERTIFICATE " + certName;
                                        s.execute(dropCertCreatedInPPM);
                                        HashMap<String, Properties> encryptedSqlMap = new HashMap<>();
                                        Properties encryptedSqlProps= new Properties();
                                        int cryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));

                                        // Only certificate.name is written, encrypted with the
                                        // configured algorithm. This happens only after the
                                        // certificate drop has succeeded.
                                        encryptedSqlProps.put("certificate.name", UpdateManagerUtil.encrypt(defaultCertName, cryptAlgo));
                                        encryptedSqlMap.put("mssql",encryptedSqlProps);
                                        ConfigurationParser.writeExtendedPersistenceConfFile(null,encryptedSqlMap,null,null);
                                    }
                                }
                            }
                            catch (SQLException e) {
                                throw new Exception("Exception occurred while altering symmetric key encryption.", e);
                            }
                        }
                    }
                } else {
                    LOGGER.log(Level.INFO, "Either of the two certificates has been deleted : {0},{1} ", new Object[]{certCreatedInPPM, defaultCertName});
                }
            }
        }
    }
    /**
     * insertSQL must have three placeholders, in order: user name (always "postgres"), password
     * and time of change. Failures are logged and rethrown.
     */
    private void updatePassword(Connection connection,String superUserPassword,String  insertSQL) throws QueryConstructionException, MetaDataException, SQLException
    {
        try(PreparedStatement preparedStatement =connection.prepareStatement(insertSQL)){
            preparedStatement.setString(1,"postgres");
            preparedStatement.setString(2, superUserPassword);
            preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            preparedStatement.execute();
        }catch (SQLException e){
            LOGGER.log(Level.WARNING,"Exception occurred while updating the new password in DB.");
            throw e;
        }
    }

    /**
     * Runs only for a bundled PostgreSQL with PasswordPolicy set to true. DBName and StartDBServer
     * must be set, since equals is called on them.
     */
    private static void validateUserPassword() throws Exception{
        /*validate password only for pg when the password policy is enabled*/
        if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") &&
                       PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")  //this is only for bundled db
                                   && PersistenceInitializer.getConfigurationValue("PasswordPolicy") != null &&
                                   PersistenceInitializer.getConfigurationValue("PasswordPolicy").equals("true")) {
            //If the current password does not meet the policy, a new password is generated, set for the user
            //and updated in the database params file, which is backed up first.
            Properties dbProps = PersistenceInitializer.getDBProps(
                            PersistenceInitializer.getDBParamsFilePath());
            String password = dbProps.getProperty("password");
            String username = dbProps.getProperty("username");
            try {
                // Any exception from validation counts as a policy failure and triggers a reset.
                PersistenceUtil.validatePassword(password,username);
            }catch(Exception e){
                CodeBlock codeBlock = CodeBlock.newBlock().withNewTransaction();
                codeBlock.execute(() -> {
                    String newPwd = PersistenceUtil.generateRandomPassword();

                    // backUpDir must be set before this runs. The params file is backed up only
                    // when no backup exists yet, so a repeated run keeps the first copy instead of
                    // the changed one.
                    File backedUpdbParamsFile = Paths.get(backUpDir,"dbparams","DPP","database_params.conf").toFile();
                    if(!backedUpdbParamsFile.exists()){
                        FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."),"conf","database_params.conf").toFile(),backedUpdbParamsFile);
                    }
                    // The password is changed on the server before the params file is updated with
                    // the new encrypted value.
                    ChangePassword.changePassword(RelationalAPI.getInstance().getDBAdapter(), username, password, newPwd);

                    dbProps.setProperty("password",newPwd);
                    String encryptedPassword = PersistenceUtil.getDBPasswordProvider(RelationalAPI.getInstance().getDBAdapter().getDBType()).getEncryptedPassword(newPwd);
                    PersistenceUtil.updatePasswordInDBConf(encryptedPassword);
                    // Records that the policy changed the password.
                    StateKeeper.set("PASSWORD_CHANGED_THROUGH_PASSWORDPOLICY");
                    LOGGER.log(Level.INFO,"Password of current DB user does not meet policy requirements. Hence, password has been reset.");

                });
            }
        }
    }
    /**
     * Detects whether the SQL Server connection is using Windows Authentication.
     *
     * @param connectionUrl the JDBC connection URL
     * @param username      the SQL Server username
     * @param password      the SQL Server password
     * @return true if Windows authentication is likely used, false otherwise
     */
    private static boolean isWindowsAuthenticationEnabled(String connectionUrl, String username, String password) {
        // Locale.ENGLISH keeps the case change independent of the default locale, such as the
        // Turkish dotless i.
        String urlInLowerCase = connectionUrl.toLowerCase(Locale.ENGLISH);
        // Case 1: JDBC URL has integratedSecurity=true or USENTLMv2=true or domain=... set
        if (urlInLowerCase.contains("integratedsecurity=true")
                || urlInLowerCase.contains("usentlmv2=true")
                || urlInLowerCase.contains("domain=")) {
            return true;
        }
        // Case 2: Empty username/password likely means Windows Auth
        if (!username.isEmpty() || !password.isEmpty()) {
            return false;
        }

        // Case 3: Try connection to validate behavior (fallback)
        try (Connection conn = DriverManager.getConnection(connectionUrl);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT auth_scheme FROM sys.dm_exec_connections WHERE session_id = @@SPID")) {

            if (rs.next()) {
                String scheme = rs.getString("auth_scheme");
                return "NTLM".equalsIgnoreCase(scheme) || "KERBEROS".equalsIgnoreCase(scheme);
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Unable to determine authentication type: {0}", e.getMessage());
        }
        // No row or a failed connection is treated as Windows authentication, so grants are still
        // attempted.
        return true; // Default fallback
    }

    /*rethrows any throwable without declaring it*/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
