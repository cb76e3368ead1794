/*
 * Stores per-locale font substitution rows in one table registered with the server database, each
 * row mapping an original face and size to a target face, size and relative flag. Field
 * definitions are appended in the order of the *_INDEX constants, so those constants double as
 * table column positions. Reads go through the inherited query helper, and the returned recordsets
 * number their columns by the requested field array. Writes either replace a locale's rows
 * wholesale in a locked callback or delete them through the inherited helper. Locales are matched
 * by Locale.toString(), for example "en_US".
 */
package jet.server.db.nls;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jet.server.api.db.Database;
import jet.server.api.db.Field;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;
import jet.server.db.core.trans.ExecuteCallback;
import jet.server.db.core.trans.LockException;
import jet.server.util.ServerUtil;

public class GlobalNLSFontTable extends TableImpl {
	
	public static final int VERSION = 1;
	
	public static final String TABLE_NAME = "GLOBAL_NLS_FONT_" + VERSION;
	
	/**
	 * Column names in table order; the *_INDEX constants index into this array and into fields(),
	 * so reordering one without the other breaks every query and insert.
	 */
	private static final String[] COLUMNS = new String[]{"LOC", "ORG_FACE", "ORG_SIZE",
		"TAR_FACE", "TAR_SIZE", "IS_RELATIVE"};
	
	private static final int LOC_INDEX = 0;
	
	private static final int ORG_FACE_INDEX = 1;
	
	private static final int ORG_SIZE_INDEX = 2;
	
	private static final int TAR_FACE_INDEX = 3;
		
	private static final int TAR_SIZE_INDEX = 4;
	
	private static final int IS_RELATIVE_INDEX = 5;
	
	/**
	 * Fields are defined before the existence check so createTable receives the full column list.
	 * The table is created only when the database does not already list it, then registered as
	 * both an ordinary and a system table, which requires db to be a DatabaseImpl.
	 */
	GlobalNLSFontTable(Database db) throws InstantiationException, SQLException{
		super(db, TABLE_NAME);
		
		super.append(new FieldImpl(this.getName(), COLUMNS[LOC_INDEX], JDBCType.VARCHAR, 10, 9, 0));
		super.append(new FieldImpl(this.getName(), COLUMNS[ORG_FACE_INDEX], JDBCType.VARCHAR, 20, 9, 0));
		super.append(new FieldImpl(this.getName(), COLUMNS[ORG_SIZE_INDEX], JDBCType.INTEGER, 0, 9, 0));
		super.append(new FieldImpl(this.getName(), COLUMNS[TAR_FACE_INDEX], JDBCType.VARCHAR, 20, 1, 0));
		super.append(new FieldImpl(this.getName(), COLUMNS[TAR_SIZE_INDEX], JDBCType.INTEGER, 0, 1, 0));
		super.append(new FieldImpl(this.getName(), COLUMNS[IS_RELATIVE_INDEX], JDBCType.BIT, 0, 1, 0));
	
		if(!db.tables().contains(super.getName())){
			adapter.createTable(this);
		}
		((DatabaseImpl)db).append(this);
		((DatabaseImpl)db).appendSystemTable(this);
	}
	
	/**
	 * Reads only the LOC column, so LOC_INDEX (0) is also that column's position in the recordset;
	 * values that ServerUtil.getLocale maps to null are dropped.
	 */
	public List queryNLSLocales() throws SQLException{
		List locs = new ArrayList();
			
		Recordset rs = super.query(new Field[]{super.fields(LOC_INDEX)}, "", true);
		try{
			while(rs.next()){
				Locale loc = ServerUtil.getLocale(rs.getString(LOC_INDEX));
				if(loc != null){
					locs.add(loc);
				}
			}		
		}finally{
			rs.close();
		}
		return locs;
	}
	
	/**
	 * Recordset positions follow the selected array, not the table: 0 is ORG_FACE, 1 ORG_SIZE, 2
	 * TAR_FACE, 3 TAR_SIZE, 4 IS_RELATIVE. Returns an empty list when the locale has no rows.
	 */
	public List queryNLS(Locale loc) throws SQLException{
		List records = new ArrayList();
			
		StringBuilder where = new StringBuilder("where ");
		where.append(super.fields(LOC_INDEX).getName()).append("=?");
		
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(super.fields(LOC_INDEX).getName(), loc.toString(), Types.VARCHAR);
		
		Recordset rs = super.query(new Field[]{super.fields(ORG_FACE_INDEX), super.fields(ORG_SIZE_INDEX), super.fields(TAR_FACE_INDEX),
				super.fields(TAR_SIZE_INDEX), super.fields(IS_RELATIVE_INDEX)}, where.toString(), params, true);
		try{
			while(rs.next()){
				String orgFace = rs.getString(0);
				int orgSize = rs.getInt(1);
				String tarFace = rs.getString(2);
				int tarSize = rs.getInt(3);
				boolean relative = rs.getBoolean(4);
								
				records.add(new FontNLSRecord(orgFace, orgSize, tarFace, tarSize, relative));
			}		
		}finally{
			rs.close();
		}
		return records;
	}
	
	/**
	 * Looks up the row keyed by locale, original face and original size, then copies the target
	 * face, size and relative flag into the passed record. Only the first matching row is used; on
	 * no match the record is left untouched and false is returned.
	 */
	public boolean queryNLS(Locale loc, FontNLSRecord record) throws SQLException{
		StringBuilder where = new StringBuilder("where ");
		where.append(COLUMNS[LOC_INDEX]).append("=?").append(" and ")
			.append(COLUMNS[ORG_FACE_INDEX]).append("=?").append(" and ")
			.append(COLUMNS[ORG_SIZE_INDEX]).append("=?");
				
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(super.fields(LOC_INDEX).getName(), loc.toString(), Types.VARCHAR);
		params.add(super.fields(ORG_FACE_INDEX).getName(), record.getOrginalFace(), Types.VARCHAR);
		params.add(super.fields(ORG_SIZE_INDEX).getName(), Integer.valueOf(record.getOrginalSize()), Types.INTEGER);
		
		Recordset rs = super.query(new Field[]{super.fields(TAR_FACE_INDEX), super.fields(TAR_SIZE_INDEX),
				super.fields(IS_RELATIVE_INDEX)}, where.toString(), params, true);
		try{
			if(rs.next()){
				String tarFace = rs.getString(0);
				int tarSize = rs.getInt(1);
				boolean relative = rs.getBoolean(2);
								
				record.setTargetFace(tarFace);
				record.setTargetSize(tarSize);
				record.setRelative(relative);
				
				return true;
			}else{
				return false;
			}
		}finally{
			rs.close();
		}
	}
	
	/**
	 * Replaces every font row of the locale. The delete runs first, then all records are inserted
	 * as one batch, both on the connection given to the callback while the lock named TABLE_NAME
	 * is held. An empty list therefore clears the locale and returns 0, and each element must be a
	 * FontNLSRecord.
	 */
	public int saveNLS(final Locale loc, final List recs) throws SQLException{
		final StringBuilder delSql = new StringBuilder("delete from ");
		delSql.append(super.getName()).append(" WHERE ").append(COLUMNS[LOC_INDEX]).append("=?");
				
		final StringBuilder insSql = new StringBuilder("insert into ");
		insSql.append(super.getName());
		insSql.append("(").append(COLUMNS[LOC_INDEX]);
		insSql.append(",").append(COLUMNS[ORG_FACE_INDEX]);
		insSql.append(",").append(COLUMNS[ORG_SIZE_INDEX]);
		insSql.append(",").append(COLUMNS[TAR_FACE_INDEX]);
		insSql.append(",").append(COLUMNS[TAR_SIZE_INDEX]);
		insSql.append(",").append(COLUMNS[IS_RELATIVE_INDEX]);
		insSql.append(")values(").append("?,?,?,?,?,?").append(")");
			
		try{
			return ((Integer)((DatabaseImpl)super.getDatabase()).getTransExecutor().executeInLock(TABLE_NAME, new ExecuteCallback(){
	
				public Object execute(Connection conn) throws SQLException {
					int total = 0;
					PreparedStatement ps = null;
					try{
						ps = conn.prepareStatement(delSql.toString());
						ps.setString(1, loc.toString());
						ps.execute();
					}finally{
						if(ps != null) ps.close();
					}
					
					if(recs.size() == 0){
						return total;
					}
					
					try{
						ps = conn.prepareStatement(insSql.toString());
						for(int i=0; i<recs.size(); i++){
							FontNLSRecord record = (FontNLSRecord)recs.get(i);
							ps.setString(1, loc.toString());
							ps.setString(2, record.getOrginalFace());
							ps.setInt(3, record.getOrginalSize());
							ps.setString(4, record.getTargetFace());
							ps.setInt(5, record.getTargetSize());
							ps.setBoolean(6, record.isRelative());
							ps.addBatch();
						}
						
						// Summing per-statement counts gives the rows inserted, e.g. {1, 1, 1}
						// yields 3; deleted rows are not counted.
						int[] ret = ps.executeBatch();
						for(int j=0; j<ret.length; j++){
							// A driver may report a row added with no count (SUCCESS_NO_INFO).
							total += ret[j] == Statement.SUCCESS_NO_INFO ? 1 : ret[j];
						}
					}finally{
						if(ps != null) ps.close();
					}	
					return total;
				}
			}));
		}catch(LockException e){
			// A failure to obtain the lock reaches callers as an SQLException carrying only the
			// lock message.
			throw new SQLException("lock error: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the count from the inherited delete for rows whose LOC equals loc.toString().
	 */
	public int deleteNLS(Locale loc) throws SQLException{
		StringBuilder where = new StringBuilder("where ");
		where.append(super.fields(LOC_INDEX).getName()).append("=?");
		
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(super.fields(LOC_INDEX).getName(), loc.toString(), Types.VARCHAR);
		
		return super.delete(where.toString(), params);
	}
}
