package com.jinfonet.api.crd;

import java.io.IOException;

/**
 * A cached query result: read as often as asked, released by each reader.
 */
public interface CRDResult {
	/** A new reader over the stored result. */
	DataResult generateDataResult() throws IOException;

	/** Tells that one reader is done with the result. */
	void releaseDataResult();

	void increaseRefrenced();

	boolean isExpired();

	int getType();
}
