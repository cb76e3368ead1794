/*
 * Maps the node rows of each realm's resource tree to NodeRecord objects and back. The constructor
 * declares the thirteen columns in the order of COLUMNS, creates the table when the database has
 * none of that name, and registers it as a system table. getRecords reads one realm's rows by
 * position, and insertRecord and updateRecord both write through fill. The field order in the
 * constructor, the row indexes in getRecords and the write order in fill must therefore stay in
 * step. New ids come from newID, and updates and deletes select the row by ID.
 */
package jet.server.db.resource;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Vector;

import jet.server.api.db.Database;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;

/**
 * The nodes of the realms' resource trees, one row per node with its realm. Folder and resource
 * rows have their own settings in FolderTable, version rows in VersionNodeTable, under the same
 * id.
 */
public class NodeTable extends TableImpl {
	public static final String TABLE_NAME = "RESOURCENODE_1";
	private static final String[] COLUMNS = { "ID", "REALM", "PARENTID", "NAME", "DESCRIPTION", "ACLID",
			"ISDYNAMIC", "CREATOR", "CREATETIME", "NODETYPE", "ENABLELINKEDCAT", "LINKEDCAT", "USEINHERITED" };

	public NodeTable(Database db) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		// Each field's position in the field list equals its COLUMNS index, and getRecords reads
		// row[n] by that position.
		append(new FieldImpl(TABLE_NAME, COLUMNS[0], JDBCType.INTEGER, 0, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[1], JDBCType.VARCHAR, 128, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[2], JDBCType.INTEGER, 0, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[3], JDBCType.VARCHAR, 256, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[4], JDBCType.VARCHAR, 1024, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[5], JDBCType.INTEGER, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[6], JDBCType.BIT, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[7], JDBCType.VARCHAR, 128, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[8], JDBCType.BIGINT, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[9], JDBCType.TINYINT, 0, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[10], JDBCType.BIT, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[11], JDBCType.VARCHAR, 1024, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[12], JDBCType.BIT, 0, 0, 0));
		// The table is created only when the database lists no table of this name; otherwise the
		// existing table is used as it is.
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/** A new node id. */
	public int newID() throws SQLException {
		// The id is obtained from the table's adapter for the first field, ID.
		return adapter.getID(this, fields(0));
	}

	/**
	 * The node rows of the realm: a FolderRecord for folders (1) and resources (2), a
	 * VersionNodeRecord for versions (3), a NodeRecord for any other type.
	 */
	public Vector getRecords(String realm) throws SQLException {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(COLUMNS[1], realm, Types.VARCHAR);
		Vector v = new Vector();
		// All fields are queried, so row indexes match COLUMNS indexes; ORDER BY ID returns the
		// realm's nodes in ascending id order.
		Recordset rs = query(fields().toArray(), "WHERE REALM=? ORDER BY ID", params, false);
		try {
			while (rs.next()) {
				FieldValue[] row = rs.fields();
				// NODETYPE is declared NOT NULL, so it is read without a null check.
				byte type = ((Number) row[9].getValue()).byteValue();
				// Type 1 or 2 gives a FolderRecord, 3 a VersionNodeRecord, and any other value,
				// for example 0, a plain NodeRecord. A VersionNodeRecord's own fields keep their
				// defaults until VersionNodeTable.readRecords is given these records keyed by id.
				NodeRecord r = type == 1 || type == 2 ? new FolderRecord()
						: type == 3 ? (NodeRecord) new VersionNodeRecord() : new NodeRecord();
				// ID is the primary key and PARENTID is NOT NULL, so neither gets a default.
				r.setID(((Number) row[0].getValue()).intValue());
				r.setParentID(((Number) row[2].getValue()).intValue());
				r.setName((String) row[3].getValue());
				r.setDescription((String) row[4].getValue());
				// A null ACLID becomes -1.
				r.setAclID(intOf(row[5], -1));
				// Boolean.TRUE.equals returns false for a null value, so an unset ISDYNAMIC reads
				// as false.
				r.setDynamic(Boolean.TRUE.equals(row[6].getValue()));
				r.setCreatorName((String) row[7].getValue());
				// A null CREATETIME gives new Date(0). Because fill writes 0 for a null create
				// time, a node saved without a time reads back as the epoch date rather than null.
				r.setCreateTime(new Date(row[8].getValue() == null ? 0 : ((Number) row[8].getValue()).longValue()));
				r.setNodeType(type);
				r.setEnableLinkedCatalog(Boolean.TRUE.equals(row[10].getValue()));
				r.setLinkedCatalog((String) row[11].getValue());
				r.setUseInherited(Boolean.TRUE.equals(row[12].getValue()));
				v.addElement(r);
			}
		} finally {
			// The recordset is closed even when a cast in the loop throws.
			rs.close();
		}
		return v;
	}

	/**
	 * The id is taken from the record as it is, normally one from newID; an id already present
	 * violates the ID primary key.
	 */
	public void insertRecord(String realm, NodeRecord r) throws SQLException {
		FieldValue[] values = fields().values();
		values[0].setValue(Integer.valueOf(r.getID()));
		values[1].setValue(realm);
		fill(values, 2, r);
		insert(values);
	}

	/** Writes the node's columns other than its id and realm. */
	public void updateRecord(NodeRecord r) throws SQLException {
		// Copying from index 2 drops ID and REALM, so fill sets the remaining 13 - 2 = 11 columns
		// and an update cannot move a node to another realm.
		FieldValue[] all = fields().values();
		FieldValue[] values = new FieldValue[all.length - 2];
		System.arraycopy(all, 2, values, 0, values.length);
		fill(values, 0, r);
		update(values, "WHERE ID=?", idParam(r.getID()));
	}

	public void deleteRecord(int id) throws SQLException {
		// Only this table's row is deleted; rows under the same id in the folder and version
		// tables are not touched here.
		delete("WHERE ID=?", idParam(id));
	}

	/**
	 * Writes eleven values from index i in field order, PARENTID through USEINHERITED.
	 * insertRecord passes 2, after ID and REALM, and updateRecord passes 0 into its shortened
	 * array.
	 */
	private static void fill(FieldValue[] values, int i, NodeRecord r) {
		values[i++].setValue(Integer.valueOf(r.getParentID()));
		values[i++].setValue(r.getName());
		values[i++].setValue(r.getDescription());
		values[i++].setValue(Integer.valueOf(r.getAclID()));
		values[i++].setValue(Boolean.valueOf(r.isDynamic()));
		values[i++].setValue(r.getCreatorName());
		// A null create time is stored as 0.
		values[i++].setValue(Long.valueOf(r.getCreateTime() == null ? 0 : r.getCreateTime().getTime()));
		values[i++].setValue(Byte.valueOf(r.getNodeType()));
		values[i++].setValue(Boolean.valueOf(r.isEnableLinkedCatalog()));
		values[i++].setValue(r.getLinkedCatalog());
		values[i++].setValue(Boolean.valueOf(r.isUseInherited()));
	}

	/**
	 * Shared with VersionNodeTable. A null value gives def; a non-null value must be a Number, or
	 * the cast throws ClassCastException.
	 */
	static int intOf(FieldValue v, int def) {
		return v.getValue() == null ? def : ((Number) v.getValue()).intValue();
	}

	/**
	 * The parameter is named ID to bind the "WHERE ID=?" clauses of updateRecord and deleteRecord.
	 */
	static ParameterMetaInfo idParam(int id) {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add("ID", Integer.valueOf(id), Types.INTEGER);
		return params;
	}
}
