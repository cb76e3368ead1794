package jet.server.api;

import java.io.Serializable;
import java.util.Vector;

/**
 * The files of a result, one for each output format.
 */
public interface ResultFiles extends Serializable {
	Vector getResultFileNames();

	boolean hasRsdFile();

	boolean hasWstFile();
}
