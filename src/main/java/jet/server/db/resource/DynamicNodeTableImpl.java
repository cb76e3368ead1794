/*
 * Stores one record per resource node in a fourteen-column table, with an in-memory list of node
 * names and a cache of records read from it. The private constructor, reached only through
 * newInstance, defines the columns, creates the table when the database lacks it, registers it,
 * upgrades three older tables and then loads every stored name. Lookups first check the name list,
 * then the cache, then query the database. Every writer is synchronized on the table: it changes
 * the database first and then patches or drops the cached record. Rows copied from older tables
 * get the NLS and status columns added when both are absent.
 */
package jet.server.db.resource;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import jet.server.api.db.Database;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.api.db.Table;
import jet.server.db.UpdateDetailsTable;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;
import jet.server.jrc.resource.nls.NLSUtil;
import jet.server.log.ServiceLogger;

/**
 * Writers and the cache-filling step of getRecord share this object's monitor, while cache hits
 * and the name checks run without it.
 */
public class DynamicNodeTableImpl extends TableImpl implements Table, DynamicNodeTable {
     
    private static final int INTEGER_INDEX  = 1;
    private static final int VARCHAR_INDEX  = 2;
    private static final int TINYINT_INDEX  = 3;
    private static final int BIT_INDEX      = 4;
    /**
     * Current table name; the older tables it replaces carry the suffixes 1 to 3.
     */
    private static final String TABLE_NAME  = "DYNAMICNODE_4";
    /**
     * The position of each name here must equal its index constant below and its place in the
     * constructor's append order, because fields(i), fields().values()[i] and these names are all
     * used by the same index.
     */
    private static final String[] COLUMN_NAMES = {
        "NAME", "ROOT", "REALPATH", "NODETYPE", "ENABLEARCHIVEPOLICY", 
        "DELETED", "ACLID", "DESCRIPTION", "MAXVERSIONAMOUNT",
        "ENABLELINKEDCAT", "LINKEDCAT", "USEINHERITED", "ENABLENLS", "STATUS"};
    /**
     * Zero-based positions shared by COLUMN_NAMES, the appended field list and the FieldValue
     * array returned by fields().values().
     */
    private static final int NAME_INDEX                = 0;
    private static final int ROOT_INDEX                = 1;
    private static final int REALPATH_INDEX            = 2;
    private static final int NODETYPE_INDEX            = 3;
    private static final int ENABLEARCHIVEPOLICY_INDEX = 4;
    private static final int DELETED_INDEX             = 5;
    private static final int ACLID_INDEX               = 6;
    private static final int DESCRIPTION_INDEX         = 7;
    private static final int MAXVERSIONAMOUNT_INDEX    = 8;
    private static final int ENABLELINKEDCAT_INDEX     = 9;
    private static final int LINKEDCAT_INDEX           = 10;
    private static final int USEINHERITED_INDEX        = 11;
    private static final int ENABLE_NLS_INDEX          = 12;
    private static final int STATUS_INDEX              = 13;
    /**
     * Names of all stored nodes, filled once from the table at construction and kept in step by
     * addRecord, deleteRecord and deleteAll; a name missing here makes the read methods return
     * early without touching the database.
     */
    private Vector nodeNames          = null;
    /**
     * Holds records loaded by getRecord; update methods change cached records in place, and the
     * delete methods remove them.
     */
    private DynamicNodeCache nodeCache;

    /**
     * Steps run in a fixed order: define columns, create or reuse the table, register it, upgrade
     * older tables, then load names, so that rows migrated from older tables are included in
     * nodeNames.
     */
    private DynamicNodeTableImpl(Database database, UpdateDetailsTable updateTable) throws InstantiationException, SQLException{
        super(database, TABLE_NAME);
        
        // Appended in index order; the first six columns pass 1 as the fifth argument and the rest
        // pass 0.
        super.append(new FieldImpl(getName(), COLUMN_NAMES[NAME_INDEX], JDBCType.VARCHAR, 256, 1, 0));        
        super.append(new FieldImpl(getName(), COLUMN_NAMES[ROOT_INDEX], JDBCType.VARCHAR, 256, 1, 0));        
        super.append(new FieldImpl(getName(), COLUMN_NAMES[REALPATH_INDEX],  JDBCType.VARCHAR, 256, 1, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[NODETYPE_INDEX],  JDBCType.TINYINT, 0, 1, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[ENABLEARCHIVEPOLICY_INDEX], JDBCType.BIT, 0, 1, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[DELETED_INDEX], JDBCType.BIT, 0, 1, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[ACLID_INDEX], JDBCType.INTEGER, 0, 0, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[DESCRIPTION_INDEX], JDBCType.VARCHAR, 256, 0, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[MAXVERSIONAMOUNT_INDEX], JDBCType.INTEGER, 0, 0, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[ENABLELINKEDCAT_INDEX], JDBCType.BIT, 0, 0, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[LINKEDCAT_INDEX], JDBCType.VARCHAR, 256, 0, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[USEINHERITED_INDEX], JDBCType.BIT, 0, 0, 0));        
        super.append(new FieldImpl(getName(), COLUMN_NAMES[ENABLE_NLS_INDEX], JDBCType.BIT, 0, 0, 0));
        super.append(new FieldImpl(getName(), COLUMN_NAMES[STATUS_INDEX], JDBCType.TINYINT, 0, 0, 0));
        
        // The table is created only when the database does not already list it, so restarting
        // reuses existing rows.
        if(!database.tables().contains(super.getName())) {
            adapter.createTable(this);
        }
            
        ((DatabaseImpl)database).append(this);

        // Older tables are handled oldest first; the mergeOldTable override below decides how each
        // one's rows are copied.
        super.upgradeOldTable(database, updateTable, "DYNAMICNODE_1");
        super.upgradeOldTable(database, updateTable, "DYNAMICNODE_2");
        super.upgradeOldTable(database, updateTable, "DYNAMICNODE_3");

      
        // Built after the upgrades so that names of rows copied from older tables are present.
        nodeNames = new Vector();
        Vector records = getAllRecords();
        for(int i=0; i<records.size(); i++) {
            nodeNames.add(((DynamicNodeRecord)records.get(i)).getName());
        }
        
        // Starts empty and is filled lazily by getRecord.
        nodeCache = new DynamicNodeCache();
    }
    
    @Override
    protected void mergeOldTable(Table oldTable) throws SQLException{

    	// A DYNAMICNODE_3 table is merged by the base class; any other old table goes through
    	// migrateOldRecords, which adds the NLS and status values when both columns are missing.
    	if(oldTable.getNameWithoutSchema().equals("DYNAMICNODE_3")){
    		super.mergeOldTable(oldTable);
    	} else {
    		migrateOldRecords(oldTable);
    	}
    }

    @Override
    public synchronized boolean addRecord(String resourceName,
                                          String root,
                                          String realPath,
                                          byte   nodeType,
                                          boolean enableArchivePolicy,
                                          boolean deleted,
                                          int aclId,
                                          String description,
                                          int maxVersionAmount,
                                          boolean enableLinkedCat,
                                          String linkedCat,
                                          boolean useInherited,
                                          boolean isEnableNLS,
                                          byte nodeStatus) {
        // One FieldValue per column in append order, so the index constants address each slot
        // directly.
        FieldValue[] fieldValues = super.fields().values();
        fieldValues[NAME_INDEX].setValue(resourceName);
        fieldValues[ROOT_INDEX].setValue(root);
        fieldValues[REALPATH_INDEX].setValue(realPath);
        // Primitive arguments are boxed because setValue takes objects.
        fieldValues[NODETYPE_INDEX].setValue(new Byte(nodeType));
        fieldValues[ENABLEARCHIVEPOLICY_INDEX].setValue(new Boolean(enableArchivePolicy));
        fieldValues[DELETED_INDEX].setValue(new Boolean(deleted));
        fieldValues[ACLID_INDEX].setValue(new Integer(aclId));
        fieldValues[DESCRIPTION_INDEX].setValue(description);
        fieldValues[MAXVERSIONAMOUNT_INDEX].setValue(new Integer(maxVersionAmount));
        fieldValues[ENABLELINKEDCAT_INDEX].setValue(new Boolean(enableLinkedCat));
        fieldValues[LINKEDCAT_INDEX].setValue(linkedCat);
        fieldValues[USEINHERITED_INDEX].setValue(new Boolean(useInherited));
        fieldValues[ENABLE_NLS_INDEX].setValue(new Boolean(isEnableNLS));
        fieldValues[STATUS_INDEX].setValue(new Byte(nodeStatus));

        try{
            // The new record is not cached here; getRecord loads it from the database on first
            // use.
            super.insert(fieldValues);
            // The contains check keeps nodeNames free of duplicates when a name is inserted twice.
            if (!nodeNames.contains(resourceName)) {
                nodeNames.add(resourceName);
            }
            return true;
        } catch(SQLException ex) {
            // On failure the error is logged, false is returned and nodeNames is left unchanged.
            ServiceLogger.logError(ex);
            return false;
        }
    }

    @Override
    public Object getRecord(String resourceName) {
        // Unknown names return null without a query, so a row added to the table by other means
        // stays invisible until it is added through addRecord.
        if (!nodeNames.contains(resourceName)){
            return null;
        }
        // read from cache
        Object cachedRecord = nodeCache.get(resourceName);
        // A cache hit is returned without taking the lock; only a miss enters the synchronized
        // block.
        if (cachedRecord == null) {
        	// Read and cached under the writers' lock, so no update or delete can commit between
        	// the read and the caching and leave the old record cached.
        	synchronized (this) {
        		// Null from the database (no row or an SQL error) is neither cached nor
        		// distinguished from a missing node.
        		cachedRecord = getRecordFromDatabase(resourceName);
        		if (cachedRecord != null) {
        			// cache this record
        			nodeCache.put(cachedRecord);
        		}
        	}
        }
        return cachedRecord;
    }


    /**
     *	private function to read record from the table
     **/
    private Object getRecordFromDatabase(String resourceName) {
        
        Recordset rs = null;
        try {
            ParameterMetaInfo parameters = new ParameterMetaInfo();
            parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);
            String where = " WHERE " + super.fields(NAME_INDEX).getName() + "=?";
            rs = super.query(fields().toArray(), where, parameters, true);
            // Only the first matching row is turned into a record.
            if(rs.next()){
                // Column values are read by name in the same order as the DynamicNodeRecord
                // constructor's parameters.
                return new DynamicNodeRecord(
                        rs.getString(COLUMN_NAMES[NAME_INDEX]), 
                        rs.getString(COLUMN_NAMES[ROOT_INDEX]),
                        rs.getString(COLUMN_NAMES[REALPATH_INDEX]), 
                        rs.getByte(COLUMN_NAMES[NODETYPE_INDEX]),
                        rs.getBoolean(COLUMN_NAMES[ENABLEARCHIVEPOLICY_INDEX]), 
                        rs.getBoolean(COLUMN_NAMES[DELETED_INDEX]),
                        rs.getInt(COLUMN_NAMES[ACLID_INDEX]), 
                        rs.getString(COLUMN_NAMES[DESCRIPTION_INDEX]),
                        rs.getInt(COLUMN_NAMES[MAXVERSIONAMOUNT_INDEX]), 
                        rs.getBoolean(COLUMN_NAMES[ENABLELINKEDCAT_INDEX]),
                        rs.getString(COLUMN_NAMES[LINKEDCAT_INDEX]), 
                        rs.getBoolean(COLUMN_NAMES[USEINHERITED_INDEX]),
                        rs.getBoolean(COLUMN_NAMES[ENABLE_NLS_INDEX]),
                        rs.getByte(COLUMN_NAMES[STATUS_INDEX]));           
            }        
        } catch (SQLException ex) {
            // An SQL error is logged and falls through to return null, the same result as no
            // matching row.
            ServiceLogger.logError(ex);
        } finally {
            try {
                // The recordset is closed on every path, including the early return from inside
                // the try.
                if(rs != null) rs.close();
                rs = null;
            } catch(Exception e2) {
                ServiceLogger.logError(e2);
            }
        }
        return null;
    }
    
    @Override
    public synchronized boolean updateAcl(String resourceName, int aclID) {
        // Only the ACLID column is written; the other columns of the row stay as they are.
        FieldValue[] fieldValues = new FieldValue[1];
        fieldValues[0] = super.fields(ACLID_INDEX).createFieldValue();
        fieldValues[0].setValue(new Integer(aclID));
        
        StringBuffer where = new StringBuffer();
        ParameterMetaInfo parameters = new ParameterMetaInfo();
        parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);        
        where.append("WHERE ").append(super.fields(NAME_INDEX).getName()).append("=?");
        try {
            // Returns true whenever no SQLException occurs, whether or not a row matched the name;
            // nodeNames is not consulted.
            super.update(fieldValues, where.toString(), parameters);            
        } catch(SQLException e) {
            ServiceLogger.logError(e);
            return false;
        }
        
        // update the cache
        Object cachedRecord = nodeCache.get(resourceName);
        // The cached object is changed in place only after the database update succeeds, so a
        // record already returned by getRecord sees the new value too.
        if (cachedRecord != null) {
        	((DynamicNodeRecord)cachedRecord).setAclID(aclID);
        }
        return true;
    }
    
    @Override
    public synchronized boolean updateMaxVersionAmount(String resourceName, int maxVersionAmount) {
        FieldValue[] fieldValues = new FieldValue[1];
        fieldValues[0] = super.fields(MAXVERSIONAMOUNT_INDEX).createFieldValue();
        fieldValues[0].setValue(new Integer(maxVersionAmount));
        
        StringBuffer where = new StringBuffer();
        ParameterMetaInfo parameters = new ParameterMetaInfo();
        parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);        
        where.append("WHERE ").append(super.fields(NAME_INDEX).getName()).append("=?");
        try {
            super.update(fieldValues, where.toString(), parameters);            
        } catch(SQLException e) {
            ServiceLogger.logError(e);
            return false;
        }
        
        // update the cache
        Object cachedRecord = nodeCache.get(resourceName);
        if (cachedRecord != null) {
        	((DynamicNodeRecord)cachedRecord).setMaxVersionAmount(maxVersionAmount);
        }
        return true;
    }

    @Override
    public synchronized boolean updateDescriptionAndLinkedCatProp(String resourceName,
                                                                  String description,
                                                                  boolean enableLinkedCat,
                                                                  String linkedCat,
                                                                  boolean useInherited) {
        // Description and the three linked-catalog columns are written in one update so that the
        // row never holds only part of the change.
        FieldValue[] fieldValues = new FieldValue[4];
        fieldValues[0] = super.fields(DESCRIPTION_INDEX).createFieldValue();
        fieldValues[0].setValue(description);
        fieldValues[1] = super.fields(ENABLELINKEDCAT_INDEX).createFieldValue();
        fieldValues[2] = super.fields(LINKEDCAT_INDEX).createFieldValue();
        fieldValues[3] = super.fields(USEINHERITED_INDEX).createFieldValue();

        fieldValues[1].setValue(new Boolean(enableLinkedCat));
        fieldValues[2].setValue(linkedCat);
        fieldValues[3].setValue(new Boolean(useInherited));
        
        StringBuffer where = new StringBuffer();
        ParameterMetaInfo parameters = new ParameterMetaInfo();
        parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);        
        where.append("WHERE ").append(super.fields(NAME_INDEX).getName()).append("=?");
        
        
        try {
            super.update(fieldValues, where.toString(), parameters);
        } catch(SQLException e) {
            ServiceLogger.logError(e);
            return false;
        }
        
    	// update the cache
        Object cachedRecord = nodeCache.get(resourceName);
        if (cachedRecord != null) {
        	// Both cache setters run only after the single database update has succeeded.
        	DynamicNodeRecord record = (DynamicNodeRecord)cachedRecord;
        	record.setDescription(description);
        	record.setLinkedCatalogProps(enableLinkedCat, linkedCat, useInherited);
        }
        
        return true;
    }

    @Override
    public synchronized boolean updateDescription(String resourceName, String description) {
        FieldValue[] fieldValues = new FieldValue[1];
        fieldValues[0] = super.fields(DESCRIPTION_INDEX).createFieldValue();
        fieldValues[0].setValue(description);
        
        StringBuffer where = new StringBuffer();
        ParameterMetaInfo parameters = new ParameterMetaInfo();
        parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);        
        where.append("WHERE ").append(super.fields(NAME_INDEX).getName()).append("=?");
         try {
           super.update(fieldValues, where.toString(), parameters);           
        } catch(SQLException e) {
            ServiceLogger.logError(e);
            return false;
        }
        
    	// update the cache
        Object cachedRecord = nodeCache.get(resourceName);
        if (cachedRecord != null) {
        	((DynamicNodeRecord)cachedRecord).setDescription(description);
        }

        return true;
    }

    @Override
    public synchronized boolean updateLinkedCatalogProps(String resourceName,
                                                         boolean enableLinkedCat,
                                                         String linkedCat,
                                                         boolean useInherited) {
        // Writes the three linked-catalog columns together and leaves DESCRIPTION unchanged.
        FieldValue[] fieldValues = new FieldValue[3];
        fieldValues[0] = super.fields(ENABLELINKEDCAT_INDEX).createFieldValue();
        fieldValues[1] = super.fields(LINKEDCAT_INDEX).createFieldValue();
        fieldValues[2] = super.fields(USEINHERITED_INDEX).createFieldValue();

        fieldValues[0].setValue(new Boolean(enableLinkedCat));
        fieldValues[1].setValue(linkedCat);
        fieldValues[2].setValue(new Boolean(useInherited));
        
        StringBuffer where = new StringBuffer();
        ParameterMetaInfo parameters = new ParameterMetaInfo();
        parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);        
        where.append("WHERE ").append(super.fields(NAME_INDEX).getName()).append("=?");
                         
        try {
            super.update(fieldValues, where.toString(), parameters);
        } catch(SQLException e) {
            ServiceLogger.logError(e);
            return false;
        }
        
    	// update the cache
        Object cachedRecord = nodeCache.get(resourceName);
        if (cachedRecord != null) {
        	((DynamicNodeRecord)cachedRecord).setLinkedCatalogProps(enableLinkedCat, linkedCat, useInherited);
        }
        
        return true;
    }
    
    
    @Override
    public synchronized boolean updateEnableNLS(String resourceName, boolean isEnableNLS) {
        FieldValue[] fieldValues = new FieldValue[1];
        fieldValues[0] = super.fields(ENABLE_NLS_INDEX).createFieldValue();        
        fieldValues[0].setValue(new Boolean(isEnableNLS));
        
        StringBuffer where = new StringBuffer();
        ParameterMetaInfo parameters = new ParameterMetaInfo();
        parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);        
        where.append("WHERE ").append(super.fields(NAME_INDEX).getName()).append("=?");
        try {
            super.update(fieldValues, where.toString(), parameters);
        } catch(SQLException e) {
            ServiceLogger.logError(e);
            return false;
        }
        // update the cache
        Object cachedRecord = nodeCache.get(resourceName);
        if (cachedRecord != null) {
            ((DynamicNodeRecord)cachedRecord).setIsEnableNLS(isEnableNLS);
        }        
        return true;
    }

    
    @Override
    public synchronized boolean updateStatus(String resourceName, byte nodeStatus) {
        FieldValue[] fieldValues = new FieldValue[1];        
        fieldValues[0] = super.fields(STATUS_INDEX).createFieldValue();
        fieldValues[0].setValue(new Byte(nodeStatus));        
        
        StringBuffer where = new StringBuffer();
        ParameterMetaInfo parameters = new ParameterMetaInfo();
        parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);        
        where.append("WHERE ").append(super.fields(NAME_INDEX).getName()).append("=?");
        try {
            super.update(fieldValues, where.toString(), parameters);
        } catch(SQLException e) {
            ServiceLogger.logError(e);
            return false;
        }
        // update the cache
        Object cachedRecord = nodeCache.get(resourceName);
        if (cachedRecord != null) {
            ((DynamicNodeRecord)cachedRecord).setStatus(nodeStatus);
        }        
        return true;
    }
    

    @Override
    public synchronized boolean deleteRecord(String resourceName) {
        try{
            StringBuffer where = new StringBuffer();
            ParameterMetaInfo parameters = new ParameterMetaInfo();        
            // String.valueOf turns a null name into the four-letter string "null", so a null
            // argument matches only a node stored under that text.
            parameters.add(super.fields(NAME_INDEX).getName(), String.valueOf(resourceName), Types.VARCHAR);
            where.append(" WHERE ").append(super.fields(NAME_INDEX).getName()).append("=?");
            super.delete(where.toString(), parameters);
        } catch (SQLException ex) {
            ServiceLogger.logError(ex);
            return false;
        }
        
    	// delete the cache
        nodeCache.remove(resourceName);
        
        nodeNames.remove(resourceName);
        return true;
    }

    @Override
    public synchronized boolean deleteAll() {
        // Records cached under names missing from nodeNames are not removed by the loop below.
        try {
            // Returns true only when at least one row was deleted. An empty table gives false even
            // though no error occurred. Clearing nodeNames makes later lookups return early, and
            // the cached records go with them.
            int ret = super.delete("");
            // Cached entries are removed name by name before the list is cleared, because the list
            // is the only record of which names may be cached.
            for (int i = 0; i < nodeNames.size(); i++) {
                nodeCache.remove((String) nodeNames.get(i));
            }
            nodeNames.clear();
            // For example, deleting three rows gives ret 3 and true; deleting from an empty table
            // gives 0 and false.
            return ret > 0 ? true : false;
        } catch(SQLException ex) {
            // On an SQL error the names and cache stay unchanged even if some rows were removed.
            ServiceLogger.logError(ex);
            return false;
        }
    }

    @Override
    public int getAclID(String resourceName) {
        // -1 is returned for unknown names, for a missing row and after an SQL error, so callers
        // cannot tell these cases apart from a stored ACLID of -1.
        if (!nodeNames.contains(resourceName))
            return -1;

        // On a miss the value is read from the database but not cached, unlike getRecord.
        Object cachedRecord = nodeCache.get(resourceName);
        if (cachedRecord != null) {
        	return ((DynamicNodeRecord)cachedRecord).getAclID();
        }
        
        Recordset res = null;
        try {
            ParameterMetaInfo parameters = new ParameterMetaInfo();
            parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);
            String where = " WHERE " + super.fields(NAME_INDEX).getName() + "=?";

            res = super.query(fields().toArray(), where, parameters, true);
            if (res.next())
                return res.getInt(COLUMN_NAMES[ACLID_INDEX]);
        } catch (SQLException ex) {
            ServiceLogger.logError(ex);
        } finally {
            try{
                if (res != null)  res.close();
                res = null;
            } catch(Exception ex){
                ServiceLogger.logError(ex);
            }
        }
        return -1;
    }
    
    @Override
    public int getMaxVersionAmount(String resourceName) {
        if (!nodeNames.contains(resourceName))
            return -1;

        Object cachedRecord = nodeCache.get(resourceName);
        if (cachedRecord != null) {
        	return ((DynamicNodeRecord)cachedRecord).getMaxVersionAmount();
        }
        
        Recordset res = null;
        try {
            ParameterMetaInfo parameters = new ParameterMetaInfo();
            parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);
            String where = " WHERE " + super.fields(NAME_INDEX).getName() + "=?";

            res = super.query(fields().toArray(), where, parameters, true);
            if (res.next())
                return res.getInt(COLUMN_NAMES[MAXVERSIONAMOUNT_INDEX]);
        } catch (SQLException ex) {
            ServiceLogger.logError(ex);
        } finally {
            try{
                if (res != null)  res.close();
                res = null;
            } catch(Exception ex){
                ServiceLogger.logError(ex);
            }
        }
        return -1;
    }

    @Override
    public boolean isNodeExists(String resourceName) {
        // True needs both the name in nodeNames and a matching row; the cache is not consulted, so
        // each call that passes the name check runs a query.
        if (!nodeNames.contains(resourceName))
            return false;

        Recordset res = null;
        try {
            ParameterMetaInfo parameters = new ParameterMetaInfo();
            parameters.add(super.fields(NAME_INDEX).getName(), resourceName, Types.VARCHAR);
            String where = " WHERE " + super.fields(NAME_INDEX).getName() + "=?";

            res = super.query(fields().toArray(), where, parameters, true);
            if (res.next()) {
                return true;
            }
        } catch (SQLException ex) {
            ServiceLogger.logError(ex);
        } finally {
            try{
                if (res != null)  res.close();
                res = null;
            } catch(Exception ex){
                ServiceLogger.logError(ex);
            }
        }
        return false;
    }

    @Override
    public Vector getAllRecords() {
        Vector recordlist = new Vector();
        Recordset res = null;
        try {
            // A null where clause selects every row of the table.
            res = super.query(fields().toArray(), null, true);           
            while (res.next()) {                       
                // Records built here are not put in the cache; the constructor uses this list only
                // to collect names.
                recordlist.addElement(new DynamicNodeRecord(
                        res.getString(COLUMN_NAMES[NAME_INDEX]),
                        res.getString(COLUMN_NAMES[ROOT_INDEX]),
                        res.getString(COLUMN_NAMES[REALPATH_INDEX]),
                        res.getByte(COLUMN_NAMES[NODETYPE_INDEX]),
                        res.getBoolean(COLUMN_NAMES[ENABLEARCHIVEPOLICY_INDEX]),
                        res.getBoolean(COLUMN_NAMES[DELETED_INDEX]),
                        res.getInt(COLUMN_NAMES[ACLID_INDEX]),                                             
                        res.getString(COLUMN_NAMES[DESCRIPTION_INDEX]),
                        res.getInt(COLUMN_NAMES[MAXVERSIONAMOUNT_INDEX]),
                        res.getBoolean(COLUMN_NAMES[ENABLELINKEDCAT_INDEX]),
                        res.getString(COLUMN_NAMES[LINKEDCAT_INDEX]),
                        res.getBoolean(COLUMN_NAMES[USEINHERITED_INDEX]),
                        res.getBoolean(COLUMN_NAMES[ENABLE_NLS_INDEX]),
                        res.getByte(COLUMN_NAMES[STATUS_INDEX])));
                        
            }
        } catch (SQLException ex) {
            // After an SQL error the rows already read are still returned, so the list may be
            // partial.
            ServiceLogger.logError(ex);
        } finally {
            try{
                if (res != null)  res.close();
                res = null;
            } catch(Exception ex){
                ServiceLogger.logError(ex);
            }
        }
        return recordlist;
    }
    
    /**
     * Every exception from the constructor is logged and turned into a null return, so callers
     * must check for null rather than rely on the throws clause.
     */
    public static DynamicNodeTableImpl newInstance(Database database, UpdateDetailsTable updateTable) throws InstantiationException, SQLException{
    	try{
    		return new DynamicNodeTableImpl(database, updateTable);
    	}catch(Exception e) { 
            ServiceLogger.logError(1640001, TABLE_NAME, 1);
            ServiceLogger.logError(e, 1);
    	}
    	return null;    	
    }
    
    
    /**
     * copies the records of an old table, adding the NLS and status
     * columns when the old table lacks both
     **/
    private void migrateOldRecords(Table oldTable) throws SQLException{
        Recordset fromRS = null;
    	try{
            // An SQLException in the outer try stops the copy. It is logged here and rethrown, so
            // the old table is neither marked as merged nor dropped.
            fromRS = oldTable.query(oldTable.fields().toArray(), null, false);
            // The old table's columns decide the copy mode: both new columns present, neither
            // present, or exactly one present, in which case no rows are copied.
            boolean hasNLS    = oldTable.fields().contains(COLUMN_NAMES[ENABLE_NLS_INDEX]);
            boolean hasStatus = oldTable.fields().contains(COLUMN_NAMES[STATUS_INDEX]);
            if(hasNLS && hasStatus ){
            	// The old table already has all fourteen columns, so each row's values are
            	// inserted unchanged.
            	while(fromRS.next()){
            		super.insert(fromRS.fields());
            	}
            } else if(!hasNLS && !hasStatus) {
                // Sized for every old column plus the two new ones; the last two slots are created
                // once and reused for every row.
                FieldValue[] fds = new FieldValue[oldTable.fields().toArray().length+2];
                fds[fds.length-2] = this.fields(COLUMN_NAMES[ENABLE_NLS_INDEX]).createFieldValue();
                fds[fds.length-1] = this.fields(COLUMN_NAMES[STATUS_INDEX]).createFieldValue();
                while(fromRS.next()){
                    try{
                        // The old row's values fill the leading slots in the old table's column
                        // order, which the insert relies on to match the first twelve columns
                        // here.
                        System.arraycopy(fromRS.fields(), 0, fds, 0, fds.length-2);
                        boolean isNLS = false;
                        // Every migrated row gets status 1, and NLS stays false unless the check
                        // below says otherwise.
                        int state = 1;
                        int nodeType = fromRS.getByte(COLUMN_NAMES[NODETYPE_INDEX]);
                        // Only rows whose NODETYPE is 1 get the NLS check; the value from
                        // getString(2) is passed to NLSUtil as the report file name.
                        if(nodeType == 1) {
                            String reportFileName = fromRS.getString(2);                         
                            isNLS = NLSUtil.isReportNationalLanguageSupport(reportFileName);
                            ServiceLogger.logError("upgrade Resource: isEnableNLS=" + isNLS + "status=" +state + ", reportFile=" + reportFileName);
                        }                       
                        fds[fds.length-2].setValue(new Boolean(isNLS)); //enableNLS
                        fds[fds.length-1].setValue(new Byte((byte)state));   //state              
                        super.insert(fds);
                    }catch(Exception e1) {
                        ServiceLogger.logError(e1, 3);
                        super.insert(fromRS.fields());
                    }
                }
            }
        }catch(SQLException ex) {
            // The exception is rethrown after logging so the caller sees that the copy stopped.
            ServiceLogger.logError(ex);
            throw ex;
        } finally {
            try{
                // The old table's recordset is closed whether the copy finished, failed or was
                // skipped.
                if (fromRS != null)  fromRS.close();
                fromRS = null;
            } catch(Exception ex){
                ServiceLogger.logError(ex);
            }
        }
        
    }
}
