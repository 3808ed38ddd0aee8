package galnofen.android;

import org.json.JSONObject;

/**
 * A file to download: its name on the device, where it is served, its MD5 checksum and the cargo
 * that goes with it.
 */
public class Attachment {
	private final String fileName;
	private final String url;
	private final String checksum;
	private final JSONObject cargo;

	public Attachment(String fileName, String url, String checksum, JSONObject cargo) {
		this.fileName = fileName;
		this.url = url;
		this.checksum = checksum;
		this.cargo = cargo;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public String getChecksum() {
		return checksum;
	}

	public JSONObject getCargo() {
		return cargo;
	}
}
