/*
 * One instance serves the realm given to its constructor, and every query, update and delete
 * starts its condition with REALM=? bound to that realm. Rows are keyed by realm, principal name,
 * principal type and alias path. Lookups by alias or parent path compare UPPER(column) with an
 * argument that path() has upper-cased. read() turns full rows into ResourceAliasImpl objects, and
 * principals() lists the principal names of one type. The parameter helpers build on each other
 * (realmParam, then principal, then path), adding values in the order of the ? placeholders.
 */
package jet.server.db.resource;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import jet.server.api.admin.ResourceAlias;
import jet.server.api.db.Database;
import jet.server.api.db.Field;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;
import jet.server.jrc.resource.ResourceAliasImpl;
import jet.server.log.ServiceLogger;

/**
 * The resource aliases of a realm, one row per alias of a user (principal type 0), role (1) or
 * group (2). Alias paths are matched without regard to case. Database errors are logged and
 * answered as "nothing found" or "not done".
 */
public class AliasTable extends TableImpl {
	public static final String TABLE_NAME = "RESOURCEALIAS_1";
	private static final String[] COLUMNS = { "REALM", "PRINCIPALNAME", "PRINCIPALTYPE", "ALIASPATH",
			"PARENTPATH", "RESOURCEPATH", "HIDDEN" };

	/**
	 * Fixed at construction; each condition below binds this realm first.
	 */
	private final String realm;

	public AliasTable(Database db, String realm) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		this.realm = realm;
		append(new FieldImpl(TABLE_NAME, COLUMNS[0], JDBCType.VARCHAR, 128, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[1], JDBCType.VARCHAR, 128, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[2], JDBCType.TINYINT, 0, FieldImpl.PRIMARY_KEY, 0));
		// The alias path is part of the key and is stored as given, while matching upper-cases
		// both sides.
		append(new FieldImpl(TABLE_NAME, COLUMNS[3], JDBCType.VARCHAR, 1024, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[4], JDBCType.VARCHAR, 1024, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[5], JDBCType.VARCHAR, 2048, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[6], JDBCType.BIT, 0, 0, 0));
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/** The aliases of the principal, as ResourceAliasImpl, ordered by alias path; empty when none. */
	public Vector getAliasesByPrincipal(String principalName, byte principalType) {
		// Alias paths here are matched exactly, not through UPPER, because only realm and
		// principal are bound.
		return read("WHERE REALM=? AND PRINCIPALNAME=? AND PRINCIPALTYPE=? ORDER BY ALIASPATH",
				principal(principalName, principalType));
	}

	/** The alias of the principal at aliasPath, or null. */
	public ResourceAlias getRecord(String principalName, byte principalType, String aliasPath) {
		// Both sides are upper-cased, so "Sales/Q1" finds a stored "SALES/q1"; only the first row
		// read is returned.
		Vector v = read("WHERE REALM=? AND PRINCIPALNAME=? AND PRINCIPALTYPE=? AND UPPER(ALIASPATH)=?",
				path(principalName, principalType, aliasPath));
		return v.isEmpty() ? null : (ResourceAlias) v.elementAt(0);
	}

	public boolean addRecord(String principalName, byte principalType, String aliasPath, String parentAliasPath,
			String resourcePath, boolean hidden) {
		FieldValue[] values = fields().values();
		values[0].setValue(realm);
		values[1].setValue(principalName);
		// The type is boxed as Byte to match the TINYINT column.
		values[2].setValue(Byte.valueOf(principalType));
		values[3].setValue(aliasPath);
		values[4].setValue(parentAliasPath);
		values[5].setValue(resourcePath);
		values[6].setValue(Boolean.valueOf(hidden));
		try {
			return insert(values) > 0;
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
	}

	/** Sets the parent path, resource path and hidden flag of the alias at aliasPath. */
	public boolean updateRecord(String principalName, byte principalType, String aliasPath, String parentAliasPath,
			String resourcePath, boolean hidden) {
		FieldValue[] all = fields().values();
		// Only the three non-key columns are written; the key columns come from the condition, and
		// this array's order must match the setValue calls below.
		FieldValue[] values = { all[4], all[5], all[6] };
		values[0].setValue(parentAliasPath);
		values[1].setValue(resourcePath);
		values[2].setValue(Boolean.valueOf(hidden));
		try {
			// False covers both a failed statement and an alias path that matched no row.
			return update(values, "WHERE REALM=? AND PRINCIPALNAME=? AND PRINCIPALTYPE=? AND UPPER(ALIASPATH)=?",
					path(principalName, principalType, aliasPath)) > 0;
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
	}

	/** Deletes the alias at aliasPath, or every alias of the principal when aliasPath is null. */
	public boolean deleteRecord(String principalName, byte principalType, String aliasPath) {
		try {
			// This branch must come before path(), which upper-cases aliasPath and would fail on
			// null.
			if (aliasPath == null) {
				return delete("WHERE REALM=? AND PRINCIPALNAME=? AND PRINCIPALTYPE=?",
						principal(principalName, principalType)) > 0;
			}
			return delete("WHERE REALM=? AND PRINCIPALNAME=? AND PRINCIPALTYPE=? AND UPPER(ALIASPATH)=?",
					path(principalName, principalType, aliasPath)) > 0;
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
	}

	public int getAliasCount(String principalName, byte principalType) {
		// The count comes from reading and building every alias of the principal.
		return getAliasesByPrincipal(principalName, principalType).size();
	}

	/** The names of the users that have an alias. */
	public Vector getAssignedAliasUsers() {
		// Principal type codes: 0 user, 1 role, 2 group.
		return principals((byte) 0);
	}

	public Vector getAssignedAliasRoles() {
		return principals((byte) 1);
	}

	public Vector getAssignedAliasGroups() {
		return principals((byte) 2);
	}

	/** The hidden flag of the alias at aliasPath; false when there is none. */
	public boolean hiddenSubalias(String principalName, byte principalType, String aliasPath) {
		ResourceAlias alias = getRecord(principalName, principalType, aliasPath);
		// A missing alias reads as not hidden.
		return alias != null && alias.hidden();
	}

	/** The aliases of the principal whose parent path is parentAliasPath. */
	public Vector getAliasOfPrincipalByParent(String principalName, byte principalType, String parentAliasPath) {
		// parentAliasPath must not be null, since path() upper-cases it.
		return read("WHERE REALM=? AND PRINCIPALNAME=? AND PRINCIPALTYPE=? AND UPPER(PARENTPATH)=? ORDER BY ALIASPATH",
				path(principalName, principalType, parentAliasPath));
	}

	/**
	 * Rewrites the resource paths equal to oldPath or below oldPath + "/" (either without regard to
	 * case) to start with newPath; returns the number of aliases changed.
	 */
	public int updateResource(String oldPath, String newPath) {
		// Reads all aliases of the realm and filters them here, upper-casing the old path once for
		// case-insensitive matching.
		String old = oldPath.toUpperCase();
		Vector all = read("WHERE REALM=?", realmParam());
		int count = 0;
		for (int i = 0; i < all.size(); i++) {
			ResourceAliasImpl alias = (ResourceAliasImpl) all.elementAt(i);
			String path = alias.resourcePath();
			// Either an exact match or a match followed by "/" is needed, so "/a/b" catches "/A/B"
			// and "/a/b/c" but not "/a/bc"; null resource paths are skipped.
			if (path == null || !(path.toUpperCase().equals(old) || path.toUpperCase().startsWith(old + "/"))) {
				continue;
			}
			FieldValue[] values = { fields().values()[5] };
			// Everything after oldPath's length is kept, so with old "/a/b", new "/x" and stored
			// "/A/B/c" the result is "/x/c".
			values[0].setValue(newPath + path.substring(oldPath.length()));
			ParameterMetaInfo params = principal(alias.principalName(), alias.principalType());
			// The alias path is bound exactly as stored, because it comes from the row just read.
			params.add(COLUMNS[3], alias.aliasPath(), Types.VARCHAR);
			try {
				// The count adds up the affected rows; a failure on one alias is logged and the
				// loop goes on with the next.
				count += update(values, "WHERE REALM=? AND PRINCIPALNAME=? AND PRINCIPALTYPE=? AND ALIASPATH=?", params);
			} catch (SQLException e) {
				ServiceLogger.logError(e, 3);
			}
		}
		return count;
	}

	private Vector read(String where, ParameterMetaInfo params) {
		Vector v = new Vector();
		try {
			// Every column is read in COLUMNS order, so row[1] to row[6] map to name, type, alias,
			// parent, resource and hidden.
			Recordset rs = query(fields().toArray(), where, params, false);
			try {
				while (rs.next()) {
					FieldValue[] row = rs.fields();
					// The type is read through Number so that whatever numeric class the driver
					// gives for TINYINT still works; a null or non-Boolean hidden value reads as
					// false.
					v.addElement(new ResourceAliasImpl((String) row[1].getValue(), ((Number) row[2].getValue()).byteValue(),
							(String) row[3].getValue(), (String) row[4].getValue(), (String) row[5].getValue(),
							Boolean.TRUE.equals(row[6].getValue())));
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
		}
		return v;
	}

	private Vector principals(byte principalType) {
		Vector v = new Vector();
		ParameterMetaInfo params = realmParam();
		params.add(COLUMNS[2], Byte.valueOf(principalType), Types.TINYINT);
		try {
			// Only PRINCIPALNAME is selected, in name order.
			Recordset rs = query(new Field[] { fields(1) }, "WHERE REALM=? AND PRINCIPALTYPE=? ORDER BY PRINCIPALNAME",
					params, true);
			try {
				while (rs.next()) {
					v.addElement(rs.getString(0));
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
		}
		return v;
	}

	private ParameterMetaInfo realmParam() {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(COLUMNS[0], realm, Types.VARCHAR);
		return params;
	}

	/**
	 * Values are added in placeholder order: REALM, PRINCIPALNAME, PRINCIPALTYPE.
	 */
	private ParameterMetaInfo principal(String principalName, byte principalType) {
		ParameterMetaInfo params = realmParam();
		params.add(COLUMNS[1], principalName, Types.VARCHAR);
		params.add(COLUMNS[2], Byte.valueOf(principalType), Types.TINYINT);
		return params;
	}

	private ParameterMetaInfo path(String principalName, byte principalType, String aliasPath) {
		ParameterMetaInfo params = principal(principalName, principalType);
		// Upper-cased to match the UPPER(ALIASPATH) or UPPER(PARENTPATH) side of the condition.
		params.add(COLUMNS[3], aliasPath.toUpperCase(), Types.VARCHAR);
		return params;
	}
}
