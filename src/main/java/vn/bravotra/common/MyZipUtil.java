package vn.bravotra.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

/**
 * Packs files and folders into a zip and unpacks a zip into a folder.
 */
@Component
public class MyZipUtil {

	/**
	 * Writes a zip at zipFilePath (its folder is created) holding each file at the top level; a
	 * folder goes in with everything under it, below its own name.
	 */
	public void compressFiles(List<File> files, String zipFilePath) throws IOException {
		File zipFile = new File(zipFilePath);
		if (zipFile.getParentFile() != null) {
			zipFile.getParentFile().mkdirs();
		}
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (File file : files) {
				addToZip(zos, file, file.getName());
			}
		} finally {
			zos.close();
		}
	}

	private void addToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			zos.putNextEntry(new ZipEntry(entryName + "/"));
			zos.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addToZip(zos, child, entryName + "/" + child.getName());
				}
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(entryName));
		InputStream in = new FileInputStream(file);
		try {
			IOUtils.copy(in, zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}

	/**
	 * Unpacks the zip at zipFilePath into destFolder (created when missing), keeping the paths of
	 * its entries.
	 */
	public void decompressFile(String zipFilePath, String destFolder) throws IOException {
		File dest = new File(destFolder);
		dest.mkdirs();
		String destPath = dest.getCanonicalPath();
		ZipFile zipFile = new ZipFile(zipFilePath);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dest, entry.getName());
				String targetPath = target.getCanonicalPath();
				if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
					throw new IOException("Zip entry is outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					IOUtils.copy(in, out);
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
