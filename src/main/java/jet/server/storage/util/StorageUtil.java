package jet.server.storage.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * File helpers of the storage.
 */
public class StorageUtil {
	private StorageUtil() {
	}

	/** Deletes the file, or the folder with everything in it. */
	public static void delete(File f) throws IOException {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		if (f.exists() && !f.delete())
			throw new IOException("cannot delete " + f);
	}

	/** Copies the file, or the folder with everything in it, to dest. */
	public static void copy(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			File[] files = src.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				copy(files[i], new File(dest, files[i].getName()));
		} else {
			dest.getParentFile().mkdirs();
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** The elements in a new list, in random order. */
	public static List randomList(Collection c) {
		List list = new ArrayList(c);
		Collections.shuffle(list);
		return list;
	}
}
