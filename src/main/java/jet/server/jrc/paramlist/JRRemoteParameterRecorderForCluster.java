package jet.server.jrc.paramlist;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.api.cluster.ClusterException;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.db.paramlist.HistoryParamListRecord;
import jet.server.db.paramlist.HistoryParamListTableImpl;
import jet.server.intf.jrs.RemoteParameterRecorder;
import jet.server.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Cluster variant: each record is stored as serialized bytes in the history table, keyed by realm
 * and user. A cluster map caches those bytes per user, and removedUsersMap marks users whose
 * records were deleted.
 */
public class JRRemoteParameterRecorderForCluster extends UnicastRemoteObject
implements RemoteParameterRecorder {
	private HistoryParamListTableImpl historyTable;
	private String realm;
	private ClusterMap parameterListMap;
	private ClusterMap removedUsersMap;
	

	public JRRemoteParameterRecorderForCluster( String realm ) throws RemoteException, ClusterException {
        super( 	CSUtil.parseInt(ServerEnv.getRMIServerFixedPort(), 0) );
		historyTable = HistoryParamListTableImpl.getInstatnce();
		this.realm = realm;		
		parameterListMap = MapFactory.getMapForRealm( realm, MapAttr.SAVED_PARAMETERLIST_MAP );
		removedUsersMap  = MapFactory.getMapForRealm( realm, MapAttr.REMOVED_USERS_MAP );
	}

	/**
	 * Used only to build the per-user XML file path read in getUserParameterRecords.
	 */
	private static String checkUserName(String userName) {
		if( !new File(userName).getName().equals(userName) || ".".equals(userName) || "..".equals(userName) ) {
			throw new IllegalArgumentException("Invalid user name: " + userName);
		}
		return userName;
	}

	/**
	 * Returns null when the table has no row for this realm and user.
	 */
	private byte[] loadRecordBytes( String userName) {
		byte[] buf = null;
		HistoryParamListRecord record = historyTable.getRecord( realm, userName);
		if( record != null ) {
			buf = record.getFile();
		}
		return buf;
	}

    /**
     * Retrieves a user's all saved parameter lists.
     * 
     * @param userName		the user name
     * @return				a Document containing user's saved parameter lists
     */
	public Document getUserParameterRecords( String userName) throws RemoteException {
		// One-time import: a user who is not marked as removed and has no table row gets the
		// per-user XML file loaded and stored as a new row. The removed mark keeps a deleted
		// record from being imported again from the old file.
		if( ! removedUsersMap.containsKey( userName) ) {
			if( historyTable.getRecord( realm, userName ) == null ) {
				// realmsPath is joined without a separator, so it must end with one.
				String path = ServerEnv.realmsPath + realm + File.separator +
									  checkUserName( userName ) + File.separator + "history-parameter.xml";
				Document doc = XMLUtil.loadDocument( path );
				byte[] buf = XMLUtil.saveDocument( doc );
				historyTable.addRecord( realm, userName, buf );		
			}
		}
	
		byte[] buf = null;
		// The cluster map is read first; on a miss the table bytes are placed in the map for later
		// calls.
		buf = (byte[])parameterListMap.get(userName);
		if( buf == null ) {		
			buf = loadRecordBytes( userName );
			parameterListMap.put( userName, buf );
		}

		Document doc = null;
		// Each call parses a new Document from the bytes, so a caller's edits do not change the
		// cached bytes.
		doc = XMLUtil.loadDocument( buf );
		return doc;
	}
	
    /**
     * Decreases the size of the document.
     * 
     * @param userName		the user name
     * @param docSize		the maximize size
     */
    public void decreaseUserParameterRecordSize(String userName, int docSize) throws RemoteException {
		byte[] buf = null;
		buf = (byte[])parameterListMap.get(userName);
		// On a map miss here, the map is filled only after the change has been made.
		if( buf == null ) { 
			buf = loadRecordBytes( userName );
		} 
		Document doc = XMLUtil.loadDocument( buf );
		if( doc == null) {
			return;
		}
		
		Element root = doc.getDocumentElement();
		Element[] childs = XMLUtil.getChildElements(root);

		// Same trimming as the file-based recorder: each root child keeps its first docSize
		// children, and docSize must not be negative.
		for( int i=0; i<childs.length; i++) {
			Element[] reports  = XMLUtil.getChildElements( childs[i]);
			if( reports.length > docSize){
				int size = reports.length - docSize;
				String[] names = new String[size];
				for( int j=0; j<size; j++) {
					names[j] = reports[docSize + j].getNodeName();
				}
				XMLUtil.removeElement( childs[i], names);
			}
		}
		// Both the map and the table receive the new bytes, so the cached and stored copies match.
		buf = XMLUtil.saveDocument( doc );
		parameterListMap.put( userName, buf);
		historyTable.updateFile( realm, userName, buf);
	}

    /**
     * This method is called when the user submits his parameter list.
     * 
     * @param userName		the user name
     * @param document		the document containing the user's parameter list
     */
    public void appendUsedParameter(String userName, Document document) throws RemoteException {
		Document doc = null;
		if( document == null) return;

		byte[] buf = null;
		buf = (byte[])parameterListMap.get(userName);
		if( buf == null ) {
			buf = loadRecordBytes( userName );
		} 
		doc = XMLUtil.loadDocument( buf );

		if( doc == null) {
			doc = document;
		} else {
			String tagReport = "report";
			Element e_loadTo = doc.getDocumentElement();

			Element e_loadFrom = document.getDocumentElement();
			Element[] reports = XMLUtil.getChildElements(e_loadFrom);
			for( int i=0; i<reports.length; i++) {
				String reportName = XMLUtil.getAttribute(reports[i], tagReport);
				if( reportName != null) {
					Element report = XMLUtil.getElementByAttr(e_loadTo, tagReport, reportName);
					if( report == null) {
						XMLUtil.insertElement(e_loadTo, reports[i]);
					} else {  // replace the same nodes
						Element[] paras = XMLUtil.getChildElements(reports[i]);
						for( int j=0; j<paras.length; j++) {
							XMLUtil.insertElement(report, paras[j]);
						}
					}
				}
			}
		}
		buf = XMLUtil.saveDocument( doc);
		parameterListMap.put( userName, buf);
		historyTable.updateFile( realm, userName, buf);
	}
	
    /**
     * This method is called when the user modifies his parameter list and saves it back.
     * The parameters of other reports which are not appeared in the document will be remained.
     * 
     * @param userName		the user name
     * @param document		the document containing the user's parameter list
     */
    public void modifyUsedParameter(String userName, Document document) throws RemoteException {
		Document doc = null;
		if( document == null) return;

		byte[] buf = null;
		buf = (byte[])parameterListMap.get(userName);
		if( buf == null ) {
			buf = loadRecordBytes( userName );
		} 
		doc = XMLUtil.loadDocument( buf );
		
		if( doc == null) {
			doc = document;
		} else {
			Element e_loadTo = doc.getDocumentElement();
			Element e_loadFrom = document.getDocumentElement();
			
			Element[] reports = XMLUtil.getChildElements(e_loadFrom);
			String tagReport = "report";
			for( int i=0; i<reports.length; i++) {
				String reportName = XMLUtil.getAttribute(reports[i], tagReport);
				if( reportName != null) {
					Element report = XMLUtil.getElementByAttr(e_loadTo, tagReport, reportName);
					if( report == null) {
						XMLUtil.insertElement(e_loadTo, reports[i]);
					} else {  // replace the same nodes
						Element[] paras = XMLUtil.getChildElements(reports[i]);
						for( int j=0; j<paras.length; j++) {
							// The lookup comes before the insertion so that the removed node is
							// the old parameter, not the one just added.
							Element para = XMLUtil.getElementByName(report, paras[j].getNodeName());	
							XMLUtil.insertElement(report, paras[j]);	
							if( para != null) {
								report.removeChild(para);
							}
						}
					}
				}
			}
		}
		buf = XMLUtil.saveDocument( doc);
		parameterListMap.put( userName, buf);
		historyTable.updateFile( realm, userName, buf);
	}
	
    /**
     * This method is called when the user modifies his parameter list and saves it back.
     * The parameters of other reports which are not appeared in the document will be removed as well.
     *
     * @param userName		the user name
     * @param document		the document containing the user's parameter list
     */
    public void removeUsedParameter(String userName, Document document) throws RemoteException {
		Document doc = null;
		if( document == null) return;
		
		byte[] buf = null;
		buf = (byte[])parameterListMap.get(userName);
		if( buf == null ) {
			buf = loadRecordBytes( userName );
		} 
		doc = XMLUtil.loadDocument( buf );
		
		if( doc == null) {
			doc = document;
		} else {
			Element e_loadTo = doc.getDocumentElement();
			Element e_loadFrom = document.getDocumentElement();

			Element[] reports = XMLUtil.getChildElements(e_loadFrom);
			String tagReport = "report";
			for( int i=0; i<reports.length; i++) {
				String reportName = XMLUtil.getAttribute(reports[i], tagReport);
				if( reportName != null) {
					Element report = XMLUtil.getElementByAttr(e_loadTo, tagReport, reportName);
					if( report != null) {
						Element[] paras = XMLUtil.getChildElements(reports[i]);
						String paraName[] = new String[paras.length];
						for( int j=0; j<paras.length; j++) {
							paraName[j] = paras[j].getNodeName();
						}
						
						// A report left with no child elements is dropped. An empty root ends the
						// record below.
						XMLUtil.removeElement(report, paraName);
						
						Element child = XMLUtil.getChildElement(report);
						if( child == null) {
							XMLUtil.removeElement(e_loadTo, report);
						}						
					}
				}
			}
			
			Element child = XMLUtil.getChildElement(e_loadTo);
			if( child == null) {
				doc = null;
			}
		}
		if( doc != null) {
			buf = XMLUtil.saveDocument( doc );
			parameterListMap.put( userName, buf );
			historyTable.updateFile( realm, userName, buf);
		} else {
			// Empty record: the cache entry and the row are removed, and the user is marked so the
			// old XML file is not imported again.
			parameterListMap.remove( userName);
			if( ! removedUsersMap.containsKey( userName) ) {
				removedUsersMap.put( userName, "r");
			}
			historyTable.deleteRecord( realm, userName);
		}
	}

    /**
     * This method is called when the user deletes a report. In this case, 
     * all the parameters which are belong to this report should be deleted
     * from the all saved parameter lists.
     * 
     * @param reportName		the name of deleted report
     */
    public void deleteRptParameterRecords(String reportName) throws RemoteException {
		// Only users who have a table row are visited.
		Vector vec = historyTable.getUsers( realm );

		Document doc = null;
		Element root = null;
		Element[] reports = null;
		Element ele = null;
		boolean bFound = false;
		
		// for user parameter list
		byte[] buf = null;
		String tagReport = "report";
		for(int i=0; i<vec.size(); i++) {
				String userName = (String)vec.get(i);
				buf = (byte[])parameterListMap.get(userName);
				if( buf != null ) {
					bFound = true;
				} else {
					buf = loadRecordBytes( userName );					
				}
				doc = XMLUtil.loadDocument( buf );
				
				if( doc == null ) continue;
				
				root = doc.getDocumentElement();
				reports = XMLUtil.getChildElements(root);
				for(int j=0; j<reports.length; j++) {
					ele = reports[j];					
					// Only the first report whose attribute matches is removed.
					if( reportName.equals(XMLUtil.getAttribute(ele, tagReport)) ) {
						root.removeChild(ele);
						break;	
					}
				}
				
				// The row is rewritten for every listed user with a record, even when nothing
				// matched.
				buf = XMLUtil.saveDocument( doc );
				if( bFound) {
					parameterListMap.put( userName, buf );
				}
				historyTable.updateFile( realm, userName, buf);
		}
	}

    /**
     * This method is called when the user's account is deleted.
     * The user's all parameter lists should be deleted.
     * 
     * @param userName		the name of deleted user
     */
    public void deleteUserParameterRecord(String userName) throws RemoteException {
		// No file path is built here, so the name is not checked.
		parameterListMap.remove( userName);
		if( ! removedUsersMap.containsKey( userName) ) {
			removedUsersMap.put( userName, "r");
		}
		historyTable.deleteRecord( realm, userName);
	}
}
