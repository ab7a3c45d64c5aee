/*
 * Writes a zip archive holding a project's metadata but not its images. It contains the project
 * file selected in the frame's project chooser, then, for the root folder and every subfolder
 * found through getChildren, comments.properties, albumfiles.txt, meta.properties and the plain
 * files directly inside .jalbum. Paths in the zip follow each folder's path from the root, with
 * directory entries for subfolders and .jalbum directories. Closing the zip stream also closes the
 * caller's output stream.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.dradedex.util.IO;

public class RecoveryTool {
	
	public static void createLifeboat(JAlbumContext context, AlbumObject root, OutputStream out) throws IOException {
		ZipOutputStream zout = new ZipOutputStream(out);
		zout.setLevel(Deflater.DEFAULT_COMPRESSION);
		try {
			File projectFile = context.getFrame().projectChooser.getSelectedFile();
			RecoveryTool.writeZipEntry(projectFile.getName(), new FileInputStream(projectFile), zout);
			fillLifeboat(root, zout);
			zout.finish();
		} finally {
			zout.close();
		}
	}
	
	private static void fillLifeboat(AlbumObject folder, ZipOutputStream zout) throws IOException {
		File dir = folder.getFile();
		File commentsFile = new File(dir, "comments.properties");
		File albumfilesFile = new File(dir, "albumfiles.txt");
		File metaFile = new File(dir, "meta.properties");
		File jalbumDir = new File(dir, ".jalbum");
		String pathFromRoot = folder.getPathFromRoot();
		
		// The root's path is empty, so it gets no directory entry and its files sit at the top
		// level of the archive.
		if(!"".equals(pathFromRoot)) {
			ZipEntry e = new ZipEntry(pathFromRoot + "/");
			zout.putNextEntry(e);
		}
		if(commentsFile.exists()) {
			writeZipEntry(IO.combinePaths(pathFromRoot, commentsFile.getName()), new FileInputStream(commentsFile), zout);
		}
		if(albumfilesFile.exists()) {
			writeZipEntry(IO.combinePaths(pathFromRoot, albumfilesFile.getName()), new FileInputStream(albumfilesFile), zout);
		}
		if(metaFile.exists()) {
			writeZipEntry(IO.combinePaths(pathFromRoot, metaFile.getName()), new FileInputStream(metaFile), zout);
		}
		if(jalbumDir.exists()) {
			String jalbumPath = IO.combinePaths(pathFromRoot, ".jalbum");
			ZipEntry e = new ZipEntry(jalbumPath + "/");
			zout.putNextEntry(e);
			// Only plain files are copied; subdirectories of .jalbum are left out.
			for(File f : jalbumDir.listFiles()) {
				if(f.isFile()) {
					writeZipEntry(IO.combinePaths(jalbumPath, f.getName()), new FileInputStream(f), zout);
				}
			}
		}
		for(AlbumObject ao : folder.getChildren()) {
			if(ao.isFolder()) {
				fillLifeboat(ao, zout);
			}
		}
	}
	private static void writeZipEntry(String path, InputStream in, ZipOutputStream out) throws IOException {
		ZipEntry ze = new ZipEntry(path);
		try {
			out.putNextEntry(ze);
			byte[] b = new byte[32768];
			int bytesRead = 0;
			// read returns -1 at end of stream, which ends the loop; a zero-byte read just loops
			// again.
			while(bytesRead >= 0) {
				bytesRead = in.read(b);
				if(bytesRead > 0)
					out.write(b, 0, bytesRead);
			}
			out.closeEntry();
		} finally {
			// The input is always closed here, so callers pass ownership of the stream along with
			// it.
			in.close();
		}
	}
}
