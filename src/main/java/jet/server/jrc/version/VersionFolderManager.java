package jet.server.jrc.version;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jet.server.schedule.JRResultFiles;

/**
 * The version folders under the version root (the history folder): each resource's versions and
 * results live in the archive folder of the resource's folder, named by version number.
 */
public class VersionFolderManager {
	private final String root;
	private int folderCount;

	/** root is the history folder. */
	public VersionFolderManager(String root) {
		String r = new File(root).getAbsolutePath();
		this.root = r.endsWith(File.separator) ? r : r + File.separator;
	}

	/** The version root, ending with the separator. */
	public String getRoot() {
		return root;
	}

	/** The most versions a resource keeps when nothing else says; 0 for no limit. */
	public int getFolderCount() {
		return folderCount;
	}

	public void setFolderCount(int folderCount) {
		this.folderCount = folderCount;
	}

	/**
	 * Copies the files of srcDir whose names start with namePrefix into destDir, which is created;
	 * a missing srcDir copies nothing.
	 */
	public static void copyAllFilesWithFilter(String srcDir, String destDir, String namePrefix) throws IOException {
		File[] files = new File(srcDir).listFiles();
		if (files == null) {
			return;
		}
		File dest = new File(destDir);
		dest.mkdirs();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && (namePrefix == null || files[i].getName().startsWith(namePrefix))) {
				Files.copy(files[i].toPath(), new File(dest, files[i].getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * The absolute archive folder for name (a folder relative to the root, with '/' or the
	 * separator; an absolute path under the root is taken as it is), created when missing; no
	 * trailing separator.
	 */
	public String getArchivePath(String name) {
		String rel = name == null ? "" : name;
		if (rel.startsWith(root)) {
			rel = rel.substring(root.length());
		}
		rel = rel.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		while (rel.startsWith(File.separator)) {
			rel = rel.substring(1);
		}
		while (rel.endsWith(File.separator)) {
			rel = rel.substring(0, rel.length() - 1);
		}
		File dir = rel.length() == 0 ? new File(root) : new File(root, rel);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** The absolute path of a path relative to the root; an absolute path stays as it is. */
	public String toAbsolute(String rel) {
		if (rel == null) {
			return null;
		}
		if (new File(rel).isAbsolute()) {
			return rel;
		}
		return root + rel.replace('/', File.separatorChar);
	}

	/** The path without the root in front; a path elsewhere (or a bare name) stays as it is. */
	public String getFileWithoutHistDir(String path) {
		if (path != null && path.startsWith(root)) {
			return path.substring(root.length());
		}
		String bare = root.substring(0, root.length() - 1);
		if (path != null && path.equals(bare)) {
			return "";
		}
		return path;
	}

	/**
	 * The archive name of a result (relative to the root, without a result-format extension):
	 * what JRResultFiles takes as the prefix of the result's files. reportDir, the report's
	 * archive folder, is not part of the name and cuts nothing from it.
	 */
	public String getArchiveRstByRealPath(String realPath, String reportDir) {
		String rel = getFileWithoutHistDir(realPath);
		String lower = rel.toLowerCase();
		for (int i = 0; i < JRResultFiles.suffixs.length; i++) {
			if (lower.endsWith(JRResultFiles.suffixs[i])) {
				return rel.substring(0, rel.length() - JRResultFiles.suffixs[i].length());
			}
		}
		return rel;
	}

	/** Deletes the files of the result whose prefix (relative or absolute) is given, one per format. */
	public void deleteResultFiles(String prefix, long formats) {
		if (prefix == null) {
			return;
		}
		String abs = toAbsolute(prefix);
		for (int i = 0; i < JRResultFiles.suffixs.length; i++) {
			if (formats == 0 || (formats & (1L << i)) != 0) {
				new File(abs + JRResultFiles.suffixs[i]).delete();
			}
		}
	}

	/** Deletes the file (relative or absolute) and its folder when that is left empty. */
	public void deleteFile(String file) {
		if (file == null) {
			return;
		}
		File f = new File(toAbsolute(file));
		f.delete();
		File dir = f.getParentFile();
		String[] left = dir == null ? null : dir.list();
		if (left != null && left.length == 0 && !dir.getAbsolutePath().equals(new File(root).getAbsolutePath())) {
			dir.delete();
		}
	}
}
