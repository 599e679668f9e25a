/*
 * Shows a small window for moving the product's encryption onto one of two hardware security
 * module types, or runs the second type's migration from the console. The combo box picks the
 * type, and enableHSMComponents swaps which input rows are visible. The migrate button hands the
 * entered values to MigratePMPEncryptionToSafeNetHSMEncryption or
 * MigratePMPEncryptionToEntrustHSMEncryption on a worker thread, which then ends the process. main
 * runs initialize on the arguments first; the static commandLineBoolean it sets decides whether
 * the window is opened at all.
 */
package com.adventnet.passtrix;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.hsm.MigratePMPEncryptionToEntrustHSMEncryption;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.MigratePMPEncryptionToSafeNetHSMEncryption;
import com.adventnet.passtrix.utils.PMPApplicationResourcesUtil;

import java.util.ResourceBundle;
import java.util.Scanner;

public class MigratePMPEncryptionToSafeNetHSMEncryptionGUI extends javax.swing.JFrame {

	private javax.swing.JPanel mainPanel;
	private javax.swing.JLabel slotNumberLabel;
	private javax.swing.JTextField slotNumberTextField;
	private javax.swing.JLabel passwordLabel;
	private javax.swing.JPasswordField passwordField;
	private javax.swing.JLabel protectionLabel;
	private javax.swing.JPanel protectionRadioPanel;
	private javax.swing.JRadioButton moduleEncRadio;
	private javax.swing.JRadioButton softcardEncRadio;
	private javax.swing.JLabel softcardNameLabel;
	private javax.swing.JTextField softcardTextField;
	private javax.swing.JLabel passphraseLabel;
	private javax.swing.JTextField passpharseTextField;
	private javax.swing.JButton saveButton;
	private javax.swing.JButton cancelButon;
	private javax.swing.JPanel btnPanel;
	private javax.swing.JLabel hsmSelectLabel;
	private javax.swing.JComboBox hsmSelectCombo;

	/**
	 * Set to true by initialize when "-c" is among the arguments; main reads it afterwards and
	 * opens no window in that case.
	 */
	private static boolean commandLineBoolean = false;

	public MigratePMPEncryptionToSafeNetHSMEncryptionGUI()
	{
		initComponents();
		// The combo starts on its first item (SAFENET), so this reproduces the state
		// enableHSMComponents(true) would give. It also locks the softcard fields, because the
		// module-only radio starts selected.
		softcardTextField.setEditable(false);
		passpharseTextField.setEditable(false);
		protectionLabel.setVisible(false);
		protectionRadioPanel.setVisible(false);
		softcardNameLabel.setVisible(false);
		softcardTextField.setVisible(false);
		passphraseLabel.setVisible(false);
		passpharseTextField.setVisible(false);
	}
	private void initComponents() {

		mainPanel = new javax.swing.JPanel();
		hsmSelectLabel = new javax.swing.JLabel();
		hsmSelectCombo = new javax.swing.JComboBox<String>();
		slotNumberLabel = new javax.swing.JLabel();
		slotNumberTextField = new javax.swing.JTextField();
		passwordLabel = new javax.swing.JLabel();
		passwordField = new javax.swing.JPasswordField();
		protectionLabel = new javax.swing.JLabel();
		protectionRadioPanel = new javax.swing.JPanel();
		moduleEncRadio = new javax.swing.JRadioButton();
		softcardEncRadio = new javax.swing.JRadioButton();
		softcardNameLabel = new javax.swing.JLabel();
		softcardTextField = new javax.swing.JTextField();
		passphraseLabel = new javax.swing.JLabel();
		passpharseTextField = new javax.swing.JPasswordField();
		btnPanel = new javax.swing.JPanel();
		saveButton = new javax.swing.JButton();
		cancelButon = new javax.swing.JButton();
		ResourceBundle rb = PMPApplicationResourcesUtil.getDefaultResourceBundle();

		// Until a migration starts, closing the window ends the process; saveBtnActionPerformed
		// switches this to DO_NOTHING_ON_CLOSE.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle(PMPApplicationResourcesUtil.getMsg(rb,"jsp.admin.admin.HSM_Settings",null));
		this.setResizable(false);

		java.awt.Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
		String favIcon = FeatureEditionMapper.isPAM() ? "pam360-favicon.png" : "pmp-favicon.png" ;
		// The icon path resolves to user.dir/../webapps/<home
		// directory>/themes/passtrix/images/<favicon>, so it depends on the directory the process
		// was started from.
		java.awt.Image image = kit.getImage(System.getProperty("user.dir")+java.io.File.separator+".."+java.io.File.separator+"webapps"+java.io.File.separator+com.adventnet.passtrix.ProductUtil.getHomeDirectory()+java.io.File.separator+"themes"+java.io.File.separator+"passtrix"+java.io.File.separator+"images"+java.io.File.separator+favIcon);
		this.setIconImage(image);

		hsmSelectLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		hsmSelectLabel.setText(PMPApplicationResourcesUtil.getMsg(rb,"java.ConfigureHSM.Type",null));

		// These strings must equal SAFENET and ENTRUST exactly, because both
		// hsmTypeComboActionPerformed and saveBtnActionPerformed compare the selected item with
		// those constants using equals.
		hsmSelectCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "SafeNet Luna", "Entrust nShield"}));
		hsmSelectCombo.addActionListener(evt -> {
			hsmTypeComboActionPerformed(evt);
		});

		slotNumberLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		slotNumberLabel.setText(PMPApplicationResourcesUtil.getMsg(rb,"java.ChangeEncryptionMechanismGUI.Slot_Number",null));

		slotNumberTextField.setEditable(true);

		passwordLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		passwordLabel.setText(PMPApplicationResourcesUtil.getMsg(rb,"java.role.language.category.Password",null));

		passwordField.setEditable(true);

		protectionLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		protectionLabel.setText(PMPApplicationResourcesUtil.getMsg(rb,"java.configreHSM.Protection",null));

		// GridLayout(1, 0, 15, 15) means a single row with as many columns as components are
		// added, separated by 15 px gaps; the button panel uses the same layout.
		protectionRadioPanel.setLayout(new java.awt.GridLayout(1, 0, 15, 15));

		// The two radios are not placed in a ButtonGroup, so only the two action handlers keep
		// them mutually exclusive.
		moduleEncRadio.setSelected(true);
		moduleEncRadio.setText(PMPApplicationResourcesUtil.getMsg(rb,"java.EntrustHSM.Module",null));
		moduleEncRadio.addActionListener(evt -> {
			moduleOnlyKeyRadioActionPerformed(evt);
		});
		protectionRadioPanel.add(moduleEncRadio);

		softcardEncRadio.setText(PMPApplicationResourcesUtil.getMsg(rb,"java.EntrustHSM.SoftCard",null));
		softcardEncRadio.addActionListener(evt -> {
			softcardRadioActionPerformed(evt);
		});
		protectionRadioPanel.add(softcardEncRadio);

		softcardNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		softcardNameLabel.setText(PMPApplicationResourcesUtil.getMsg(rb,"java.EntrustHSM.SoftCardName",null));

		passphraseLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		passphraseLabel.setText(PMPApplicationResourcesUtil.getMsg(rb,"java.EntrustHSM.PassPharse",null));

		// Each row places a 172 px label, a 25 px gap and a 172 px field side by side, except the
		// radio panel, which is 272 px wide; the rows share one leading-aligned column, starting
		// 10 px in.
		javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
		mainPanel.setLayout(mainPanelLayout);
		mainPanelLayout.setHorizontalGroup(
				mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(mainPanelLayout.createSequentialGroup()
						.addGap(10, 10, 10)
						.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(mainPanelLayout.createSequentialGroup()
										.addComponent(hsmSelectLabel,javax.swing.GroupLayout.PREFERRED_SIZE, 172,javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(25, 25, 25)
										.addComponent(hsmSelectCombo,javax.swing.GroupLayout.PREFERRED_SIZE,172,javax.swing.GroupLayout.PREFERRED_SIZE)
										)
								.addGroup(mainPanelLayout.createSequentialGroup()
										.addComponent(passwordLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 172,javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(25, 25, 25)
										.addComponent(passwordField,javax.swing.GroupLayout.PREFERRED_SIZE, 172,javax.swing.GroupLayout.PREFERRED_SIZE)
										)
								.addGroup(mainPanelLayout.createSequentialGroup()
										.addComponent(slotNumberLabel, javax.swing.GroupLayout.PREFERRED_SIZE,172,javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(25, 25, 25)
										.addComponent(slotNumberTextField, javax.swing.GroupLayout.PREFERRED_SIZE,172,javax.swing.GroupLayout.PREFERRED_SIZE)
										)
								.addGroup(mainPanelLayout.createSequentialGroup()
										.addComponent(protectionLabel, javax.swing.GroupLayout.PREFERRED_SIZE,172,javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(25, 25, 25)
										.addComponent(protectionRadioPanel, javax.swing.GroupLayout.PREFERRED_SIZE,272,javax.swing.GroupLayout.PREFERRED_SIZE)
										)
								.addGroup(mainPanelLayout.createSequentialGroup()
										.addComponent(softcardNameLabel, javax.swing.GroupLayout.PREFERRED_SIZE,172,javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(25, 25, 25)
										.addComponent(softcardTextField, javax.swing.GroupLayout.PREFERRED_SIZE,172,javax.swing.GroupLayout.PREFERRED_SIZE)
										)
								.addGroup(mainPanelLayout.createSequentialGroup()
										.addComponent(passphraseLabel, javax.swing.GroupLayout.PREFERRED_SIZE,172,javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(25, 25, 25)
										.addComponent(passpharseTextField, javax.swing.GroupLayout.PREFERRED_SIZE,172,javax.swing.GroupLayout.PREFERRED_SIZE)
										)
								)
						.addContainerGap(25, Short.MAX_VALUE))
				);
		// Rows are stacked top to bottom in the same order as the horizontal rows, with the labels
		// 20 px tall and the fields 25 px tall.
		mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(mainPanelLayout.createSequentialGroup()
						.addGap(20, 20, 20)
						.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(hsmSelectLabel, javax.swing.GroupLayout.PREFERRED_SIZE,20, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(hsmSelectCombo, javax.swing.GroupLayout.PREFERRED_SIZE,25, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(passwordLabel, javax.swing.GroupLayout.PREFERRED_SIZE,20,javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE,25,javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(
								javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(slotNumberLabel, javax.swing.GroupLayout.PREFERRED_SIZE,20,javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(slotNumberTextField, javax.swing.GroupLayout.PREFERRED_SIZE,25,javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(
								javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(protectionLabel, javax.swing.GroupLayout.PREFERRED_SIZE,20,javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(protectionRadioPanel, javax.swing.GroupLayout.PREFERRED_SIZE,25,javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(
								javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(softcardNameLabel, javax.swing.GroupLayout.PREFERRED_SIZE,20,javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(softcardTextField, javax.swing.GroupLayout.PREFERRED_SIZE,25,javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(
								javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(passphraseLabel, javax.swing.GroupLayout.PREFERRED_SIZE,20,javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(passpharseTextField, javax.swing.GroupLayout.PREFERRED_SIZE,25,javax.swing.GroupLayout.PREFERRED_SIZE))
						.addContainerGap(5, Short.MAX_VALUE))
				);
		btnPanel.setLayout(new java.awt.GridLayout(1, 0, 15, 15));

		saveButton.setText(PMPApplicationResourcesUtil.getMsg(rb,"login.AjaxResponse.Migrate",null));
		saveButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveBtnActionPerformed(evt);
			}
		});
		btnPanel.add(saveButton);

		cancelButon.setText(PMPApplicationResourcesUtil.getMsg(rb,"mc.components.proxysettings.Cancel",null));
		cancelButon.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeBtnActionPerformed(evt);
			}
		});
		btnPanel.add(cancelButon);

		// The outer layout indents the 340 px button panel by 93 px and places it under the main
		// panel, which is fixed at 165 px tall.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout
		.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
								.addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
										.addGap(93, 93,
												93)
										.addComponent(
												btnPanel,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												340,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
										.addContainerGap()
										.addComponent(
												mainPanel,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)))
						.addContainerGap(72, Short.MAX_VALUE)));
		layout
		.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
						.addComponent(
								mainPanel,
								javax.swing.GroupLayout.PREFERRED_SIZE,
								165,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(
								btnPanel,
								javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(18, 18, 18)));
		// pack sizes the frame from these layouts; the frame is not resizable, so this size stays
		// fixed.
		pack();
	}

	/**
	 * Runs only from the migrate button. The button has no re-entry check of its own, so disabling
	 * it first is what stops a second click from starting a second migration thread.
	 */
	protected void saveBtnActionPerformed(java.awt.event.ActionEvent evt) {

		ResourceBundle rb = PMPApplicationResourcesUtil.getDefaultResourceBundle();
		saveButton.setEnabled(false);
		// Cancel and the window's close would exit in the middle of the migration.
		cancelButon.setEnabled(false);
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		// The label is never restored, because every path through the worker ends in System.exit.
		saveButton.setText(PMPApplicationResourcesUtil.getMsg(rb,"java.PMPMigrateDBServerGUI.Migrating",null));
		// The slot number, the password and the HSM type are captured here on the event thread.
		// The other branch reads the softcard fields and the radio state from inside the worker.
		String password = new String(passwordField.getPassword());
		String slotNumber = slotNumberTextField.getText();
		String hsmtype = hsmSelectCombo.getSelectedItem().toString();

		// The migration runs off the event dispatch thread so the window keeps painting.
		new Thread(() -> {
		// First branch: both the slot number and the password must be non-empty. Otherwise an
		// error dialog is shown, and the process still exits once it is dismissed.
		if(SAFENET.equals(hsmtype)) {
			if (!"".equals(slotNumber) && !"".equals(password)) {
				try {
					// An unsupported edition is reported by throwing, so it reaches the same error
					// dialog as a failed migration.
					if (!Roles.FeatureRole.get("Safenet_HSM").isEditionSupported()) {
						throw new Exception("Edition not supported");
					}
					MigratePMPEncryptionToSafeNetHSMEncryption.migratePMPEncryptionToSafeNetHSMEncryption(slotNumber, password);
				} catch(Exception e) {
					// The dialog is modal with no parent and therefore centred on screen. It
					// blocks this worker thread until it is dismissed, which delays the exit
					// below.
					javax.swing.JOptionPane.showMessageDialog(null,e.getMessage(),"Close",javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			} else {
				javax.swing.JOptionPane.showMessageDialog(null,PMPApplicationResourcesUtil.getMsg(rb, "jsp.errorsg.slotnumber_or_password",null), "Close",javax.swing.JOptionPane.ERROR_MESSAGE);
			}
		}else if(ENTRUST.equals(hsmtype)) {
			String softcard = new String(softcardTextField.getText());
			String passphrase = new String(passpharseTextField.getText());

			boolean isSofcard = softcardEncRadio.isSelected();

			// Module-only protection needs no softcard input, so in that mode the (empty) softcard
			// and passphrase are passed on as they are. Softcard mode requires both fields to be
			// filled.
			if (isSofcard && ( "".equals(softcard) || "".equals(passphrase))) {
				javax.swing.JOptionPane.showMessageDialog(null,PMPApplicationResourcesUtil.getMsg(rb, "jsp.errorsg.slotnumber_or_password", null), "Close",javax.swing.JOptionPane.ERROR_MESSAGE);
			}else {
				try {
					// The edition check here uses the same "Safenet_HSM" feature role as the first
					// branch.
					if (!Roles.FeatureRole.get("Safenet_HSM").isEditionSupported()) {
						throw new Exception("Edition not supported");
					}
					MigratePMPEncryptionToEntrustHSMEncryption.migratePMPEncryptionToEntrustHSMEncryption(isSofcard, softcard, passphrase);
				}catch(Exception e) {
					javax.swing.JOptionPane.showMessageDialog(null,e.getMessage(),"Close",javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		// Reached after success, a validation error or a caught exception alike, so the
		// application always ends after one attempt; the user must restart it to try again.
		System.exit(0);
		}).start();
	}

	/**
	 * Cancel ends the process immediately. It is disabled once a migration has started.
	 */
	protected void closeBtnActionPerformed(java.awt.event.ActionEvent evt)
	{
		System.exit(0);
	}

	/**
	 * Any selection other than SAFENET, which means only ENTRUST with this model, shows the
	 * protection and softcard rows instead.
	 */
	private void hsmTypeComboActionPerformed(java.awt.event.ActionEvent evt) {
		String hsmtype = hsmSelectCombo.getSelectedItem().toString();
		if(SAFENET.equals(hsmtype)) {
			enableHSMComponents(true);
		}
		else {
			enableHSMComponents(false);
		}
	}

	public void moduleOnlyKeyRadioActionPerformed(java.awt.event.ActionEvent evt) {

		// Clicking a selected radio that is not in a ButtonGroup would deselect it, so the handler
		// reselects it and clears the other one. It also wipes and locks the softcard name and
		// passphrase so stale values are not sent.
		moduleEncRadio.setSelected(true);
		softcardEncRadio.setSelected(false);
		softcardTextField.setEditable(false);
		passpharseTextField.setEditable(false);
		softcardTextField.setText("");
		passpharseTextField.setText("");
	}

	public void softcardRadioActionPerformed(java.awt.event.ActionEvent evt) {

		// The softcard name and passphrase are cleared on every click, even when this radio was
		// already selected, so a repeated click discards what was typed.
		softcardEncRadio.setSelected(true);
		moduleEncRadio.setSelected(false);
		softcardTextField.setEditable(true);
		passpharseTextField.setEditable(true);
		softcardTextField.setText("");
		passpharseTextField.setText("");
	}

	/**
	 * true shows the password and slot-number rows and hides the protection, softcard and
	 * passphrase rows; false does the reverse. Radio selection and editability are left untouched,
	 * so switching back and forth keeps the chosen protection mode.
	 */
	private void enableHSMComponents(boolean isSafeNetEnable) {
		passwordLabel.setVisible(isSafeNetEnable);
		passwordField.setVisible(isSafeNetEnable);
		slotNumberLabel.setVisible(isSafeNetEnable);
		slotNumberTextField.setVisible(isSafeNetEnable);
		protectionLabel.setVisible(!isSafeNetEnable);
		protectionRadioPanel.setVisible(!isSafeNetEnable);
		softcardNameLabel.setVisible(!isSafeNetEnable);
		softcardTextField.setVisible(!isSafeNetEnable);
		passphraseLabel.setVisible(!isSafeNetEnable);
		passpharseTextField.setVisible(!isSafeNetEnable);
	}

	/**
	 * Scans the arguments in order. "-h" or "-help" prints the usage and exits at once, ignoring
	 * any arguments after it. "-s" prompts on standard input for a softcard name and passphrase,
	 * taking one whitespace-delimited token each. "-m" selects module-only protection, and unknown
	 * arguments are ignored. A migration runs only when "-c" and at least one mode flag are both
	 * present. For example, "-c -m" migrates with isSoftcard false and empty strings, while "-m"
	 * alone only prints its message and main then opens the window.
	 */
	public static void initialize(String args[]) throws Exception {

		String softcard = "";
		String passphrase = "";
		boolean isSoftcard = false;
		String usage = "Options:" + "\n [-help -> Displays the available options.]"
		+ "\n\n\tMandatory arguments:" + "\n\t -c Console Mode " + "\n\t-m Module Only Key" + "\n\t-s SoftCards" + "";
		int length = args.length;
		boolean mode = false;
		for (int i = 0; i < length; i++) {
			if (("-help".equals(args[i].trim())) || ("-h".equals(args[i].trim()))) {
				ConsoleOut.println(usage);
				System.exit(0);
			} else if ("-c".equals(args[i].trim())) {
				commandLineBoolean = true;
			}
			else if ("-s".equals(args[i].trim())) {
				mode = true;
				// Once "-s" has been seen, isSoftcard stays true even if "-m" appears later.
				isSoftcard = true;
				Scanner scanner = new Scanner(System.in);
				try {
					ConsoleOut.println("Enter Softcard name :");
					softcard = scanner.next();
					ConsoleOut.println("Enter Passphrase :");
					passphrase = scanner.next();
				} finally {
					// Closing the Scanner also closes System.in.
					scanner.close();
				}
			}
			else if ("-m".equals(args[i].trim())) {
				mode = true;
				ConsoleOut.println("Proceeding with Module Only Key Encryption");
			}
		}
		if (commandLineBoolean && mode) {
			MigratePMPEncryptionToEntrustHSMEncryption.migratePMPEncryptionToEntrustHSMEncryption(isSoftcard, softcard, passphrase);
		}
	}

	/**
	 * These must match the combo box items set in initComponents.
	 */
	public static final String SAFENET = "SafeNet Luna";
	public static final String ENTRUST = "Entrust nShield";
	/**
	 * initialize runs first on the main thread, so any console migration or help exit happens
	 * before a window could be created.
	 */
	public static void main(String args[]) throws Exception {

		initialize(args);
		if(!commandLineBoolean) {
		// The frame is built and shown on the event dispatch thread.
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				MigratePMPEncryptionToSafeNetHSMEncryptionGUI obj = new MigratePMPEncryptionToSafeNetHSMEncryptionGUI();
				obj.setVisible(true);
				// A null argument centres the frame on the screen.
				obj.setLocationRelativeTo(null);
			}
		});
		}
	}
}
