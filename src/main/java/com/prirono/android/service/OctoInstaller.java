/*
 * Installs the Prirono client files from the app's assets into the prirono folder under the files
 * directory, once for each ABI and asset version. installFromAssets reads the version from the
 * asset names. If no marker file for that version exists, it empties the folder, joins the
 * numbered part assets into one zip, unzips it with every extracted file set to 0755, and writes
 * the marker last. copy and chmod are the shared low-level helpers.
 */
package com.prirono.android.service;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OctoInstaller {

    private static final String logTag = "OctoInstaller";
    private static final String PART_TAG = "part";

	static public void installFromAssets(Context ctx) throws IOException {
		// Unpacks into <filesDir>/prirono, the same path StreamService builds from
		// PRIRONO_DIR.
		File workingDir = new File(ctx.getFilesDir(), "prirono");
		workingDir.mkdir();
		// The leading 0 makes 0755 an octal literal, giving the owner full access and everyone
		// else read and execute access.
		chmod(workingDir, 0755); 
		String versionInAssets = retrieveVersionFromAssets(ctx);
		Log.d(logTag, "Version in assets:" +Build.CPU_ABI+":"+versionInAssets);
		File versionMarker = new File(workingDir, Build.CPU_ABI+"_version_" + versionInAssets);
		// A marker for this ABI and version means an earlier install finished, since markers are
		// created only after the unzip succeeds. An interrupted install leaves no marker, so it
		// runs again.
		if (versionMarker.exists()) {
			return;
		}
		Log.d(logTag, versionMarker.getName() + "does not exist, installing from assets");

		// TODO: doesn't check any more if there's something usefull or not!
		deleteDirectoryContents(workingDir);
		File target = new File(workingDir, "octofiles.zip");

		OctoInstaller.assembleZipFile(ctx, target);

		// unzip the assembled file.
		unzipFilesAndFolders(target, workingDir);

		target.delete();

		versionMarker.createNewFile();
		new File(workingDir, "AllFilesCopied").createNewFile();
	}

	/*
	 * Get the actual version numbers from the assets directory
	 */
	static private String retrieveVersionFromAssets(Context ctx) throws IOException {
        String assetPrefix = "octofiles-android_";
        String[] elements = ctx.getAssets().list("prirono/"+Build.CPU_ABI);
        String version = "";
        if (Build.CPU_ABI.equals("armeabi-v7a")) {
            assetPrefix = assetPrefix + "armv7a";
        } else  if (Build.CPU_ABI.equals("x86")) { 
            assetPrefix = assetPrefix + Build.CPU_ABI;
        } else  if (Build.CPU_ABI.equals("armeabi")) { 
            assetPrefix = assetPrefix + "armv6";
        } else {
            throw new FileNotFoundException("Unknown or unsupported platform " + Build.CPU_ABI+"!");
        }
        for (String fn : elements) {
            Log.d(logTag, "+" + fn);
            if (fn.startsWith(assetPrefix)) {
                // Takes the text between the prefix and the part tag, skipping one separator on
                // each side. For "octofiles-android_armv7a_1.2_part0" the prefix is 24 characters
                // and "part" is at index 29, so substring(25, 28) gives "1.2". If several names
                // match, the last one listed wins.
                version = fn.substring(assetPrefix.length()+1,fn.indexOf(PART_TAG)-1);
            }
        }

        if (version.length()== 0) {
            throw new FileNotFoundException("Required assets " + assetPrefix +" are missing");
        }
		return version;
	}
	
	static private void assembleZipFile(Context ctx, File target) throws IOException {
		String[] elements = ctx.getAssets().list("prirono/"+Build.CPU_ABI);
		String prePart = PART_TAG;
        // prePart becomes the last matching asset name cut off just after "part", e.g. "x_part"
        // from "x_part3". If no name has "part" after position 0, prePart stays "part".
        for (String fn : elements) {
            int p = fn.indexOf(PART_TAG);
            if (p > 0) {
                prePart = fn.substring(0, p + PART_TAG.length());
            }
        }

		int count = 0;
		// Parts are appended in order from index 0 while the next name exists, e.g. x_part0,
		// x_part1, x_part2, stopping at the first gap.
		String fname = prePart + count++;
		HashSet<String> assetNames = new HashSet<String>(Arrays.asList(elements));
		if (assetNames.isEmpty()) {
			throw new FileNotFoundException("Required asset files are missing");
		}
		while (assetNames.contains(fname)) {
			appendFile(ctx, "prirono/" + Build.CPU_ABI + "/" + fname, target);
			fname = prePart + count++;
		}
	}

	static private void deleteDirectoryContents(File d) {
		if (d == null)
			return;
		String[] contents = d.list();
		if (contents == null)
			return;
		for (int i = 0; i < contents.length; i++) {
			File f = new File(d, contents[i]);
			if (f.exists()) {
				if (f.isDirectory()) {
					deleteDirectoryContents(f);
				}
				f.delete();
			}
		}
	}

	static private void appendFile(Context ctx, String fname, File target) throws IOException {
		// The second argument opens the file in append mode, so each part lands after the ones
		// before it.
		FileOutputStream fos = new FileOutputStream(target, true);
		InputStream is = null;
		try {
			is = ctx.getAssets().open(fname);
			OctoInstaller.copy(is, fos, 8192, -1);
		} finally {
			if (fos != null)
				fos.close();
			if (is != null)
				is.close();
		}
	}

	/**
	 * Unzip a zip file
	 */
	static public void unzipFilesAndFolders(File srcZip, File dstDir)
			throws IOException {
		ZipEntry ze;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(srcZip));
		try {
			dstDir.mkdirs();
			while ((ze = zis.getNextEntry()) != null) {
				File f = new File(dstDir, ze.getName());
				if ((ze.getSize() == 0L) && (ze.getName().endsWith("/"))) {
					f.mkdirs();
					continue;
				}
				FileOutputStream fos = new FileOutputStream(f);
				try {
					copy(zis, fos, 8192, -1);
				} finally {
					fos.close();
				}

				// Make the files executable
				chmod(f, 0755);

			}
		} finally {
			zis.close();
		}
	}
	
	static public long copy(InputStream src, OutputStream dest, int bufferSize, long maxRead)
			throws IOException {
		byte[] b = new byte[bufferSize];
		int read;
		long r = 0;
		while ((read = src.read(b, 0, bufferSize)) >= 0) {
			dest.write(b, 0, read);
			r = r + read;
			// A negative maxRead, which both calls here pass, means no limit. Otherwise the
			// exception comes only after the excess bytes have already been written to dest.
			if ((maxRead >= 0) && (r > maxRead)) {
				throw new IOException("Read too many bytes " + r + " allowed "+ maxRead);
			}
		}
		return r;
	}

    static public int chmod(File file, int mode) throws IOException {
        try {
            Class<?> fileUtils = Class.forName("android.os.FileUtils");
            // Finds android.os.FileUtils.setPermissions by reflection and returns its int result
            // unchanged.
            Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
            return (Integer) setPermissions.invoke(null, file.getAbsolutePath(), mode, -1, -1);
        } catch (Exception e) {
            // Any failure, including a missing class or method, becomes an IOException that
            // carries only the original message.
            throw new IOException(e.getMessage());
        }
    }
}
