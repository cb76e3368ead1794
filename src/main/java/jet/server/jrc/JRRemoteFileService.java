package jet.server.jrc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.regex.Pattern;

import jet.server.api.RemoteFileService;
import jet.server.api.rmi.RemoteReportServerToolkit;

/**
 * Copies files and folders of the admin server to this node. The admin server creates it over its
 * own disk (a FileSource, exported on its RMI host) and binds it in its registry by value: a node
 * that looks it up gets its own copy, whose copyFromRemote runs on the node, reads through the
 * source's stub and writes to the node's disk. On the admin server itself the source is local.
 * The last segment of a remote path may be a pattern with * and ? ("*.*", "*_stl.xsd", "*.css"):
 * the matching files of the remote folder go into the local path's folder.
 */
public class JRRemoteFileService implements RemoteFileService, Serializable {
	private static final long serialVersionUID = 1L;

	/** The files of the server that holds them, over RMI. */
	public interface FileSource extends Remote {
		String getFileSeparator() throws RemoteException;

		/** 1 for a file, 2 for a folder, 0 when nothing is there. */
		int kind(String path) throws RemoteException;

		/** The names in the folder: files and (with dirs) folders; folders end with "/". */
		String[] list(String dir, boolean dirs) throws RemoteException;

		byte[] read(String path) throws IOException;

		void write(String path, byte[] data) throws IOException;

		void mkdirs(String dir) throws RemoteException;

		void copy(String src, String dest) throws IOException;
	}

	/** The disk of the server it runs on. */
	public static class DiskSource implements FileSource {
		public String getFileSeparator() {
			return File.separator;
		}

		public int kind(String path) {
			File f = new File(path);
			return f.isFile() ? 1 : f.isDirectory() ? 2 : 0;
		}

		public String[] list(String dir, boolean dirs) {
			File[] files = new File(dir).listFiles();
			if (files == null) {
				return new String[0];
			}
			Arrays.sort(files);
			java.util.Vector v = new java.util.Vector();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					v.addElement(files[i].getName());
				} else if (dirs && files[i].isDirectory()) {
					v.addElement(files[i].getName() + "/");
				}
			}
			String[] names = new String[v.size()];
			v.copyInto(names);
			return names;
		}

		public byte[] read(String path) throws IOException {
			return Files.readAllBytes(new File(path).toPath());
		}

		public void write(String path, byte[] data) throws IOException {
			File f = new File(path);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			Files.write(f.toPath(), data);
		}

		public void mkdirs(String dir) {
			new File(dir).mkdirs();
		}

		public void copy(String src, String dest) throws IOException {
			File d = new File(dest);
			if (d.getParentFile() != null) {
				d.getParentFile().mkdirs();
			}
			Files.copy(new File(src).toPath(), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private final FileSource source;

	/** Over the disk of this server (the admin server, or a local service). */
	public JRRemoteFileService() {
		this(new DiskSource());
	}

	/** Over the given source: an exported DiskSource (or its stub) of the admin server. */
	public JRRemoteFileService(FileSource source) {
		this.source = source;
	}

	/** Over the file service bound in the registry of the server at host and port. */
	public JRRemoteFileService(String host, int port) throws Exception {
		this(((JRRemoteFileService) RemoteReportServerToolkit.getRemoteFileService(host, port)).source);
	}

	/** The separator of the server that holds the files. */
	public String getRemoteFileSeparator() throws RemoteException {
		return source.getFileSeparator();
	}

	public void copyFromRemote(String remotePath, String localPath) throws RemoteException {
		copyFromRemote(remotePath, localPath, true);
	}

	/** Copies the remote file, folder (its sub-folders only with recursive) or pattern to localPath. */
	public void copyFromRemote(String remotePath, String localPath, boolean recursive) throws RemoteException {
		try {
			String sep = source.getFileSeparator();
			int cut = Math.max(remotePath.lastIndexOf(sep), remotePath.lastIndexOf('/'));
			String last = remotePath.substring(cut + 1);
			if (last.indexOf('*') >= 0 || last.indexOf('?') >= 0) {
				String remoteDir = remotePath.substring(0, cut + 1);
				File localDir = new File(localPath).getParentFile();
				if (localDir == null) {
					localDir = new File(".");
				}
				Pattern p = glob(last);
				String[] names = source.list(remoteDir, false);
				localDir.mkdirs();
				for (int i = 0; i < names.length; i++) {
					if (p.matcher(names[i]).matches()) {
						write(new File(localDir, names[i]), source.read(remoteDir + names[i]));
					}
				}
				return;
			}
			int kind = source.kind(remotePath);
			if (kind == 1) {
				write(new File(localPath), source.read(remotePath));
			} else if (kind == 2) {
				copyFolder(remotePath.endsWith(sep) ? remotePath : remotePath + sep, new File(localPath), recursive);
			} else {
				throw new RemoteException("no file " + remotePath + " on the remote server");
			}
		} catch (RemoteException e) {
			throw e;
		} catch (IOException e) {
			throw new RemoteException("cannot copy " + remotePath + " to " + localPath, e);
		}
	}

	private void copyFolder(String remoteDir, File localDir, boolean recursive) throws IOException {
		localDir.mkdirs();
		String[] names = source.list(remoteDir, recursive);
		for (int i = 0; i < names.length; i++) {
			if (names[i].endsWith("/")) {
				String name = names[i].substring(0, names[i].length() - 1);
				copyFolder(remoteDir + name + source.getFileSeparator(), new File(localDir, name), true);
			} else {
				write(new File(localDir, names[i]), source.read(remoteDir + names[i]));
			}
		}
	}

	private static void write(File f, byte[] data) throws IOException {
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	/** A file-name pattern with * and ? as a regular expression. */
	static Pattern glob(String pattern) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*') {
				b.append(".*");
			} else if (c == '?') {
				b.append('.');
			} else {
				b.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(b.toString());
	}

	// ------------------------------------------------------------ files on the remote server

	public InputStream readFile(String absolutePath) throws IOException {
		return new ByteArrayInputStream(source.read(absolutePath));
	}

	public void mkdirs(String absoluteDir) throws RemoteException {
		source.mkdirs(absoluteDir);
	}

	public void writeFile(InputStream in, String absolutePath) throws IOException {
		source.write(absolutePath, in.readAllBytes());
	}

	public void copy(String srcAbsolutePath, String destAbsolutePath) throws IOException {
		source.copy(srcAbsolutePath, destAbsolutePath);
	}
}
