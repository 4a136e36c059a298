// Stand-in for the app's server (app.php), part two: the web-app folder it serves and the update zips built from it.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The served folder: app.properties (the descriptor), www/ (the files of the web app), servercall/ (answers to
 * action=servercall). Everything is read again on each request, so a test may change the folder between calls.
 */
class WebApp {
	/** The IV the app decrypts an update with (AppConstants.CRYPTO_IV, UnzipTask). */
	static final String IV = "jKJkljdaLKJAdkla";
	static final String INFO = "info.xml";
	static final String FILES = "files.txt";

	final File folder;
	final File www;

	/** One answer to a sync check: its type and, unless nop, the zip that goes with it. */
	static class Update {
		String type;
		byte[] zip;
		String sha1;
		long expandSize;
	}

	WebApp(File folder) {
		this.folder = folder;
		this.www = new File(folder, "www");
	}

	Properties settings() throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(folder, "app.properties"))) {
			p.load(in);
		}
		return p;
	}

	/** A file under dir named by a request, or null when there is none (or the name leaves dir). */
	static File resolve(File dir, String name) throws IOException {
		if (name == null || name.isEmpty()) {
			return null;
		}
		File f = new File(dir, name);
		if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !f.isFile()) {
			return null;
		}
		return f;
	}

	/** Every file of the web app, as '/'-separated paths relative to www/, sorted. */
	List<String> files() throws IOException {
		List<String> list = new ArrayList<>();
		if (www.isDirectory()) {
			try (var walk = Files.walk(www.toPath())) {
				walk.filter(Files::isRegularFile).forEach(f -> list.add(www.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
			}
		}
		Collections.sort(list);
		return list;
	}

	/** A 14-digit UTC timestamp (the app's own date format), or null when s is not one. */
	static Date parseDate(String s) {
		if (s == null || !s.matches("\\d{14}")) {
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	/** When a file last changed: its "file.<path>" setting, else its modification time. */
	long fileDate(Properties p, String path) {
		Date d = parseDate(p.getProperty("file." + path));
		return d != null ? d.getTime() : new File(www, path).lastModified();
	}

	/** Whether a client that sent lazy_load may get this file later (action=file) instead of in the zip. */
	static boolean isLazy(Properties p, String path, String lazyLoad) {
		if (!"all".equals(lazyLoad) && !"nonhtml".equals(lazyLoad)) {
			return false;
		}
		if ("nonhtml".equals(lazyLoad) && (path.endsWith(".html") || path.endsWith(".htm"))) {
			return false;
		}
		for (String glob : p.getProperty("lazy", "").split(",")) {
			if (!glob.trim().isEmpty() && FileSystems.getDefault().getPathMatcher("glob:" + glob.trim()).matches(Paths.get(path))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * What a client at lsync/lfsync needs: nop when lsync is the folder's date; full when lfsync is not the
	 * folder's full date or lsync is no date before the folder's date; else incremental, with the files
	 * changed after lsync. The zip also holds info.xml (the new date, full and uuid; server settings it
	 * lacks come from serverTags) and files.txt (every file of the app, lazy ones too).
	 */
	Update update(Properties p, String lsync, String lfsync, String uuid, String lazyLoad, Map<String, String> serverTags) throws Exception {
		String date = p.getProperty("date");
		String full = p.getProperty("full", date);
		Date since = parseDate(lsync);
		Update u = new Update();
		if (date.equals(lsync)) {
			u.type = "nop";
			return u;
		}
		u.type = (!full.equals(lfsync) || since == null || since.after(parseDate(date))) ? "full" : "incremental";

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuilder list = new StringBuilder();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// its folders first, as zip -r writes them (UnzipTask makes them; lazy files are later saved into them)
			Set<String> folders = new TreeSet<>();
			for (String path : files()) {
				for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
					folders.add(path.substring(0, i + 1));
				}
			}
			for (String folder : folders) {
				add(zip, folder, new byte[0]);
			}
			for (String path : files()) {
				if (path.equals(INFO) || path.equals(FILES)) {
					continue;
				}
				list.append(path).append('\n');
				if ((u.type.equals("full") || fileDate(p, path) > since.getTime()) && !isLazy(p, path, lazyLoad)) {
					u.expandSize += add(zip, path, Files.readAllBytes(new File(www, path).toPath()));
				}
			}
			list.append(INFO).append('\n').append(FILES).append('\n');
			u.expandSize += add(zip, INFO, infoXml(date, full, uuid, serverTags));
			u.expandSize += add(zip, FILES, list.toString().getBytes(StandardCharsets.UTF_8));
		}
		u.zip = bytes.toByteArray();
		String secret = p.getProperty("secret");
		if (secret != null) {
			// as FileCipher does it: AES/CTR, the secret's bytes as key
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret.getBytes(), "AES"), new IvParameterSpec(IV.getBytes()));
			u.zip = cipher.doFinal(u.zip);
		}
		u.sha1 = hex(MessageDigest.getInstance("SHA-1").digest(u.zip));
		return u;
	}

	private static long add(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
		return data.length;
	}

	/** www/info.xml (or an empty <info>) with date, full and uuid set, and the given tags added where missing. */
	byte[] infoXml(String date, String full, String uuid, Map<String, String> serverTags) throws IOException {
		File f = new File(www, INFO);
		String xml = f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
				: "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<info>\n</info>\n";
		xml = setTag(xml, "date", date, true);
		xml = setTag(xml, "full", full, true);
		xml = setTag(xml, "uuid", uuid, true);
		for (Map.Entry<String, String> e : serverTags.entrySet()) {
			xml = setTag(xml, e.getKey(), e.getValue(), false);
		}
		return xml.getBytes(StandardCharsets.UTF_8);
	}

	private static String setTag(String xml, String tag, String value, boolean replace) {
		if (value == null) {
			return xml;
		}
		String element = "<" + tag + ">" + escape(value) + "</" + tag + ">";
		Matcher m = Pattern.compile("<" + tag + "\\s*/>|<" + tag + ">[^<]*</" + tag + ">").matcher(xml);
		if (m.find()) {
			return replace ? xml.substring(0, m.start()) + element + xml.substring(m.end()) : xml;
		}
		int end = xml.lastIndexOf("</info>");
		return xml.substring(0, end) + "\t" + element + "\n" + xml.substring(end);
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	/** Whether otp is the TOTP of the Base32 key (30 s steps, 6 digits, HmacSHA1) now or one step off. */
	static boolean otpMatches(String key, String otp) throws Exception {
		long value;
		try {
			value = Long.parseLong(otp.trim());
		} catch (Exception e) {
			return false;
		}
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
		ByteArrayOutputStream k = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (char c : key.toUpperCase().toCharArray()) {
			int v = alphabet.indexOf(c);
			if (v < 0) {
				continue;
			}
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				k.write(buffer >> (bits - 8));
				bits -= 8;
			}
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(k.toByteArray(), "HmacSHA1"));
		long step = System.currentTimeMillis() / 30000;
		for (long s = step - 1; s <= step + 1; s++) {
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(s).array());
			int o = h[h.length - 1] & 0xf;
			int code = (((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff)) % 1000000;
			if (code == value) {
				return true;
			}
		}
		return false;
	}
}
