/*
 * Stores per-locale translated strings keyed by an NLSType value and a key text, in one table
 * registered with the server database. Field definitions are appended in *_INDEX order, which
 * makes those constants table column positions. Reads build TextNLSRecord objects from recordsets
 * whose positions follow the requested field array. saveNLS replaces all rows of a locale inside a
 * callback run under a table-named lock, and deleteNLS removes them through the inherited helper.
 * Locales are compared as Locale.toString() strings.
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
import jet.server.log.ServiceLogger;
import jet.server.util.ServerUtil;

public class GlobalNLSTextTable extends TableImpl {
	
	public static final int VERSION = 1;
	
	public static final String TABLE_NAME = "GLOBAL_NLS_TEXT_" + VERSION;
	
	private static final String[] COLUMNS = new String[]{"LOC", "NLS_TYPE", "KEY_TEXT",
		"VALUE_TEXT"};
	
	private static final int LOC_INDEX = 0;
	
	private static final int NLS_TYPE_INDEX = 1;
	
	private static final int KEY_TEXT_INDEX = 2;
	
	private static final int VALUE_TEXT_INDEX = 3;
	
	/**
	 * Fields must be appended before the existence check so createTable sees all four columns. The
	 * table is created only if the database does not list it yet, then registered as an ordinary
	 * and a system table, which requires db to be a DatabaseImpl.
	 */
	GlobalNLSTextTable(Database db) throws InstantiationException, SQLException{
		super(db, TABLE_NAME);
		
		super.append(new FieldImpl(this.getName(), COLUMNS[LOC_INDEX], JDBCType.VARCHAR, 10, 9, 0));
		super.append(new FieldImpl(this.getName(), COLUMNS[NLS_TYPE_INDEX], JDBCType.INTEGER, 0, 9, 0));
		super.append(new FieldImpl(this.getName(), COLUMNS[KEY_TEXT_INDEX], JDBCType.VARCHAR, 255, 9, 0));
		super.append(new FieldImpl(this.getName(), COLUMNS[VALUE_TEXT_INDEX], JDBCType.VARCHAR, 512, 1, 0));
	
		if(!db.tables().contains(super.getName())){
			adapter.createTable(this);
		}
		((DatabaseImpl)db).append(this);
		((DatabaseImpl)db).appendSystemTable(this);
	}
	
	/**
	 * Only LOC is selected, so position LOC_INDEX (0) is that column; locales that
	 * ServerUtil.getLocale returns as null are skipped.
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
	
	public List queryNLS(Locale loc) throws SQLException{
		List records = new ArrayList();
			
		StringBuilder where = new StringBuilder("where ");
		where.append(COLUMNS[LOC_INDEX]).append("=?");
		
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(super.fields(LOC_INDEX).getName(), loc.toString(), Types.VARCHAR);
		
		Recordset rs = super.query(new Field[]{this.fields(NLS_TYPE_INDEX), this.fields(KEY_TEXT_INDEX), this.fields(VALUE_TEXT_INDEX)}, where.toString(), params, true);
		try{
			while(rs.next()){
				// LOC is not selected, so each table index minus one gives its recordset position:
				// NLS_TYPE 1 becomes 0, KEY_TEXT 2 becomes 1, VALUE_TEXT 3 becomes 2.
				int type = rs.getInt(NLS_TYPE_INDEX - 1);
				String key = rs.getString(KEY_TEXT_INDEX - 1);
				String value = rs.getString(VALUE_TEXT_INDEX - 1);
				
				// A stored type with no NLSType constant, such as 4, is logged at debug level and
				// skipped instead of failing the whole read.
				NLSType nlsType = NLSType.fromTypeValue(type);
				if(nlsType == null){
					ServiceLogger.logDebug("Invalid GlobalNLS text type: " + type);
					
					continue;
				}
				
				records.add(new TextNLSRecord(nlsType, key, value));
			}		
		}finally{
			rs.close();
		}
		return records;
	}
	
	/**
	 * Matches on locale, the record's type value and its key text, and on success writes the first
	 * row's value into the record. With no match the record keeps its old value and false is
	 * returned.
	 */
	public boolean queryNLS(Locale loc, TextNLSRecord record) throws SQLException{
		StringBuilder where = new StringBuilder("where ");
		where.append(COLUMNS[LOC_INDEX]).append("=?").append(" and ")
			.append(COLUMNS[NLS_TYPE_INDEX]).append("=?").append(" and ")
			.append(COLUMNS[KEY_TEXT_INDEX]).append("=?");
		
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(super.fields(LOC_INDEX).getName(), loc.toString(), Types.VARCHAR);
		params.add(super.fields(NLS_TYPE_INDEX).getName(), Integer.valueOf(record.getType().getTypeValue()), Types.INTEGER);
		params.add(super.fields(KEY_TEXT_INDEX).getName(), record.getKeyText(), Types.VARCHAR);
		
		Recordset rs = super.query(new Field[]{fields(VALUE_TEXT_INDEX)}, where.toString(), params, true);
		try{
			if(rs.next()){
				record.setValueText(rs.getString(0));
				return true;
			}else{
				return false;
			}
		}finally{
			rs.close();
		}
	}
	
	/**
	 * Deletes all rows of the locale, then batch-inserts the records, both on the callback's
	 * connection while the TABLE_NAME lock is held. An empty list just clears the locale and
	 * returns 0, and every element must be a TextNLSRecord.
	 */
	public int saveNLS(final Locale loc, final List records) throws SQLException{
		final StringBuilder delSql = new StringBuilder("delete from ");
		delSql.append(super.getName()).append(" WHERE ").append(COLUMNS[LOC_INDEX]).append("=?");
		
		final StringBuilder insSql = new StringBuilder("insert into ");
		insSql.append(super.getName());
		insSql.append("(").append(COLUMNS[LOC_INDEX]);
		insSql.append(",").append(COLUMNS[NLS_TYPE_INDEX]);
		insSql.append(",").append(COLUMNS[KEY_TEXT_INDEX]);
		insSql.append(",").append(COLUMNS[VALUE_TEXT_INDEX]);
		insSql.append(")values(").append("?,?,?,?").append(")");
			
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
					
					if(records.size() == 0){
						return total;
					}
					
					try{
						ps = conn.prepareStatement(insSql.toString());
						for(int i=0; i<records.size(); i++){
							TextNLSRecord tnr = (TextNLSRecord)records.get(i);
							ps.setString(1, loc.toString());
							ps.setInt(2, tnr.getType().getTypeValue());
							ps.setString(3, tnr.getKeyText());
							ps.setString(4, tnr.getValueText());
							ps.addBatch();
						}
						
						// The result counts inserted rows only, e.g. a batch of two reporting {1,
						// 1} returns 2; deleted rows are not included.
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
			// Lock failures reach callers as an SQLException holding only the lock message.
			throw new SQLException("lock error: " + e.getMessage());
		}
	}
	
	public int deleteNLS(Locale loc) throws SQLException{
		StringBuilder where = new StringBuilder("where ");
		where.append(super.fields(LOC_INDEX).getName()).append("=?");
		
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(super.fields(LOC_INDEX).getName(), loc.toString(), Types.VARCHAR);
		
		return super.delete(where.toString(), params);
	}
}
