package com.zoho.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.tools.update.installer.UpdateManagerUI;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.OSCheckUtil;
import com.zoho.update.checkpoint.CheckpointUtil;
import com.zoho.update.checkpoint.handler.UMAndJREHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;

/**
 * This class will download, un-zip and replace the old jre with latest version of JRE at pre-install.
 */
public class JREUpdator implements PrePostProcessInterface {

	private static final Logger				LOGGER													= Logger
			.getLogger(JREUpdator.class.getName());
	private static final String				EXPECTED_VERSION										= "expected_version";
	private static final String				CLEAN_NEW_JRE											= "clean_new_jre";
	private static final String				USE_OLD_JRE												= "use_old_jre";
	private String							expectedVersion;
	private String							existingVersion;
	private boolean							isPPMInvokedUsingGUI									= true;

	protected static final boolean			IS_WINDOWS												= OSCheckUtil
			.isWindowsPlatform();
	protected static final boolean			IS_MAC													= OSCheckUtil
			.isMacPlatform();
	protected static final boolean			IS_64BIT_ARCHITECTURE									= OSCheckUtil
			.is64BitArchitecture();

	/**
	 * Updates the bundled JRE when the existing version is older than the expected version.
	 * <p/>
	 * Uses the bundled JRE archive if present, otherwise downloads the latest JRE zip from the link specified in
	 * inf.xml.
	 * </p>
	 */
	public final int install(Properties prop) {
		LOGGER.log(Level.INFO, "Entering into JREUpdator :: install");
		String serverHome = prop.getProperty("home");
		new File(serverHome, USE_OLD_JRE).delete();
		new File(serverHome, CLEAN_NEW_JRE).delete();

		try {
			existingVersion = getJavaVersion(prop, System.getProperty("java.version"));
			if (isJREVersionAboveEight(System.getProperty("java.version")) && existingVersion.lastIndexOf("-") != -1) {
				existingVersion = existingVersion.substring(0, existingVersion.lastIndexOf("-"));
			}
		} catch (IOException e1) {
			LOGGER.log(Level.WARNING,
					"Some exception is thrown while getting the jre version. So setting the java version taken from System.getProperty ");
			existingVersion = System.getProperty("java.version");
		}
		LOGGER.log(Level.INFO, "Existing JRE version : {0}", existingVersion);
		expectedVersion = prop.getProperty(EXPECTED_VERSION, existingVersion);
		LOGGER.log(Level.INFO, "Expected JRE version : {0}", expectedVersion);
		isPPMInvokedUsingGUI = Boolean.valueOf(prop.getProperty("mode"));

		if (!isJREUpdated(existingVersion, expectedVersion)) {
			try {
				String backupDir = UpgradeHelper.getPatchBackupDir(prop);
				String bundledJREPath = getbundledJREPath(backupDir);
				String newJreZipPath;
				if (new File(bundledJREPath).exists()) {
					newJreZipPath = bundledJREPath;
				} else {
					String downloadLink = getDownloadlink(prop);
					if (downloadLink == null) {
						String errorMsg = "Jre download link is not provided.";
						showErrorMessage(errorMsg);
						UpgradeHelper.halt(0, true);
					}
					HostnameVerifier defaultHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
					SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
					if (!urlReachable(downloadLink)) {
						newJreZipPath = getDownloadedFileName(downloadLink, prop.getProperty("home"));
						HttpsURLConnection.setDefaultHostnameVerifier(defaultHostNameVerifier);
						HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
						if ((newJreZipPath == null) || (newJreZipPath != null && newJreZipPath.length() == 0)) {
							String errormsg = "The provided downloaded file name is wrong. The Patch cannot be applied until the JAVA is upgraded";
							showErrorMessage(errormsg);
							UpgradeHelper.halt(0, true);
						}
						newJreZipPath = Paths.get(serverHome).resolve(newJreZipPath).toString();
					} else {
						try {
							newJreZipPath = download(prop, downloadLink);
						} catch (IOException e) {
							throw e;
						} finally {
							// Set to previous default
							HttpsURLConnection.setDefaultHostnameVerifier(defaultHostNameVerifier);
							HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
						}
					}
				}
				if (!(new File(newJreZipPath)).exists()) {
					String msg = "The compressed file of latest JRE, \"" + newJreZipPath + "\" doesn't exist.";
					showErrorMessage(msg);
					UpgradeHelper.halt(0, true);
				}
				unZip(prop, newJreZipPath);
				unPackFiles(prop);
				copyFiles();
				mergeCAcerts(prop);
				// Deleting the jre zip file
				LOGGER.log(Level.INFO, "Going to delete the jre zip file :: {0}", newJreZipPath);
				try {
					Files.delete(Paths.get(newJreZipPath));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
				validateExtractedJREVersion(prop);
				createTouchFiles(prop);
				// Register the checkpoint handler before re-invoking PPM with the new jre.
				prop.put("checkpointHandler", UMAndJREHandler.class.getName());
				CheckpointUtil.addCheckpointMeta(prop);
				int subProcessReturnValue = invokePPM(prop);
				clearTouchFile(prop);
				if (Files.exists(Paths.get(newJreZipPath)))
				{
					LOGGER.log(Level.INFO, "The jre zip file path :: {0}, isDeleted :: {1}", new Object[]{newJreZipPath, Paths.get(newJreZipPath).toFile().delete()});
				}
				String patchPath;
				if (isPPMInvokedUsingGUI) {
					InstallUI ins = (InstallUI) UpdateManagerUtil.getParent();
					UpdateManagerUI uui = (UpdateManagerUI) ins.getTopFrame();
					patchPath = uui.getPPMPath();
				} else {
					patchPath = UpdateManagerUtil.getCMDPatchPath();
				}
				String updateConfDir = prop.getProperty("updateconf.dir", "conf");
				LOGGER.log(Level.INFO, "Patch File Exists :: {0} for file :: {1}", new Object[]{new File(patchPath).exists(), patchPath});
				if (new File(patchPath).exists()) {
					boolean isPatchAppliedSuccessfully = UpgradeHelper
							.isPatchAppliedSuccessfully(Paths.get(patchPath), updateConfDir);
					if(!isPatchAppliedSuccessfully) {
						/*patch application failed*/
						revert(prop);
					}
					else {
						try {
							/* If the invocation is from the auto-upgrade or auto apply of patches,
							 * delete the patch file */
							if(UpdateManager.isInvokedFromAutoUpgrade() || UpdateManager.isInvokedForAutoApplyOfPatches()) {
								com.zoho.tools.util.FileUtil.deleteFiles(new String[] {patchPath});
							}
						}
						catch(IOException ioe){
							LOGGER.severe("Problem while deleting the patch file :: " + patchPath + ". \n" + ioe.getMessage());
							LOGGER.info("Marking the patch file \"" + patchPath + "\" for deleteOnExit.");
							new File(patchPath).deleteOnExit();
						}
					}
				}
				UpgradeHelper.halt(subProcessReturnValue);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				return 9;
			}
		}
		LOGGER.log(Level.INFO, "Returning from JREValidator :: install");
		return 1;
	}

	/**
	 * This is a template method, which needs to be overridden in respective products to perform the product specific
	 * copy operations
	 *
	 * @throws IOException
	 */
	protected void copyFiles() throws IOException {
	}

	protected void mergeCAcerts(final Properties props) throws IOException {

		LOGGER.log(Level.INFO, "Going to import the cacerts file.");

		final String serverHome = props.getProperty("home");
		final String cacertsRelativePath = File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
		final String oldCACertsPath = serverHome + File.separator + "jre" + cacertsRelativePath;
		final String newCACertsPath = serverHome + File.separator + "jre_new" + cacertsRelativePath;

		File oldCACertsFile = new File(oldCACertsPath);
		if (!oldCACertsFile.exists()) {
			LOGGER.log(Level.WARNING, "Old cacerts file not found at path: {0}. Skipping certificate merge.", oldCACertsPath);
			return;
		}

		LOGGER.log(Level.INFO, "oldCACerts :: {0}, newCACerts :: {1}", new Object[]{oldCACertsPath, newCACertsPath});

		// Default password for JRE's cacerts keystore
		final String caCertsPassword = "changeit";

		try (FileInputStream oldCACertsInputStream = new FileInputStream(oldCACertsPath);
			 FileInputStream  newCACertsInputStream = new FileInputStream(newCACertsPath)) {

			KeyStore oldCACertsKeyStore = KeyStore.getInstance("JKS");
			KeyStore newCACertsKeyStore = KeyStore.getInstance("JKS");
			oldCACertsKeyStore.load(oldCACertsInputStream, caCertsPassword.toCharArray());
			newCACertsKeyStore.load(newCACertsInputStream, caCertsPassword.toCharArray());

			Enumeration<String> oldCACertsAliasesEnum = oldCACertsKeyStore.aliases();
			boolean modified = false;

			while (oldCACertsAliasesEnum.hasMoreElements()) {

				final String aliasToImport = oldCACertsAliasesEnum.nextElement();

				// Skip aliases marked [jdk] and aliases starting with "cert_"
				if (aliasToImport != null && !aliasToImport.contains("[jdk]") && !aliasToImport.startsWith("cert_")) {

					if (!newCACertsKeyStore.containsAlias(aliasToImport)) {
						LOGGER.log(Level.INFO, "Going to import [ {0} ] alias into new JRE cacerts.", aliasToImport);
						Certificate oldCert = oldCACertsKeyStore.getCertificate(aliasToImport);
						newCACertsKeyStore.setCertificateEntry(aliasToImport, oldCert);
						LOGGER.log(Level.INFO, "Imported alias [{0}] into new JRE cacerts.", aliasToImport);
						modified = true;
					} else {
						LOGGER.log(Level.WARNING, "Alias [{0}] already exists in new JRE cacerts.", aliasToImport);
					}

				} else {
					LOGGER.log(Level.WARNING, "Skipping alias [{0}] as it's not applicable.", aliasToImport);
				}
			}

			if (modified) {
				try (FileOutputStream newCACertsOutputStream = new FileOutputStream(newCACertsPath)) {
					newCACertsKeyStore.store(newCACertsOutputStream, caCertsPassword.toCharArray());
					LOGGER.log(Level.INFO, "Successfully saved the updated JRE cacerts.");
				}
			} else {
				LOGGER.log(Level.INFO, "No new certificates were added. Skipping keystore save.");
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while importing certificates into new JRE.", e);
		}
	}


	/**
	 * This method is used to un-pack the packed (.pack.gz) files of the extracted jre into jars.
	 * 
	 * @param prop
	 *            - property file.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected void unPackFiles(Properties prop) throws IOException, InterruptedException {
		String serverHome = prop.getProperty("home");
		Path newJreHomeBinPath;
		if(IS_MAC) {
			newJreHomeBinPath = Paths.get(serverHome, "jre_new", "Contents", "Home", "bin");
			if(!newJreHomeBinPath.toFile().exists()) {
				newJreHomeBinPath = Paths.get(serverHome, "jre_new", "bin");
			}
		}
		else {
			newJreHomeBinPath = Paths.get(serverHome, "jre_new", "bin");
		}

		Path unPackToolPath = Paths.get(newJreHomeBinPath.toString(), "unpack200" + (IS_WINDOWS ? ".exe" : ""));
		File unPackTool = unPackToolPath.toFile();
		File newJre = newJreHomeBinPath.getParent().toFile();

		List<File> packedFiles = new ArrayList<File>();
		addPackedFile(packedFiles, newJre);

		if (!packedFiles.isEmpty()) {
			showStatus("UnPacking packed files.", true);
			for (File packedFile : packedFiles) {
				unPackFile(unPackTool, packedFile);
			}
		}
	}

	private void addPackedFile(List<File> packedFiles, File srcDir) {
		if (srcDir.exists() && srcDir.isDirectory()) {
			for (File file : srcDir.listFiles()) {
				if (file.isDirectory()) {
					addPackedFile(packedFiles, file);
				} else if (file.getName().endsWith(".pack.gz")) {
					packedFiles.add(file);
				}
			}
		}
	}

	private void unPackFile(File unPackTool, File unPackFile) throws IOException, InterruptedException {
		String jarName = unPackFile.getName();
		jarName = jarName.substring(0, jarName.indexOf(".")) + ".jar";
		File jarFile = Paths.get(unPackFile.getParent(), jarName).toFile();
		LOGGER.log(Level.INFO, "Going to unpack :: {0}", unPackFile.getCanonicalPath());

		List<String> commands = new ArrayList<String>();
		commands.add(unPackTool.getCanonicalPath());
		commands.add("-J-mx200M");
		commands.add("-r");
		commands.add(unPackFile.getCanonicalPath());
		commands.add(jarFile.getCanonicalPath());
		LOGGER.log(Level.INFO, "Going to execute :: {0}", commands);

		ProcessBuilder processBuilder = new ProcessBuilder(commands);
		Process proc = processBuilder.start();
		try {
			UpgradeHelper.dumpProcess(proc, false);
			proc.waitFor();
		} finally {
			proc.destroy();
			if (unPackFile.exists() && !unPackFile.delete()) {
				LOGGER.log(Level.SEVERE, "Can't able to delete unPackFile :: {0}", unPackFile.getCanonicalPath());
			}
		}
	}

	/**
	 * This method is used to create touch file to inform others have to wait because JRE is ready for update.
	 * 
	 * @param p
	 * @throws IOException
	 */
	protected void createTouchFiles(Properties p) throws IOException {
		String homeDir = p.getProperty("home");
		Path fileLocation = Paths.get(homeDir, "jre.lock");
		File f = fileLocation.toFile();
		LOGGER.log(Level.INFO, "Going to create jre.lock file.");
		f.createNewFile();

		String backupDir = UpgradeHelper.getPatchBackupDir(p);
		Path jre_migrated_file_location = Paths.get(backupDir, "jre_migrated");
		File jre_migrated_file = jre_migrated_file_location.toFile();

		LOGGER.log(Level.INFO, "Going to create jre_migrated file.");
		jre_migrated_file.createNewFile();
	}

	/**
	 * This method is used to clear the touch file indicating that we have done with updating jre.
	 * 
	 * @param p
	 * @throws IOException
	 */
	protected void clearTouchFile(Properties p) throws IOException {
		String homeDir = p.getProperty("home");
		Path fileLocation = Paths.get(homeDir, "jre.lock");
		File f = fileLocation.toFile();
		LOGGER.log(Level.INFO, "Going to delete jre.lock file.");
		if(!f.delete()) {
			LOGGER.log(Level.INFO, "Can't able to delete \"{0}\" file.", new String[]{f.getCanonicalPath()});
		}
	}

	/**
	 * This method is used to re-invoke the pre and post classes with "new jre" , as the inf.xml may have some commands
	 * which needs the new jre to validate.
	 * 
	 * @param p
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected int invokePPM(Properties p) throws IOException, InterruptedException {
		String homeDir = p.getProperty("home");
		int returnValue = 0;
		if (!UpgradeHelper.isRestartEnabled(p)) {
			Path javaPath;
			if(IS_MAC) {
				javaPath = Paths.get(homeDir, "jre_new", "Contents", "Home", "bin", "java");
				if(!javaPath.toFile().exists()) {
					javaPath = Paths.get(homeDir, "jre_new", "bin", "java");
				}
			}
			else {
				javaPath = Paths.get(homeDir, "jre_new", "bin", "java");
			}
			List<String> reInvokePatchInstallCommands = getReInvokePatchInstallCommandsWithNewJRE(p, javaPath);
			LOGGER.log(Level.INFO, "Command String before appending aditional options :: {0}",
					reInvokePatchInstallCommands);
			appendAdditionalOptionsToInvokePPM(reInvokePatchInstallCommands, p);
			LOGGER.log(Level.INFO, "Going to execute :: {0}", reInvokePatchInstallCommands);
			showStatus("Invoked PPM with extracted JRE.", true);
			returnValue = UpgradeHelper.executeProcess(reInvokePatchInstallCommands, p);
		} else {
			Path destination = Paths.get(homeDir, "Patch", p.getProperty("patchversion"), p.getProperty("context"),
					"jre_old");
			FileUtil.copyDirectory(Paths.get(homeDir, "jre"), destination);
			p.setProperty("patch_apply_mode", "install");
			p.setProperty("alreadyCompletedClassName", UpdateManager.getUpdateState().getCurrentPrePostClassInProgress());
			Files.deleteIfExists(Paths.get(homeDir, "jre.lock"));
			UpgradeHelper.restart(p);
		}
		return returnValue;
	}

	/**
	 * This method returns re-invoke patch install commands list with "use new jre".
	 * 
	 * @param p
	 * @param newJavaPath
	 */
	protected List<String> getReInvokePatchInstallCommandsWithNewJRE(Properties p, Path newJavaPath) {
		return UpgradeHelper.getReInvokePatchInstallCommands(p, null, newJavaPath, this.getClass().getName());
	}

	/**
	 * This method appends some additional options needed for the re-invoking pre and post processor classes.
	 * 
	 * @param commandList
	 *            - command list which has other options.
	 * @param p
	 *            - property.
	 */
	protected void appendAdditionalOptionsToInvokePPM(List<String> commandList, Properties p) {
	}

	/**
	 * This method checks whether the JRE has been updated or not by comparing existing jre version number with required
	 * version.. If the expectedVersion equals the existing version, no problem. If the major version of the expected
	 * version is greater than the major version of the existing version, then the JRE needs to be updated. Similarly, if
	 * the major versions are same, then the minor version of the expected version needs to be compared with the minor
	 * version of the existing version. If existing minor version < expected minor version, then JRE needs to be
	 * updated. If same, then check if the expected update version is greater than the existing update version, if so,
	 * the JRE needs to be updated, else no issues.
	 *
	 * @param existingVersion
	 *            the version of the existing JRE.
	 * @param expectedVersion
	 *            the version of JRE.
	 * @return boolean to indicate of JRE is updated or not.
	 */
	private boolean isJREUpdated(String existingVersion, String expectedVersion) {
		if ((existingVersion != null) && !existingVersion.isEmpty()) {
			if (!existingVersion.equals(expectedVersion)) {
				return ((!isVersionChanged(existingVersion, expectedVersion, true))
						&& (!isVersionChanged(existingVersion, expectedVersion, false)));
			} else {
				return true;
			}
		} else {
			LOGGER.log(Level.SEVERE, "Given version of JRE cannot be null or empty");
			return false;
		}
	}

	// Example version :: 9.0.4
	private boolean isJREVersionAboveEight(String version) {
		if(version != null && !version.trim().isEmpty()) {
			return Integer.parseInt(version.split("\\.")[0]) > 8;
		}
		return false;
	}
	/**
	 * Method to check if existing jre version and expected jre version are matching. If not, it will return true to
	 * donwload jre irrespective of major(isMajor === TRUE) and minor (isMajor === FALSE) versions
	 *
	 * @param existingVersion
	 *            the version of the existing JRE.
	 * @param expectedVersion
	 *            the version of JRE.
	 * @param isMajor
	 *            boolean for comparison of major version of the JRE.
	 * @return boolean to indicate if existing jre version and expected jre version are matching
	 */
	private boolean isVersionChanged(String existingVersion, String expectedVersion, boolean isMajor) {
		int existingMinorVersion;
		int expectedMinorVersion;
		int existingUpdateVersion;
		int expectedUpdateVersion;
		String[] existing = existingVersion.split("\\.");
		String[] expected = expectedVersion.split("\\.");

		if (isMajor) {
			int i = 0;
			// {0} Represents major version and {1} represents minor version, for example if the version is 1.7.0_72, {0}
			// = 1 and {1} = 7
			while (i < 2) {
				if (!(Integer.parseInt(existing[i]) < Integer.parseInt(expected[i]))) {
					if (Integer.parseInt(existing[i]) > Integer.parseInt(expected[i])) {
						return false;
					}
					i++;
					continue;
				} else {
					return true;
				}
			}
		} else {
			// The minor and update versions count only when the major and minor versions agree
			if (!(existing[0].equals(expected[0]) && existing[1].equals(expected[1]))) {
				return false;
			}
			existingMinorVersion = getUpdateVersion(existing[2], false);
			expectedMinorVersion = getUpdateVersion(expected[2], false);
			existingUpdateVersion = getUpdateVersion(existingVersion, true);
			expectedUpdateVersion = getUpdateVersion(expectedVersion, true);
			if (existingMinorVersion < expectedMinorVersion) {
				return true;
			} else {
				if (existingMinorVersion == expectedMinorVersion) {
					// {0} presents minor version and {1} presents update version
					if (existingUpdateVersion < expectedUpdateVersion) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Metod to return minor or update version based on boolean value minor version : for version 12_10, 12 is returned
	 *
	 * @param version
	 * @return update version
	 */
	private int getUpdateVersion(String version, boolean returnUpdateVersion) {
		int index = returnUpdateVersion ? 1 : 0;
		if (version.indexOf("_") != -1) {
			return Integer.parseInt(version.split("_")[index]);
		} else {
			return returnUpdateVersion ? 0 : Integer.parseInt(version);
		}
	}

	/**
	 * This method returns the bundled jre path with the respective architecture. If no bundled .7z or .zip archive is
	 * available, the path without extension is returned.
	 *
	 * @param backUpDir
	 * @return bundled jrepath
	 * @throws IOException
	 */
	protected String getbundledJREPath(String backUpDir) throws IOException {
		String os = IS_WINDOWS ? "win" : (IS_MAC ? "mac" : "lin");
		Path bundledJREPath = Paths.get(backUpDir, "PreInstall", "jre_new", "jre_" + os + "_" + (IS_64BIT_ARCHITECTURE
				? (isARM64BitLinux() ? "arm64" : "64") : "32"));
		List<String> otherExtensions = Arrays.asList(".7z", ".zip");
		String oldExtension = "";
		File bundledJRE = bundledJREPath.toFile();
		for (String extension : otherExtensions) {
			bundledJREPath = oldExtension.isEmpty() ? Paths.get(bundledJREPath.toString().concat(extension))
					: Paths.get(bundledJREPath.toString().replace(oldExtension, extension));
			oldExtension = extension;
			if (Files.exists(bundledJREPath)) {
				return bundledJREPath.toFile().getCanonicalPath();
			}
		}
		return bundledJRE.getCanonicalPath();
	}

	/**
	 * This method validates whether the expected jre version is available in the downloaded jre. If you want to
	 * develope new validation for downloaded jre, you can show the message dialoge/console message by using
	 * showErrorMessage and halt the UpgradeHelper by using halt method.
	 * 
	 * @param p
	 * @throws Exception
	 */
	protected void validateExtractedJREVersion(Properties p) throws Exception {
		showStatus("Validating extracted jre.", true);
		String extractedJREVersion = getExtractedJREVersion(p);
		if (!(isJREUpdated(extractedJREVersion, expectedVersion))) {
			StringBuilder builder = new StringBuilder("The extracted JRE version \"");
			builder.append(extractedJREVersion);
			builder.append("\" is not compatible to expected version \"");
			builder.append(expectedVersion);
			builder.append("\". Please provide proper link in inf.xml and re-apply the patch.");
			showErrorMessage(builder.toString());
			Path extractedFolder = Paths.get(p.getProperty("home"), "jre_new");
			com.zoho.tools.util.FileUtil.deleteFiles(new String[] { extractedFolder.toString() });
			UpgradeHelper.halt(1, true);
		}
	}

	/**
	 * Returns the version of the extracted JRE.
	 * 
	 * @return String argument with extracted jre version.
	 * @throws IOException
	 */
	private String getExtractedJREVersion(Properties p) throws IOException {
		return getJavaVersion(p, expectedVersion);
	}

	private boolean isARM64BitLinux() {
		if (!IS_MAC && !IS_WINDOWS) {
			String architecture = System.getProperty("os.arch");
			return architecture.equals("aarch64");
		}
		return false;
	}

	/**
	 * This method will return the Implementation-Version from the manifest of lib/rt.jar (or lib/jrt-fs.jar for java
	 * versions above 8) of jre_new if present, otherwise of jre.
	 *
	 * @param p
	 *				 Properties holding the server home
	 * @param javaVersion
	 *				 Version used to decide which jar to read
	 * @return normalized java version (1.6.0_12, 1.7.0_74 and so on)
	 **/

	public String getJavaVersion(Properties p, String javaVersion) throws IOException {

		boolean isJreVersionAboveEight = isJREVersionAboveEight(javaVersion);
		boolean isJRENewPresent = Files.exists(Paths.get(p.getProperty("home"), "jre_new"));
		Path jarPath = Paths.get(p.getProperty("home"), isJRENewPresent ? "jre_new" : "jre", "lib", (isJreVersionAboveEight ? "jrt-fs.jar" : "rt.jar"));
		Path macJar = Paths.get(p.getProperty("home"), isJRENewPresent ? "jre_new" : "jre", "Contents", "Home", "lib", (isJreVersionAboveEight ? "jrt-fs.jar" : "rt.jar"));
		Path finalPath = IS_MAC && Files.exists(macJar) ? macJar :  jarPath;

		String version = getManifestAttribute(finalPath.toString(), "Implementation-Version");
		if(version != null && !version.isEmpty()) {
			version = normalizeJavaVersion(version);
		}
		LOGGER.log(Level.INFO, "The Version retrieved :: {0}", version);
		return version;
	}

	/**
	 * Method to convert Java version from "1.8.0.281" to "1.8.0_281"
	 * 
	 * @param version
	 *      Java version
	 * @return return version String in the format of "1.8.0_281"
	 */
	private  static String normalizeJavaVersion(String version) {
		// Extract major, minor, release, and update parts from the version string
		if (version.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
			String[] parts = version.split("\\.");
			return String.format("%s.%s.%s_%s", parts[0], parts[1], parts[2], parts[3]);
		}
		return version;
	}

	/**
	 * Retrieves a specific attribute value from the manifest of a given JAR file.
	 *
	 * @param jarFilePath
	 *          The absolute or relative path to the JAR file.
	 * @param attributeName
	 *          The name of the attribute to retrieve from the manifest.
	 * @return The string value of the specified attribute, or null if the manifest
	 *         or attribute is not found.
	 */
	private static String getManifestAttribute(String jarFilePath, String attributeName) throws IOException {
		try (JarFile jarFile = new JarFile(jarFilePath)) { // try-with-resources ensures the file is closed automatically
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				return null; // No manifest file found
			}

			Attributes mainAttributes = manifest.getMainAttributes();
			// Get the value of the attribute from the main section
			return mainAttributes.getValue(attributeName);
		}
	}

	/**
	 * This method will ask the user to download the jre manually and input the downloaded file name, when the jre
	 * download link is not reachable.
	 * 
	 * @param downloadLink
	 *            the jre download link.
	 * @param homeDir
	 *            the UM home.
	 * @return the name of downloaded file.
	 * @throws IOException
	 */
	private String getDownloadedFileName(String downloadLink, String homeDir) throws IOException {
		StringBuilder message = new StringBuilder();
		message.append("Either net connection not available nor Firewall proxy doesn't allow to download the file.");
		message.append("\n Please download \"");
		message.append(downloadLink);
		message.append("\" at \"");
		message.append(new File(homeDir).getCanonicalPath());
		message.append("\" directory and provide the downloaded file name");
		if (isPPMInvokedUsingGUI) {
			return JOptionPane.showInputDialog(UpdateManagerUtil.getParent(), message.toString());
		} else {
			message.append(" : ");
			ConsoleOut.println("");
			ConsoleOut.print(message.toString());
			return getInput();
		}
	}

	private String getInput() {
		String input = "";
		try {
			InputStreamReader in = new InputStreamReader(System.in);
			BufferedReader br = new BufferedReader(in);
			input = br.readLine().trim();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new IllegalArgumentException(e);
		}
		return input;
	}

	/**
	 * This method returns the jre download link based on the operating system and architecture.
	 * 
	 * @param p
	 *            - properties.
	 * @return jre download link.
	 */
	private String getDownloadlink(Properties p) {
		String os = IS_WINDOWS ? "windows" : (IS_MAC ? "mac" : "linux");
		String key = os + ((IS_64BIT_ARCHITECTURE) ? "_64" : "_32");
		return p.getProperty(key);
	}

	/**
	 * This method returns the 7za file path. This overriding method returns 7za path specific to Windows, Linux and Mac
	 * OS.
	 *
	 * @return the 7za path.
	 * @throws IOException
	 */
	private Path get7zaPath(Properties props) throws IOException {
		String expected7zaPath;
		if (IS_WINDOWS) {
			expected7zaPath = props.getProperty("tools.7zip.win.path", "tools/archiver/7za.exe");
		} else if (IS_MAC) {
			expected7zaPath = props.getProperty("tools.7zip.mac.path", "tools/archiver/7za_mac");
		} else if (!isARM64BitLinux()) {
			expected7zaPath = props.getProperty("tools.7zip.lin.path",
					"tools/archiver/7za" + (IS_64BIT_ARCHITECTURE ? "_64" : ""));
		} else {
			expected7zaPath = props.getProperty("tools.7zip.lin.arm64.path",
					"tools/archiver/7za" + (IS_64BIT_ARCHITECTURE ? "_arm64" : ""));
		}
		String homeDir = props.getProperty("home");
		Path backUpDir = Paths.get(homeDir, "Patch", props.getProperty("patchversion"), props.getProperty("context"),
				"PreInstall");
		Path _7zaFilePath = getExpected7zaFileLocation(backUpDir.toString(), expected7zaPath);
		File _7zaFile = _7zaFilePath.toFile();
		if (!_7zaFile.exists()) {
			_7zaFilePath = getExpected7zaFileLocation(homeDir, expected7zaPath);
		}
		return _7zaFilePath;
	}

	private Path get7zipPath(Properties props) {
		String arch = IS_64BIT_ARCHITECTURE ? "x86-64" : "x86";

		String sevenZiplocation;
		if (IS_WINDOWS) {
			sevenZiplocation = props.getProperty("tools.7zip.win.path", "tools/archiver/windows/" + arch + "/7za.exe");
		} else if (IS_MAC) {
			sevenZiplocation = props.getProperty("tools.7zip.mac.path", "tools/archiver/mac/7zz");
		} else if (!isARM64BitLinux()) {
			sevenZiplocation = props.getProperty("tools.7zip.lin.path", "tools/archiver/linux/" + arch + "/7zzs");
		} else {
			sevenZiplocation = props.getProperty("tools.7zip.lin.arm64.path", "tools/archiver/linux/"
					+ (IS_64BIT_ARCHITECTURE ? "arm" : "") + "/7zzs");
		}
		return Paths.get(sevenZiplocation);
	}

	private Path getExpected7zaFileLocation(String directory, String binaryFilePath) throws IOException {
		Path binaryFilePath2 = Paths.get(directory, binaryFilePath);
		File _7zaFile = binaryFilePath2.toFile();
		if (!_7zaFile.exists()) {
			if (!IS_WINDOWS && IS_64BIT_ARCHITECTURE) {
				String fileName = _7zaFile.getName();
				if (IS_MAC) {
					fileName = fileName.substring(0, fileName.length() - 4);
				} else {
					fileName = fileName.substring(0, fileName.length() - 3);
				}
				binaryFilePath2 = Paths.get(_7zaFile.getParentFile().getCanonicalPath(), fileName);
			}
		}
		return binaryFilePath2;
	}

	/**
	 * This method takes the downloaded accepted zip file location as parameter and decompress its contents and publish
	 * it to the jre_new folder. This overriding method can be implemented for using the rar/7z tools for extraction.
	 *
	 * @param zipFilePath
	 *            the absolute path of downloaded new jre folder.
	 * @throws Exception
	 */
	protected void unZip(Properties prop, String zipFilePath) throws Exception {
		String homeDir = prop.getProperty("home");
		Path outputFolderPath = Paths.get(homeDir, "jre_new");
		File jreNewFolder = outputFolderPath.toFile();
		if (jreNewFolder.exists()) {
			com.zoho.tools.util.FileUtil.deleteFiles(new String[] { outputFolderPath.toString() });
			LOGGER.log(Level.INFO, "{0} deleted :: [{1}]", new Object[]{jreNewFolder, !jreNewFolder.exists()});
		}
		if(!(zipFilePath.endsWith(".7z") || zipFilePath.endsWith(".zip"))) {
			zipFilePath = zipFilePath.concat(".zip");
		}
		Path _7zaFilePath = get7zaPath(prop);
		if(!(_7zaFilePath.toFile().exists())){
			_7zaFilePath = get7zipPath(prop);
			if (!(_7zaFilePath.toFile().exists())) {
				throw new FileNotFoundException("7za binary file [" + _7zaFilePath + "] not exists.");
			}
		}
		File _7zaFile = _7zaFilePath.toFile();
		File zipFile = new File(zipFilePath);
		File destDir = jreNewFolder;
		LOGGER.log(Level.INFO, "7za binary file path :: {0}", _7zaFile.getCanonicalPath());
		LOGGER.log(Level.INFO, "new_jre.7z/zip file path :: {0}", zipFile.getCanonicalPath());
		LOGGER.log(Level.INFO, "To be extracted at :: {0}", destDir.getCanonicalPath());
		if (!IS_WINDOWS) {
			UpgradeHelper.setExecutablePermission(_7zaFile.getCanonicalPath());
		}

		List<String> commands = new ArrayList<String>();
		commands.add(_7zaFile.getCanonicalPath());
		commands.add("x");
		commands.add(zipFile.getCanonicalPath());
		commands.add("-o" + destDir.getCanonicalPath());

		showStatus("Extracting new jre zip.", true);
		ProcessBuilder builder = new ProcessBuilder(commands);
		Process p = builder.start();
		try {
			UpgradeHelper.dumpProcess(p, false);
			p.waitFor();
		} finally {
			p.destroy();
		}

		boolean isJreBundledInsideSomeFolder = true;
		for (File content : destDir.listFiles()) {
			if (content.getName().equals("LICENSE") || content.getName().equals("bin")
					|| (IS_MAC && content.getName().equals("Contents"))) {
				isJreBundledInsideSomeFolder = false;
				break;
			}
		}

		if (isJreBundledInsideSomeFolder) {
			for (File content : destDir.listFiles()) {
				if (content.isDirectory()) {
					for (File subContent : content.listFiles()) {
						if (subContent.getName().equals("LICENSE") || subContent.getName().equals("bin")
								|| (IS_MAC && subContent.getName().equals("Contents"))) {
							LOGGER.log(Level.INFO, "Going to move \"{0}\" to \"{1}\".",
									new String[] { content.getCanonicalPath(), destDir.getCanonicalPath() });
							FileUtil.moveDirectory(content, destDir);
							break;
						}
					}
					break;
				}
			}
		}
		if (!IS_WINDOWS) {
			UpgradeHelper.setExecutablePermission(destDir.getCanonicalPath());
		}
	}

	/**
	 * This is used to check whether a http URl is reachable or not.
	 * 
	 * @param urlString
	 *            The required url should be specified.
	 * @return boolean value of depending on url availability.
	 */
	private boolean urlReachable(String urlString) {
		HttpURLConnection huc = null;
		try {
			showStatus("Checking whether jre url is reachable.", false);
			huc = getConnection(urlString);
			huc.connect();
			return (huc.getResponseCode() == 200);
		} catch (UnknownHostException uhe) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (huc != null) {
				huc.disconnect();
			}
		}
	}

	/**
	 * This mmethod returns connection based on the url request.
	 *
	 * @param urlString
	 *            the jre url link or zip link.
	 * @return the required HTTP url connection.
	 * @throws Exception
	 */
	private HttpURLConnection getConnection(String urlString) throws Exception {
		URL jreUrl = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) jreUrl.openConnection(Proxy.NO_PROXY);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}

	/**
	 * Download a file from url. Storing it in the server home directory with original file name.
	 * 
	 * @param prop 
	 * 			  A Properties object.
	 * @param address
	 *            file to download
	 * @return the path of the downloaded file
	 */
	private String download(Properties prop, String address) throws IOException {
		String serverHome = prop.getProperty("home");
		int lastSlashIndex = address.lastIndexOf('/');
		if (lastSlashIndex >= 0 && lastSlashIndex < address.length() - 1) {
			Path localFilePath = Paths.get(serverHome, address.substring(lastSlashIndex + 1));
			File localFile = localFilePath.toFile();
			if(!localFile.getCanonicalPath().startsWith(Paths.get(serverHome).toFile().getCanonicalPath())) {
				throw new IOException("Downloading file path is trying to access content present outside the server home."+localFile.getCanonicalPath());
			}
			OutputStream fos = null;
			OutputStream out = null;
			InputStream in = null;
			HttpURLConnection hurlc = null;
			showStatus("Downloading \"" + address + "\" file.", true);
			try {
				URL url = new URL(address);
				fos = new FileOutputStream(localFile);
				out = new BufferedOutputStream(fos);
				hurlc = (HttpURLConnection) url.openConnection();
				in = hurlc.getInputStream();
				byte[] buffer = new byte[1024];
				int numRead;
				long numWritten = 0;
				while ((numRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, numRead);
					numWritten += numRead;
				}
				LOGGER.log(Level.INFO, "Downloaded {0} of size {1} bytes.",
						new Object[]{localFilePath.toString(), numWritten});
			} finally {
				if (in != null) {
					in.close();
				}
				if (hurlc != null) {
					hurlc.disconnect();
				}
				if (out != null) {
					out.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			return localFilePath.toString();
		} else {
			throw new IOException("Could not figure out local file name for " + address);
		}
	}

	/**
	 * A helper method which is used for showing the status information to user.
	 *
	 * @param msg
	 *            String message to be shown at the progress bar.
	 * @param changeProgressBarStatus
	 *            if the progress bar needs to be updated or not.
	 */
	protected void showStatus(String msg, boolean changeProgressBarStatus) {
		String status = "Upgrading bundled JRE";
		int currentProgressBarStatus;
		try {
			currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
		} catch (NoSuchMethodError nsm) {
			LOGGER.warning("Using older Updatemanager build jar.");
			currentProgressBarStatus = 0;
		}
		int newProgressBarStatus = currentProgressBarStatus + (changeProgressBarStatus ? 1 : 0);
		if (isPPMInvokedUsingGUI) {
			UpdateManagerUtil.updateInstallUIProgress(newProgressBarStatus, msg, status);
		} else {
			UpdateManagerUtil.updateProgress(newProgressBarStatus, msg, status);
		}
	}

	private void showErrorMessage(String message) {
		if (isPPMInvokedUsingGUI) {
			JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Error", JOptionPane.ERROR_MESSAGE);
		} else {
			ConsoleOut.println(message);
		}
	}

	/**
	 * This overriding method identifies which JRE is to be used in revert.
	 */
	public int revert(Properties prprts) {

		LOGGER.log(Level.INFO, "Entering into JREUpdator :: revert");

		try {
			String serverHome = prprts.getProperty("home");
			String backupDir = UpgradeHelper.getPatchBackupDir(prprts);

			Path jre_migrated_file_location = Paths.get(backupDir, "jre_migrated");
			File jre_migrated_file = jre_migrated_file_location.toFile();

			if (jre_migrated_file.exists()) {

				if (!UpgradeHelper.isRestartEnabled(prprts)) {

					String javaHome = System.getProperty("java.home");
					Path newJavaHomePath;

					if(IS_MAC) {
						newJavaHomePath = Paths.get(serverHome, "jre_new", "Contents", "Home");
					}
					else {
						newJavaHomePath = Paths.get(serverHome, "jre_new");
					}

					String touchFileName;

					if (new File(javaHome).equals(newJavaHomePath.toFile())) {
						touchFileName = CLEAN_NEW_JRE;
					} else {
						touchFileName = USE_OLD_JRE;
					}

					// Creates touch file.
					File touchFile = new File(serverHome, touchFileName);
					touchFile.createNewFile();
					LOGGER.log(Level.INFO, "Touch file {0} created :: [{1}].", new Object[]{touchFileName, touchFile.exists()});

					copyJreCorrectorScripts(serverHome, backupDir);

					// Update setCommonEnv.bat file
					File jreCorrectorBatchFile = Paths.get(serverHome, "bin", "jreCorrector.bat").toFile();
					if (jreCorrectorBatchFile.exists()) {
						updatesetCommonEnvBatchFile(serverHome);
					}

					// Update setCommonEnv.sh file
					File jreCorrectorShellFile = Paths.get(serverHome, "bin", "jreCorrector.sh").toFile();
					if (jreCorrectorShellFile.exists()) {
						updatesetCommonEnvShellFile(serverHome);
						updateUpdatemanagerShellFile(serverHome);
					}

					// Update wrapper_conf files
					if (IS_WINDOWS ? jreCorrectorBatchFile.exists() : jreCorrectorShellFile.exists()) {
						updateWrapperConfFile(serverHome);
					}

					Files.delete(jre_migrated_file_location);
				} else {

					Path contextDir = Paths.get(serverHome, "Patch", prprts.getProperty("patchversion"),
							prprts.getProperty("context"));
					Path source = Paths.get(contextDir.toString(), "jre_old");

					if (UpgradeHelper.isUnInstallRestoreSupported()) {
						Path jreCheckPoint = Paths.get(contextDir.toString(), "PreInstall", "checkpoint", "jre");

						if (!Files.exists(jreCheckPoint)) {
							LOGGER.log(Level.INFO, "Creating JRECheckPoint directories :: {0}",
									jreCheckPoint.toFile().mkdirs());
							FileUtil.copyDirectory(Paths.get(serverHome, "jre"),
									Paths.get(jreCheckPoint.toString(), "jre"));
						} else {
							source = Paths.get(jreCheckPoint.toString(), "jre");
						}
					}

					Path destination = Paths.get(serverHome, "jre_old");

					if (Files.exists(destination)) {
						FileUtil.deleteFiles(new String[] { destination.toString() });
					}
					FileUtil.copyDirectory(source, destination);

					if (!Boolean.parseBoolean(prprts.getProperty("revertUMJRECheckpoint", "false"))) {
						prprts.setProperty("alreadyCompletedClassName",
								UpdateManager.getUpdateState().getCurrentPrePostClassInProgress());
						prprts.setProperty("revertVersion", prprts.getProperty("patchversion"));
						UpgradeHelper.restart(prprts);
					}

				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new IllegalArgumentException(e);
		}

		LOGGER.log(Level.INFO, "Returning from JREValidator :: revert");
		return 1;
	}

	/**
	 * Method to replace or copy jre corrector shell and batchfiles.
	 *
	 * @param serverHome
	 *            UM home.
	 * @param backupDir
	 *            Subcontext dir of current patch(PreInstall dir resides there).
	 * @throws IOException
	 */
	private void copyJreCorrectorScripts(String serverHome, String backupDir) throws IOException {

		Path backupShellFileLocation = Paths.get(backupDir, "jreCorrector.sh");
		Path destinationShellFileLocation = Paths.get(serverHome, "bin", "jreCorrector.sh");
		File backupShellFile = backupShellFileLocation.toFile();
		File destinationShellFile = destinationShellFileLocation.toFile();

		if (!backupShellFile.exists()) {
			backupShellFileLocation = Paths.get(backupDir, "PreInstall", "bin", "jreCorrector.sh");
			backupShellFile = backupShellFileLocation.toFile();
		}

		if(backupShellFile.exists()) {
			FileUtil.copyFile(backupShellFile, destinationShellFile);
		}
		else if(destinationShellFile.exists()){
			updateJreCorrectorShellFile(destinationShellFileLocation);
		}

		Path backupBatchFileLocation = Paths.get(backupDir, "jreCorrector.bat");
		Path destinationBatchFileLocation = Paths.get(serverHome, "bin", "jreCorrector.bat");
		File backupBatchFile = backupBatchFileLocation.toFile();
		File destinationBatchFile = destinationBatchFileLocation.toFile();

		if (!backupBatchFile.exists()) {
			backupBatchFileLocation = Paths.get(backupDir, "PreInstall", "bin", "jreCorrector.bat");
			backupBatchFile = backupBatchFileLocation.toFile();
		}

		if (backupBatchFile.exists()) {
			FileUtil.copyFile(backupBatchFile, destinationBatchFile);
		}
		else if(destinationBatchFile.exists()) {
			updateJreCorrectorBatchFile(destinationBatchFileLocation);
		}
	}

	/**
	 * Method to update jreCorrector shell file to handle the clean_new_jre touch file.
	 *
	 * @param destinationShellFileLocation
	 *            Path where jreCorrectorshell file resides.
	 * @throws IOException
	 */
	private void updateJreCorrectorShellFile(Path destinationShellFileLocation) throws IOException {

		File file = destinationShellFileLocation.toFile();
		String content = readFile(file);

		if(content.contains(CLEAN_NEW_JRE)) {
			return;
		}

		StringBuilder target = new StringBuilder();
		target.append("if [ ! -f $SERVER_HOME/jre.lock ]; then\n");
		target.append("    if [ -f $SERVER_HOME/use_old_jre ]; then");

		StringBuilder replacement = new StringBuilder();
		replacement.append("if [ ! -f $SERVER_HOME/jre.lock ]; then\n");
		replacement.append("    if [ -f $SERVER_HOME/clean_new_jre ]; then\n");
		replacement.append("        if test -d $SERVER_HOME/jre_new; then\n");
		replacement.append("            rm -rf $SERVER_HOME/jre_new\n");
		replacement.append("        fi\n");
		replacement.append("        rm -rf $SERVER_HOME/clean_new_jre\n");
		replacement.append("    elif [ -f $SERVER_HOME/use_old_jre ]; then");

		content = content.replace(target, replacement);

		target.setLength(0);
		target.append("        if test -d $SERVER_HOME/jre_old; then\n");
		target.append("            if test -d $SERVER_HOME/jre; then\n");
		target.append("                rm -rf $SERVER_HOME/jre\n");
		target.append("            fi\n");

		replacement.setLength(0);
		replacement.append("\t    if test -d $SERVER_HOME/jre; then\n");
		replacement.append("            rm -rf $SERVER_HOME/jre\n");
		replacement.append("        fi\n");
		replacement.append("        if test -d $SERVER_HOME/jre_old; then\n");

		content = content.replace(target, replacement);

		writeIntoFile(file, content);
		LOGGER.log(Level.INFO, "{0} content has been updated.", file.getAbsolutePath());
	}

	/**
	 * Method to update jreCorrector batch file to handle the clean_new_jre touch file.
	 *
	 * @param destinationBatchFileLocation
	 *            Path where jreCorrector batch file resides.
	 * @throws IOException
	 */
	private void updateJreCorrectorBatchFile(Path destinationBatchFileLocation) throws IOException {

		File file = destinationBatchFileLocation.toFile();
		String content = readFile(file);

		if(content.contains(CLEAN_NEW_JRE)) {
			return;
		}

		StringBuilder target = new StringBuilder();
		target.append("IF NOT EXIST \"%SERVER_HOME%\\jre.lock\" (");

		StringBuilder replacement = new StringBuilder();
		replacement.append(target);
		replacement.append("\n");
		replacement.append("    IF EXIST \"%SERVER_HOME%\\clean_new_jre\" (\n");
		replacement.append("        IF EXIST \"%SERVER_HOME%\\jre_new\" (\n");
		replacement.append("            rd /S /Q \"%SERVER_HOME%\\jre_new\"\n");
		replacement.append("        )\n");
		replacement.append("        DEL /Q \"%SERVER_HOME%\\clean_new_jre\"\n");
		replacement.append("    ) ELSE (");

		content = content.replace(target, replacement) + ")";

		target.setLength(0);
		target.append("        IF EXIST \"%SERVER_HOME%\\jre_old\" (\n");
		target.append("            IF EXIST \"%SERVER_HOME%\\jre\" (\n");
		target.append("                rd /S /Q \"%SERVER_HOME%\\jre\"\n");
		target.append("            )\n");

		replacement.setLength(0);
		replacement.append("        IF EXIST \"%SERVER_HOME%\\jre\" (\n");
		replacement.append("            rd /S /Q \"%SERVER_HOME%\\jre\"\n");
		replacement.append("        )\n");
		replacement.append("        IF EXIST \"%SERVER_HOME%\\jre_old\" (\n");

		content = content.replace(target, replacement);

		writeIntoFile(file, content);
		LOGGER.log(Level.INFO, "{0} content has been updated.", file.getAbsolutePath());
	}

	/**
	 * Method to update contents of file with given replacement string. This target string will be replaced only if
	 * given idString is not present in the specified file.
	 *
	 * @param file
	 *            File to be updated.
	 * @param target
	 *            String which should be replaced.
	 * @param replacement
	 *            String which will replace target.
	 * @param idString
	 *            String to be checked for skipping content update.
	 * @throws IOException
	 */
	private void replaceFileContent(File file, String target, String replacement, String idString) throws IOException {

		if (!file.exists()) {
			LOGGER.log(Level.SEVERE, "The file \"{0}\" to be edited, doesn''t exists.", file.getCanonicalPath());
			return;
		}

		String fileContent = readFile(file);
		if (fileContent.indexOf(idString) == -1) {
			fileContent = fileContent.replace(target, replacement);
			writeIntoFile(file, fileContent);
		}
	}

	/**
	 * Method to update setCommonEnv.bat file with new content.
	 *
	 * @param serverHome
	 *            UM home.
	 * @throws IOException
	 */
	private void updatesetCommonEnvBatchFile(String serverHome) throws IOException {

		Path setCommonEnvBatchFilePath = Paths.get(serverHome, "bin", "setCommonEnv.bat");
		File setCommonEnvBatchFile = setCommonEnvBatchFilePath.toFile();

		if (!setCommonEnvBatchFile.exists()) {
			return;
		}

		String target = "set SERVER_HOME=%~dp0%~1\\..";

		String fileContent = readFile(setCommonEnvBatchFile);
		if (fileContent.indexOf(target) == -1) {
			target = "set SERVER_HOME=%~dp0%\\..";
		}

		StringBuilder replacement = new StringBuilder();
		replacement.append(target);
		replacement.append("\n\n");
		replacement.append("call \"%SERVER_HOME%\\bin\\jreCorrector.bat\"");

		replaceFileContent(setCommonEnvBatchFile, target, replacement.toString(), "jreCorrector");
	}

	/**
	 * Method to update setCommonEnv.sh file with new content.
	 *
	 * @param serverHome
	 *            UM home.
	 * @throws IOException
	 */
	private void updatesetCommonEnvShellFile(String serverHome) throws IOException {

		Path setCommonEnvShellFilePath = Paths.get(serverHome, "bin", "setCommonEnv.sh");
		File setCommonEnvShellFile = setCommonEnvShellFilePath.toFile();

		if (!setCommonEnvShellFile.exists()) {
			return;
		}

		String target = "export SERVER_HOME";

		StringBuilder replacement = new StringBuilder();
		replacement.append("export SERVER_HOME");
		replacement.append("\n\n");
		replacement.append(". $SERVER_HOME/bin/jreCorrector.sh");

		replaceFileContent(setCommonEnvShellFile, target, replacement.toString(), "jreCorrector");
	}

	/**
	 * Method to update wrapper*.conf files with given content.
	 *
	 * @param serverHome
	 *            UM home.
	 * @throws IOException
	 */
	private void updateWrapperConfFile(String serverHome) throws IOException {

		Path wrapperConfFilePath = Paths.get(serverHome, "conf", "wrapper.conf");
		Path wrapperLinuxConfFilePath = Paths.get(serverHome, "conf", "wrapper_linux.conf");
		String target = "# Java Application";

		StringBuilder replacement = new StringBuilder();
		replacement.append("# Java Application");
		replacement.append("\n");

		if (IS_WINDOWS) {
			replacement.append("wrapper.event.jvm_prelaunch.command.argv.1=..\\bin\\jreCorrector.bat");
		} else {
			replacement.append("wrapper.event.jvm_prelaunch.command.argv.1=../bin/jreCorrector.sh");
		}

		replacement.append("\n");
		replacement.append("wrapper.event.jvm_prelaunch.command.block=TRUE");
		replacement.append("\n");
		replacement.append("wrapper.event.jvm_prelaunch.command.block.timeout=20");
		replacement.append("\n");
		replacement.append("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
		replacement.append("\n");
		replacement.append("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");

		replaceFileContent(wrapperConfFilePath.toFile(), target, replacement.toString(), "jreCorrector");

		if (wrapperLinuxConfFilePath.toFile().exists()) {
			replaceFileContent(wrapperLinuxConfFilePath.toFile(), target, replacement.toString(), "jreCorrector");
		}
	}

	/**
	 * Method to update UpdateManager.sh file with new content.
	 *
	 * @param serverHome
	 *            UM home.
	 * @throws IOException
	 */
	private void updateUpdatemanagerShellFile(String serverHome) throws IOException {

		File correctorFile = Paths.get(serverHome, "bin", "jreCorrector.sh").toFile();

		if (!correctorFile.exists()) {
			return;
		}

		Path updateManagerShellFilePath = Paths.get(serverHome, "bin", "UpdateManager.sh");
		String target = "DIRNAME=`dirname $0`";

		StringBuilder replacement = new StringBuilder();
		replacement.append("DIRNAME=`dirname $0`");
		replacement.append("\n\n");
		replacement.append(". ./jreCorrector.sh");

		replaceFileContent(updateManagerShellFilePath.toFile(), target, replacement.toString(), "jreCorrector");
	}

	/**
	 * Return file content as string.
	 *
	 * @param f
	 *            File object.
	 * @return
	 * @throws IOException
	 */
	private String readFile(File f) throws IOException {

		StringBuilder content = new StringBuilder();
		BufferedReader br = null;
		FileReader fr = null;

		try {
			fr = new FileReader(f);
			br = new BufferedReader(fr);
			String line = br.readLine();
			while (line != null) {
				content.append(line);
				content.append("\n");
				line = br.readLine();
			}
		} finally {
			if (br != null) {
				br.close();
			}
			if (fr != null) {
				fr.close();
			}
		}
		return content.toString();
	}

	/**
	 * Write String into File object.
	 *
	 * @param f
	 *            File object.
	 * @param content
	 * @throws IOException
	 */
	private void writeIntoFile(File f, String content) throws IOException {

		FileWriter fw = null;
		BufferedWriter bw = null;

		try {
			fw = new FileWriter(f);
			bw = new BufferedWriter(fw);
			bw.write(content);
		} finally {
			if (bw != null) {
				bw.close();
			}
			if (fw != null) {
				fw.close();
			}
		}
	}

	/**
	 * This method returns the error message which is used at preprocessing task.
	 *
	 * @return error message.
	 */
	public String getErrorMsg() {
		return "Error Occured..."; //NO I18N
	}

	/**
	 * This method is used to provide the files to be backed up.
	 *
	 * @return files to be backed up.
	 */
	public Object[] getFilesToModify() {
		return null;
	}

	/**
	 * This method needs to override to simply invoke the pre and post methods without backing up any files in "backup"
	 * folder. This method will invoke before pre and post methods.
	 *
	 * @return - whether it is need to back up the files or not.
	 */
	public boolean isFilesToBeBackedUp() {
		return true;
	}
}
