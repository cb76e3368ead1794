package jet.cache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads cached result files, which are kept as the engine wrote them.
 */
public class Cache {
	/** A new stream over the content of the cached file. */
	public InputStream getInputStream(File cacheFile) throws IOException {
		return new BufferedInputStream(new FileInputStream(cacheFile));
	}
}
