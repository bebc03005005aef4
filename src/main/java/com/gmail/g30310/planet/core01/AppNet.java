/*
 * Moves files to and from a server, extracts or builds single-entry zip archives, and turns a
 * passphrase and email into a hex identifier. Download and Upload each make one attempt and, if it
 * throws, run a second attempt with the same arguments. Both first try to install or update the
 * security provider and ignore any failure. Download fills the [version] and [userid] placeholders
 * in the URL and saves the body to a file. Upload posts the action, user id, app version and file
 * as a multipart form and returns the response body with a scheme label.
 */
package com.gmail.g30310.planet.core01;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppNet {

	static private String GetVersion(Context context) {
		String versionName = "0.0.0.0";
		try {
			String packageName = context.getPackageName();
			versionName = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/**
	 * An exception from the first attempt is discarded; an exception from the second attempt
	 * reaches the caller.
	 */
	static public boolean Download(Context context, String USERNAME, String PASSWORD, String downloadurl, String versionname, String userid, String destpath, int maxsize) throws Exception {
		try {
			return Download0(context, USERNAME, PASSWORD, downloadurl, versionname, userid, destpath, maxsize);
		}
		catch (Exception e0) {
		}
		return Download0(context, USERNAME, PASSWORD, downloadurl, versionname, userid, destpath, maxsize);
	}

	/**
	 * Returns true only when the bytes saved equal the reported Content-Length and are nonzero.
	 * For example, a reported length of 2048 with a maxsize of 1024 gives false. A missing length
	 * is reported as -1, which also gives false.
	 */
	static public boolean Download0(Context context, String USERNAME, String PASSWORD, String downloadurl, String versionname, String userid, String destpath, int maxsize) throws Exception {
		try {
			ProviderInstaller.installIfNeeded(context);
		}
		catch (Exception e) {
		}
		// The substitution is literal text replacement, so userid must be non-null here or
		// String.replace throws.
		downloadurl = downloadurl.replace("[version]", GetVersion(context));
		downloadurl = downloadurl.replace("[userid]", userid);
		URLConnection urlCon = new URL(downloadurl).openConnection();
		urlCon.setUseCaches(false);
		urlCon.setReadTimeout(5000);
		urlCon.setConnectTimeout(10000);

		// NO_WRAP keeps the encoded "user:password" on one line, as a header value needs; with a
		// null USERNAME no Authorization header is sent.
		if (USERNAME != null)
			urlCon.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((USERNAME + ":" + PASSWORD).getBytes(), Base64.NO_WRAP));

		final int bufsize = 512;
		byte[] buffer = new byte[bufsize];

		// The old file is deleted before connecting, so a connection failure still leaves no file
		// at destpath.
		File localfile = new File(destpath);
		if (localfile.exists())
			localfile.delete();

		InputStream input = urlCon.getInputStream();
		BufferedInputStream in = new BufferedInputStream(input, bufsize);
		FileOutputStream out = new FileOutputStream(localfile);
		int fullsize = urlCon.getContentLength();
		int total = 0;
		try {
			for (;;) {
				int numRead = in.read(buffer);
				if (numRead == -1)
					break;
				out.write(buffer, 0, numRead);
				total += numRead;
				// The limit is checked after each write, so the file can pass maxsize by less than
				// one buffer; with maxsize 1000, two 512-byte reads stop at 1024 bytes.
				if (maxsize <= total)
					break;
			}
		}
		catch (IOException e) {
		}
		out.flush();
		out.close();
		in.close();
		boolean status = ((fullsize == total) && (total != 0));
		return status;
	}

	/**
	 * The first attempt always appends " HTTPS". Only the retry's suffix follows the scheme of
	 * uploadurl.
	 */
	static public String Upload(Context context, String USERNAME, String PASSWORD, String uploadurl, String action, String userid, String uploadpath) throws Exception {
		try {
			return Upload0(context, USERNAME, PASSWORD, uploadurl, action, userid, uploadpath) + " HTTPS";
		}
		catch (Exception e0) {
		}
		// Only this second attempt chooses the " HTTPS" or " HTTP" label from the URL scheme.
		return Upload0(context, USERNAME, PASSWORD, uploadurl, action, userid, uploadpath) + (uploadurl.startsWith("https:") ? " HTTPS" : " HTTP");
	}

	static public String Upload0(Context context, String USERNAME, String PASSWORD, String uploadurl, String action, String userid, String uploadpath) throws Exception {
		try {
			ProviderInstaller.installIfNeeded(context);
		}
		catch (Exception e) {
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		if (USERNAME != null) {
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(USERNAME, PASSWORD);
			// A null host and port -1 make the credentials apply to any host and port the client
			// contacts.
			AuthScope auth = new AuthScope(null, -1);
			httpClient.getCredentialsProvider().setCredentials(auth, credentials);
		}

		String versionname = GetVersion(context);
		HttpPost post = new HttpPost(uploadurl);

		BasicResponseHandler responseHandler = new BasicResponseHandler();

		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntityBuilder.addPart("a1", new StringBody(action, ContentType.DEFAULT_TEXT));
		multipartEntityBuilder.addPart("u1", new StringBody(userid, ContentType.DEFAULT_TEXT));
		multipartEntityBuilder.addPart("v1", new StringBody(versionname, ContentType.DEFAULT_TEXT));
		multipartEntityBuilder.addPart("f1", new FileBody(new File(uploadpath)));
		post.setHeader("enctype", "multipart/form-data");
		post.setEntity(multipartEntityBuilder.build());

		// BasicResponseHandler returns the body as a string and throws for status codes of 300 and
		// above, which lets Upload retry.
		return httpClient.execute(post, responseHandler);
	}

	/**
	 * Fixes the chain at 64 rounds, so the same passphrase and email always give the same
	 * 64-character hex id.
	 */
	public static String createUserID(String passphrase, String email) {
		int rounds = 64;
		return AppNet.getHash(passphrase, email, rounds);
	}

	/**
	 * Round one hashes the passphrase's hex digest plus the email. Each later round prepends the
	 * previous round's hex result before hashing. digest() resets the MessageDigest, so rounds do
	 * not leak state into each other. With rounds of zero or less, or when SHA-256 is unavailable,
	 * the result is "".
	 */
	public static String getHash(String passphrase, String email, int rounds) {
		String hashFromPassphrase = AppNet.getSHA256(passphrase);
		String hash = "";
		StringBuffer stringBuffer = new StringBuffer();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			for (int i = 0; i < rounds; i++) {
				String value = hash + hashFromPassphrase + email;
				messageDigest.update(value.getBytes());
				stringBuffer.setLength(0);
				byte b[] = messageDigest.digest();
				for (int j = 0; j < b.length; j++) {
					int out = b[j] & 0xff;
					// Values 0 to 15 get a leading zero so every byte yields exactly two hex
					// characters, for example 0x0a gives "0a".
					if (out <= 0xf)
						stringBuffer.append('0').append(Integer.toHexString(out));
					else
						stringBuffer.append(Integer.toHexString(out));
				}
				hash = stringBuffer.toString();
			}
		}
		catch (Exception e) {
		}
		return hash;
	}

	public static String getSHA256(String text) {
		StringBuffer stringBuffer = new StringBuffer();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			// getBytes uses the platform default charset, so non-ASCII text hashes to whatever
			// bytes that charset produces.
			messageDigest.update(text.getBytes());
			byte b[] = messageDigest.digest();
			for (int i = 0; i < b.length; i++) {
				int out = b[i] & 0xff;
				if (out <= 0xf)
					stringBuffer.append('0').append(Integer.toHexString(out));
				else
					stringBuffer.append(Integer.toHexString(out));
			}
		}
		catch (Exception e) {
		}
		return stringBuffer.toString();
	}

	static final int TOOMANY = 64;
	/**
	 * Extraction stops once more than this many bytes of an entry have been written.
	 */
	static final int TOOBIG = 1024000;
	static final int BUFFER = 512;

	/**
	 * Scans entries in archive order and extracts only the first whose name equals entrytosearch,
	 * ignoring case. If no entry matches, destfile is not created. An oversized entry throws after
	 * destfile already holds the first TOOBIG bytes plus at most one more buffer.
	 */
	static public void Decompress(String entrytosearch, String zipfile, String destfile) throws Exception {

		FileInputStream fis = new FileInputStream(zipfile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {

				String fname = entry.getName();
				if (fname.compareToIgnoreCase(entrytosearch) != 0)
					continue;

				byte data[] = new byte[BUFFER];

				FileOutputStream fos = new FileOutputStream(destfile);
				BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
				int total = 0;
				// dest is closed even when a read fails.
				try {
					for (;;) {
						int count = zis.read(data, 0, BUFFER);
						if (count == -1)
							break;
						dest.write(data, 0, count);
						total += count;
						if (total > TOOBIG)
							break;
					}
					dest.flush();
				} finally {
					dest.close();
				}
				zis.closeEntry();
				if (total > TOOBIG)
					throw new IllegalStateException("File being unzipped is too big.");
				break;
			}
		}
		finally {
			zis.close();
		}
	}

	/**
	 * Behaves like Decompress, except that an entry is chosen when the case-insensitive pattern
	 * matches anywhere in its name; for example, "data" matches "dir/Data.bin".
	 */
	static public void DecompressRegex(String regextosearch, String zipfile, String destfile) throws Exception {

		FileInputStream fis = new FileInputStream(zipfile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

		Pattern pattern = Pattern.compile(regextosearch, Pattern.CASE_INSENSITIVE);

		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {

				String fname = entry.getName();
				Matcher matcher = pattern.matcher(fname);
				if (!matcher.find())
					continue;

				byte data[] = new byte[BUFFER];

				FileOutputStream fos = new FileOutputStream(destfile);
				BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
				int total = 0;
				// dest is closed even when a read fails.
				try {
					for (;;) {
						int count = zis.read(data, 0, BUFFER);
						if (count == -1)
							break;
						dest.write(data, 0, count);
						total += count;
						if (total > TOOBIG)
							break;
					}
					dest.flush();
				} finally {
					dest.close();
				}
				zis.closeEntry();

				if (total > TOOBIG)
					throw new IllegalStateException("File being unzipped is too big.");
				break;
			}
		}
		finally {
			zis.close();
		}
	}

	/**
	 * Writes a new archive at zipfile, replacing any existing one, that holds the source file
	 * under the name entryinzip. The existence check runs before the output is opened, so a
	 * missing source leaves zipfile untouched.
	 */
	static public void Compress(String entryinzip, String sourcefile, String zipfile) throws Exception {

		File sourcefileobj = new File(sourcefile);
		if (!sourcefileobj.exists())
			throw new IllegalStateException("FileNotFound");

		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipfile));

		// This local BUFFER of 1024 hides the class constant of 512 within this method only.
		final int BUFFER = 1024;
		byte data[] = new byte[BUFFER];

		FileInputStream fis = new FileInputStream(sourcefile);
		CRC32 crc = new CRC32();
		CheckedInputStream cis = new CheckedInputStream(fis, crc);

		ZipEntry entry = new ZipEntry(entryinzip);
		entry.setTime(sourcefileobj.lastModified());
		// The declared size must match the bytes actually written, or closing the entry fails; a
		// source that grows or shrinks during the copy causes an exception.
		entry.setSize(sourcefileobj.length());

		// Both streams are closed even when reading or writing fails.
		try {
			zos.putNextEntry(entry);

			for (;;) {
				int count = cis.read(data, 0, BUFFER);
				if (count == -1)
					break;
				zos.write(data, 0, count);
			}
			zos.closeEntry();
			zos.flush();
		} finally {
			cis.close();
			zos.close();
		}
	}

}
