// Stands in for the app's own web server (see PaikeServer): the seed data it starts with, read
// from seed.txt — cities with their towns, manuscript types, the latest notice and the current
// app version.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class Seed {
	final List<Object> cities = new ArrayList<Object>();
	final List<Object> types = new ArrayList<Object>();
	String noticeId = "";
	String noticeTitle = "";
	int noticeColor;
	int versionCode;
	String versionName = "";
	String updateNotes = "";

	/**
	 * Lines are key=fields, fields split by |; # starts a comment.
	 */
	Seed(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String key = line.substring(0, line.indexOf('='));
			String[] f = line.substring(line.indexOf('=') + 1).split("\\|", -1);
			if (key.equals("city")) {
				List<Object> towns = new ArrayList<Object>();
				for (String town : f[2].split(",")) {
					String[] t = town.split(":");
					towns.add(PaikeServer.obj("id", Integer.parseInt(t[0]), "name", t[1]));
				}
				cities.add(PaikeServer.obj("id", Integer.parseInt(f[0]), "name", f[1], "towns", towns));
			} else if (key.equals("type")) {
				types.add(PaikeServer.obj("id", Integer.parseInt(f[0]), "name", f[1]));
			} else if (key.equals("notice")) {
				noticeId = f[0];
				noticeTitle = f[1];
				noticeColor = Integer.parseInt(f[2], 16);
			} else if (key.equals("version")) {
				versionCode = Integer.parseInt(f[0]);
				versionName = f[1];
				updateNotes = f[2];
			}
		}
	}
}
