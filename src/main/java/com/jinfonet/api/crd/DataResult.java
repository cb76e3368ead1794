package com.jinfonet.api.crd;

import java.io.IOException;
import java.io.InputStream;

import jet.dataengine.api.DSException;
import jet.dataservice.api.JParameterCRD;

/**
 * The result of a query: its type (1 a query, 2 a parameter query) and its stream.
 */
public interface DataResult {
	int getType();

	InputStream getStream();

	/** Reads the data of the result from its stream. */
	JParameterCRD getParameterCRD() throws IOException, DSException;
}
