package jet.server.intf.resource;

import java.io.InputStream;

/**
 * Each user's upload area of ad hoc files, in the realm folder under &lt;user&gt;/upload.
 */
public interface AdhocResourceManager {
	/** The names of the files in the folder of the user's upload area. */
	String[] listFiles(String userId, String folder) throws Exception;

	/** The names of the folders in the folder of the user's upload area. */
	String[] listFolders(String userId, String folder) throws Exception;

	void delete(String userId, String folder, String fileName) throws Exception;

	InputStream readFile(String userId, String folder, String fileName) throws Exception;

	void saveFile(String userId, String folder, String fileName, InputStream uploadFile) throws Exception;

	/** Removes the upload area of toUserId. */
	void removeUpload(String userId, String toUserId);

	/** Copies the file into the destination folder (an absolute path). */
	void copyTo(String userId, String folder, String fileName, String destination) throws Exception;
}
