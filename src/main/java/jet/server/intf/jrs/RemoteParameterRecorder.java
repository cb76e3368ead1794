package jet.server.intf.jrs;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.w3c.dom.Document;

/**
 * The users' saved parameter values: per user one document whose root holds an element for each
 * report (attribute "report") with one child element per parameter.
 */
public interface RemoteParameterRecorder extends Remote {
	/** The registry name of the recorder. */
	String NAME = "RemoteParameterRecorder";

	/** The user's saved parameter values, or null when there are none. */
	Document getUserParameterRecords(String userName) throws RemoteException;

	/** Keeps at most docSize parameters under each report of the user. */
	void decreaseUserParameterRecordSize(String userName, int docSize) throws RemoteException;

	/** Adds the parameters of the document to the user's record. */
	void appendUsedParameter(String userName, Document doc) throws RemoteException;

	/** Adds the parameters of the document, replacing those of the same name. */
	void modifyUsedParameter(String userName, Document doc) throws RemoteException;

	/** Removes the parameters named in the document; emptied reports and records go too. */
	void removeUsedParameter(String userName, Document doc) throws RemoteException;

	/** Removes the report from every user's record. */
	void deleteRptParameterRecords(String reportName) throws RemoteException;

	/** Removes the user's record. */
	void deleteUserParameterRecord(String userName) throws RemoteException;
}
