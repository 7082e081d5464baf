/*
 * Reads zone configuration XML from disk: it lists the "*.zone.xml" files in a folder, returns a
 * named zone file's raw text, and maps a zone file into ZoneSettings through XStream. Any file
 * returned by getZoneDefinitionFiles can be passed to loadOneZonesConfiguration; the methods share
 * no state.
 */
package nett.server.st.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nett.server.st.ConfigServer;
import nett.server.st.game.entity.ZoneSettings;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GRuntimeException;

public class ZoneUtils {

	/**
	 * Only wraps the path; the file is neither checked for existence nor opened here.
	 */
	public static File smallFile(String filePath) throws IOException {
		if (filePath == null) return null;
		return new File(filePath);
	}

	public static String getConfigZoneXml(String zoneName) {
		String info = "";
		// The zone file is looked up under the working directory as "<folder><zoneName>.zone.xml",
		// e.g. "lobby" gives "lobby.zone.xml".
		String configUrl = System.getProperty("user.dir") + ConfigServer.ZONE_CONFIG_FOLDER + zoneName +".zone.xml";
		File configFile = new File(configUrl);
		try (FileReader reader = new FileReader(configFile);
				BufferedReader bufferedReader = new BufferedReader(reader)) {
			StringBuffer buf = new StringBuffer();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				buf.append(line);
				// Every line is re-terminated with CRLF whatever the file used, so non-empty text
				// always ends with "\r\n".
				buf.append("\r\n");
			}
			info = buf.toString();
		} catch (IOException ex) {
			// A read failure is returned as text rather than thrown, so callers get a string
			// either way.
			info = "ERROR READ CONGIF FILE: " + ex.getMessage();
			System.out.println("ERROR ==>> readLineSmallFile ==>> " + ex.getMessage());
		}
		return info;
	}

	public static List<File> getZoneDefinitionFiles(String path) throws GException {
		List<File> files = new ArrayList<File>();
		File currDir = new File(path);

		// A missing path or a plain file fails here too, since isDirectory is false for both.
		if (currDir.isDirectory()) {
			for (File f : currDir.listFiles()) {
				// Only the name suffix is checked, so a subfolder named like "x.zone.xml" is also
				// returned.
				if (f.getName().endsWith(".zone.xml")) {
					files.add(f);
				}
			}
			return files;
		} else {
			throw new GException("Invalid zones definition folder: " + currDir);
		}
	}

	private static XStream getZonesXStreamDefinitions() {
		// Builds a new XStream on each call, with "zone" and "room" elements mapped to the
		// settings classes.
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("zone", ZoneSettings.class);
		xstream.alias("room", ZoneSettings.RoomSettings.class);
		return xstream;
	}

	public static ZoneSettings loadOneZonesConfiguration(File file) throws GException {
		ZoneSettings zSetting = new ZoneSettings();
		try (FileInputStream inStream = new FileInputStream(file)) {
			zSetting = (ZoneSettings) getZonesXStreamDefinitions().fromXML(inStream);
		} catch (FileNotFoundException e) {
			throw new GRuntimeException("Could not locate Zone definition file: " + file.getAbsolutePath());
		} catch (IOException e) {
			throw new GException(e.getMessage());
		}
		return zSetting;
	}

}
