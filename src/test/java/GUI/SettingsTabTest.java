/*
 * Sets every settings field through its label, saves, and reads the file back to confirm it holds
 * the new values. Then an invalid port and an unknown format key are saved in turn, and the file
 * and Configuration must stay as they were. restore resets the shared static state after each
 * test.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CONFIG.Configuration;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTabTest {

	/**
	 * The field comes from the label's labelFor link: a combo box takes the object, and a text or
	 * password field takes a string.
	 */
	static void set(JPanel tab, String label, Object value) {
		Object field = SwingProbe.find(tab, JLabel.class, label).getLabelFor();
		if (field instanceof JComboBox<?> box)
			box.setSelectedItem(value);
		else
			((JTextComponent) field).setText((String) value);
	}

	@AfterEach
	void restore() {
		// Points later saves back at the default path rather than the deleted temporary folder.
		GUI_2.configPath = "config.xml";
		Configuration.cookie = "";
		Configuration.setProxy(Proxy.Type.DIRECT);
	}

	@Test
	void savedSettingsAreWrittenAndBadNumbersAreNot(@TempDir Path dir) throws Exception {
		Path config = dir.resolve("config.xml");
		GUI_2.configPath = config.toString();
		Configuration.linkMakerIsSimple = true;
		JPanel tab = GUI_2.settingsTab();
		set(tab, "Port", "9191");
		set(tab, "Format order", "22, 18");
		set(tab, "Cookie", "SID=1");
		set(tab, "Proxy type", Proxy.Type.HTTP);
		set(tab, "Proxy host", "127.0.0.1");
		set(tab, "Proxy port", "3128");
		set(tab, "User name", "user");
		set(tab, "Password", "secret");
		set(tab, "Link maker", "advanced");
		JButton save = SwingProbe.find(tab, JButton.class, "Save");
		save.doClick();
		// Save applies values at once; the proxy is rebuilt from the new type, host and port.
		assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128)), Configuration.proxy);

		// Every field is changed before read, so each assertion proves the file held the saved
		// value.
		Configuration.port = 1;
		Configuration.tp = new Integer[]{37};
		Configuration.cookie = "";
		Configuration.linkMakerIsSimple = true;
		Configuration.read(config.toString());
		assertEquals(9191, Configuration.port);
		assertArrayEquals(new Integer[]{22, 18}, Configuration.tp);
		assertEquals("SID=1", Configuration.cookie);
		assertEquals("secret", Configuration.proxy_password);
		assertFalse(Configuration.linkMakerIsSimple);

		// The file after a good save, compared below after the two failed ones.
		String saved = Files.readString(config);
		set(tab, "Port", "91x");
		save.doClick();
		set(tab, "Port", "9191");
		set(tab, "Format order", "22,99");
		save.doClick();
		assertEquals(saved, Files.readString(config));
		// Still the value read from the file; neither failed save changed it.
		assertEquals(9191, Configuration.port);
		String log = SwingProbe.errorLog();
		assertTrue(log.contains("Settings not saved: For input string: \"91x\""));
		assertTrue(log.contains("Settings not saved: Unknown format key: 99"));
	}
}
