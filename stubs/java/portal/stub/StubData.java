package portal.stub;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in data for the maker's services: customers, policies, funds, parameters, products and web
 * contents read from stubs/data/portal-data.json (setting stub.data names the folder), and the
 * outbox folder (setting stub.outbox, default target/outbox) where the stand-ins write what they
 * send: OTPs, POS submissions and audit records.
 */
public class StubData {

	private static JSONObject data;

	public static File dataDir() {
		return new File(System.getProperty("stub.data", "stubs/data"));
	}

	public static synchronized JSONObject get() {
		if (data == null) {
			try {
				data = new JSONObject(new String(Files.readAllBytes(new File(dataDir(), "portal-data.json").toPath()),
						StandardCharsets.UTF_8));
			}
			catch (IOException e) {
				throw new IllegalStateException("stub data not readable: " + e.getMessage(), e);
			}
		}
		return data;
	}

	public static JSONArray array(String name) {
		return get().optJSONArray(name) == null ? new JSONArray() : get().getJSONArray(name);
	}

	/**
	 * The first entry of the named array whose field has the value, or null.
	 */
	public static JSONObject find(String name, String field, Object value) {
		for (Object o : array(name)) {
			JSONObject row = (JSONObject) o;
			if (String.valueOf(value).equals(String.valueOf(row.opt(field)))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Appends one line to the named outbox file and prints it on the console.
	 */
	public static synchronized void send(String box, String line) {
		File dir = new File(System.getProperty("stub.outbox", "target/outbox"));
		dir.mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, box + ".log"), true))) {
			out.println(line);
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.out.println("[" + box + "] " + line);
	}

}
