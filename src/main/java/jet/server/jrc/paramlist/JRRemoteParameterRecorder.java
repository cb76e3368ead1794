package jet.server.jrc.paramlist;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.intf.jrs.RemoteParameterRecorder;
import jet.server.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Remote store of each user's saved parameter lists, kept as one XML file per user under baseDir,
 * with loaded Documents cached per user name.
 */
public class JRRemoteParameterRecorder extends UnicastRemoteObject
implements RemoteParameterRecorder {
	private String baseDir;
	private Hashtable documentCache;
	
	public JRRemoteParameterRecorder(String baseDir) throws RemoteException {
        // A configured fixed RMI port is used when it parses as a number; otherwise 0 is passed,
        // which lets RMI pick any free port.
        super( 	CSUtil.parseInt(ServerEnv.getRMIServerFixedPort(), 0) );
        this.baseDir = baseDir;
		documentCache = new Hashtable();
	}
	
	private String getRecordFile(String userName){
		// baseDir is joined without a separator, so it must end with one: baseDir "/data/" and
		// user "amy" give "/data/amy/history-parameter.xml".
		return baseDir + checkUserName(userName) + File.separator +"history-parameter.xml";
	}

	private static String checkUserName(String userName) {
		// A name holding a path separator fails the getName test ("a/b" yields "b"), and "." or
		// ".." are rejected. The record file therefore stays exactly one directory below baseDir.
		if( !new File(userName).getName().equals(userName) || ".".equals(userName) || "..".equals(userName) ) {
			throw new IllegalArgumentException("Invalid user name: " + userName);
		}
		return userName;
	}

    /**
     * Retrieves a user's all saved parameter lists.
     * 
     * @param userName		the user name
     * @return				a Document containing user's saved parameter lists
     */
	public synchronized Document getUserParameterRecords(String userName) {

		Document doc = null;
		// Only non-null documents are cached, so a user without a record file gets another load
		// attempt on each call.
		if(documentCache.containsKey(userName)) {
			doc = (Document)documentCache.get(userName);
		} else {
			doc = XMLUtil.loadDocument(getRecordFile(userName));
			if( doc != null) {
				documentCache.put(userName, doc);
			}
		}
		return doc;
	}
	
    /**
     * Decreases the size of the document.
     * 
     * @param userName		the user name
     * @param docSize		the maximize size
     */
    public synchronized void decreaseUserParameterRecordSize(String userName, int docSize) {
		Document doc = null;
		if(documentCache.containsKey(userName)) {
			doc = (Document)documentCache.get(userName);
		} else {
			doc = XMLUtil.loadDocument(getRecordFile(userName));
		}

		// With no stored record there is nothing to trim, and no file is written.
		if( doc == null) return;

		Element root = doc.getDocumentElement();
		Element[] childs = XMLUtil.getChildElements(root);

		// Each child of the root keeps only its first docSize children. With 5 children and
		// docSize 3, the names at index 3 and 4 go to removeElement. docSize must not be negative,
		// or the index drops below zero.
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
		documentCache.put(userName, doc);
		XMLUtil.saveDocument(doc, getRecordFile(userName));
	}

    /**
     * This method is called when the user submits his parameter list.
     * 
     * @param userName		the user name
     * @param document		the document containing the user's parameter list
     */
    public synchronized void appendUsedParameter(String userName, Document document) {
		Document doc = null;

		// A null submission leaves both the cache and the file untouched.
		if( document == null) return;

		if(documentCache.containsKey(userName)) {
			doc = (Document)documentCache.get(userName);
		} else {
			doc = XMLUtil.loadDocument(getRecordFile(userName));
		}
		// With no existing record, the submitted document becomes the record as it is.
		if( doc == null) {
			doc = document;
		} else {
			String tagReport = "report";
			Element e_loadTo = doc.getDocumentElement();

			Element e_loadFrom = document.getDocumentElement();
			Element[] reports = XMLUtil.getChildElements(e_loadFrom);
			for( int i=0; i<reports.length; i++) {
				// Reports are matched on their "report" attribute, and incoming children without
				// it are skipped.
				String reportName = XMLUtil.getAttribute(reports[i], tagReport);
				if( reportName != null) {
					Element report = XMLUtil.getElementByAttr(e_loadTo, tagReport, reportName);
					if( report == null) {
						XMLUtil.insertElement(e_loadTo, reports[i]);
					} else {  // replace the same nodes
						Element[] paras = XMLUtil.getChildElements(reports[i]);
						for( int j=0; j<paras.length; j++) {
							// Unlike modifyUsedParameter, no existing parameter of the same name
							// is removed first.
							XMLUtil.insertElement(report, paras[j]);
						}
					}
				}
			}
		}
		documentCache.put(userName, doc);
		XMLUtil.saveDocument(doc, getRecordFile(userName));
	}
	
    /**
     * This method is called when the user modifies his parameter list and saves it back.
     * The parameters of other reports which are not appeared in the document will be remained.
     * 
     * @param userName		the user name
     * @param document		the document containing the user's parameter list
     */
    public synchronized void modifyUsedParameter(String userName, Document document) {
		Document doc = null;
		if( document == null) return;
		
		if(documentCache.containsKey(userName)) {
			doc = (Document)documentCache.get(userName);
		} else {
			doc = XMLUtil.loadDocument(getRecordFile(userName));
		}
		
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
							// The old parameter is looked up before the new one is inserted, so
							// the reference points to the existing node and that node is what gets
							// removed.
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
		documentCache.put(userName, doc);
		XMLUtil.saveDocument(doc, getRecordFile(userName));
	}
	
    /**
     * This method is called when the user modifies his parameter list and saves it back.
     * The parameters of other reports which are not appeared in the document will be removed as well.
     *
     * @param userName		the user name
     * @param document		the document containing the user's parameter list
     */
    public synchronized void removeUsedParameter(String userName, Document document) {
		Document doc = null;
		if( document == null) return;
		
		if(documentCache.containsKey(userName)) {
			doc = (Document)documentCache.get(userName);
		} else {
			doc = XMLUtil.loadDocument(getRecordFile(userName));
		}
		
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
						
						// A report left with no child elements is dropped. If the root then has no
						// children, the whole record is discarded below.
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
		// A null doc means the record became empty: the cache entry and the file are deleted
		// rather than saving an empty root.
		if( doc != null) {
			documentCache.put(userName, doc);
			XMLUtil.saveDocument(doc, getRecordFile(userName));
		} else {
			documentCache.remove(userName);
			XMLUtil.deleteXMLFile(getRecordFile(userName));
		}
	}

    /**
     * This method is called when the user deletes a report. In this case, 
     * all the parameters which are belong to this report should be deleted
     * from the all saved parameter lists.
     * 
     * @param reportName		the name of deleted report
     */
    public synchronized void deleteRptParameterRecords(String reportName) {
		File base = new File(baseDir);
		// With no base directory there are no user records to update.
		if( ! base.exists() ) return;
		
		Document doc = null;
		Element root = null;
		Element[] reports = null;
		Element ele = null;
		String userName = null;
		boolean bFound = false;
		File[] files = base.listFiles();
		File cur = null;
		
		// for user parameter list
		String tagReport = "report";
		for(int i=0; i<files.length; i++) {
			cur = files[i];
			// Every subdirectory of baseDir is treated as a user name.
			if( cur.isDirectory() ) {
				userName = cur.getName();
				if(documentCache.containsKey(userName)) {
					bFound = true;
					doc = (Document)documentCache.get(userName);
				} else {
					doc = XMLUtil.loadDocument(getRecordFile(userName));
				}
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
				
				if( bFound) {
					documentCache.put(userName, doc);
				}
				// The file is rewritten for every user who has a record, even when no report
				// matched.
				XMLUtil.saveDocument(doc, getRecordFile(userName));
			}
		}
	}

    /**
     * This method is called when the user's account is deleted.
     * The user's all parameter lists should be deleted.
     * 
     * @param userName		the name of deleted user
     */
    public synchronized void deleteUserParameterRecord(String userName) {
		// getRecordFile rejects an invalid name after the cache entry has already been removed.
		documentCache.remove(userName);
		File file = new File(getRecordFile(userName));
		if( file.exists() ){
			file.delete();
		}
	}
}
