/*
 * Lets the user change the device password of the device selected in the list. It asks for the
 * current password, packs it into a 16-byte zero-terminated buffer, runs it through
 * NTSConfig.encode_pw and compares it with the stored pw_device. It then asks twice for the new
 * password, checks that both entries match and hold 6 to 15 characters, and sends the encoded
 * buffer to the device. On acknowledgement the list entry is replaced with a copy that carries the
 * new password. A cancelled dialog or a failed check ends the action with nothing changed.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.PasswordDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.Errors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;

class NTSConfigDevicePasswordAction implements ActionListener {
	final NTSConfigDialogSetup parent;
	private final JList jlist;
	private final DefaultListModel lmodel;

	NTSConfigDevicePasswordAction(NTSConfigDialogSetup parent, JList jlist, DefaultListModel lmodel) {
		this.parent = parent;
		this.jlist = jlist;
		this.lmodel = lmodel;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// With no selection, for example an empty list, the action does nothing.
		NTSConfig.DeviceInfo devinfo = (NTSConfig.DeviceInfo)jlist.getSelectedValue();
		if (devinfo == null)
			return;
		
		char[] user_dev_pwd = PasswordDialog.showDialog(Localizer.localize("@STR_NCA_Old_Device_Password"));
		if (user_dev_pwd == null)
			return;
		
		// At most 15 characters leaves index 15 free for the terminator written below; the old
		// password gets no minimum check.
		if (user_dev_pwd.length > 15) {
			ErrorDialog.show(Localizer.localize("@STR_NCA_Error"), Localizer.localize("@STR_NCA_Password_too_long_max_15_chars"), null, MainFrame.getInstance());
			return;
		}
		
		// Passwords are stored as zero-terminated 16-byte buffers
		int size = user_dev_pwd.length;
		// For "abc123", bytes 0 to 5 hold the characters, byte 6 gets the terminator and bytes 7
		// to 15 stay zero from allocation, so all 16 compared bytes are determined.
		byte[] user_dev_pwd_b = new byte[16];
		for (int i = 0; i < size; i++) {
			// The cast keeps only the low 8 bits, so each character must fit in one byte.
			Errors._assert(user_dev_pwd[i] < 0x100);
			user_dev_pwd_b[i] = (byte)user_dev_pwd[i];
		}
		user_dev_pwd_b[size] = 0x00;
		
		NTSConfig.encode_pw(user_dev_pwd_b);
		// Compares 16 bytes from offset 0 of the encoded input and the stored device password.
		if (!NTSConfig.eq(user_dev_pwd_b, 0, devinfo.pw_device, 0, 16)) {
			ErrorDialog.show(Localizer.localize("@STR_NCA_Password_Error"), Localizer.localize("@STR_NCA_Wrong_device_password"), null, MainFrame.getInstance());
			return;
		}
		
		char[] user_dev_pwd_new_1 = PasswordDialog.showDialog(Localizer.localize("@STR_NCA_New_Device_Password"));
		if (user_dev_pwd_new_1 == null)
			return;
		
		char[] user_dev_pwd_new_2 = PasswordDialog.showDialog(Localizer.localize("@STR_NCA_Confirm_New_Device_Password"));
		if (user_dev_pwd_new_2 == null)
			return;
		
		// Arrays.equals checks both length and contents, so a missing or extra character counts as
		// a mismatch.
		if (!java.util.Arrays.equals(user_dev_pwd_new_1, user_dev_pwd_new_2)) {
			ErrorDialog.show(Localizer.localize("@STR_NCA_Error"), Localizer.localize("@STR_NCA_Differing_Device_Passwords"), null, MainFrame.getInstance());
			return;
		}
		
		if (user_dev_pwd_new_1.length > 15) {
			ErrorDialog.show(Localizer.localize("@STR_NCA_Error"), Localizer.localize("@STR_NCA_Password_too_long_max_15_chars"), null, MainFrame.getInstance());
			return;
		}
		
		if (user_dev_pwd_new_1.length < 6) {
			ErrorDialog.show(Localizer.localize("@STR_NCA_Error"), Localizer.localize("@STR_NCA_Password_too_short_min_6_chars"), null, MainFrame.getInstance());
			return;
		}
		
		size = user_dev_pwd_new_1.length;
		byte[] user_dev_pwd_new_b = new byte[16];
		for (int i = 0; i < size; i++) {
			Errors._assert(user_dev_pwd_new_1[i] < 0x100);
			user_dev_pwd_new_b[i] = (byte)user_dev_pwd_new_1[i];
		}
		user_dev_pwd_new_b[size] = 0x00;
		
		NTSConfig.encode_pw(user_dev_pwd_new_b);
		
		try {
			if (!NTSConfig.sendPassword_device(devinfo, user_dev_pwd_new_b)) {
				ErrorDialog.show(Localizer.localize("@STR_NCA_Not_Acknowledged"), Localizer.localize("@STR_NCA_The_device_did_not_acknowledge_the_sent_configuration_data"), null, MainFrame.getInstance());
				return;
			} else {
				// Copies every field unchanged except the device password, which becomes the
				// encoded new buffer.
				NTSConfig.DeviceInfo modified = new NTSConfig.DeviceInfo(devinfo.dev_name,
													 devinfo.hw_addr, devinfo.hw_addr_raw,
													 devinfo.ser_nr,
													 devinfo.fw_major, devinfo.fw_minor,
													 devinfo.host_name, devinfo.conf_type, devinfo.ip_addr, devinfo.net_mask, devinfo.gateway,
													 user_dev_pwd_new_b,
													 devinfo.pw_master,
													 devinfo.prot_version,
													 devinfo.dhcp_enabled, devinfo.bonding_enabled);
				// Uses the index selected when this line runs.
				lmodel.set(jlist.getSelectedIndex(), modified);
			}
			
		} catch (Exception exc) {
			// Any exception thrown while sending or updating the list is reported through the
			// generic error dialog.
			ErrorDialog.showUnexpectedError(exc);
		}
	}
}
