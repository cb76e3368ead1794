/*
 * Presents the text and font NLS tables as one store, routing each record by its runtime type and
 * merging results text first, then font.
 */
package jet.server.db.nls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jet.server.api.db.Database;

public class GlobalNLSTable {
	
	private GlobalNLSTextTable textTable;
	
	private GlobalNLSFontTable fontTable;
	
	public GlobalNLSTable(Database db) throws InstantiationException, SQLException{
		textTable = new GlobalNLSTextTable(db);
		fontTable = new GlobalNLSFontTable(db);
	}
	
	public void close(){
		textTable.close();
		fontTable.close();
		
		textTable = null;
		fontTable = null;
	}
	
	/**
	 * Starts from the text table's locales and appends font locales not already present by
	 * Locale.equals; duplicates inside the text list are kept.
	 */
	public List availableLocales() throws SQLException{
		List locs = textTable.queryNLSLocales();
		List fontLocs = fontTable.queryNLSLocales();
		
		for(int i=0; i<fontLocs.size(); i++){
			Locale loc = (Locale)fontLocs.get(i);
			if(!locs.contains(loc)){
				locs.add(loc);
			}
		}
		return locs;
	}
	
	public List queryNLS(Locale loc) throws SQLException{
		List records = textTable.queryNLS(loc);
		records.addAll(fontTable.queryNLS(loc));
		
		return records;
	}
	
	/**
	 * Any record that is not a TextNLSRecord is cast to FontNLSRecord, so any other NLSRecord type
	 * throws ClassCastException.
	 */
	public boolean queryNLS(Locale loc, NLSRecord record) throws SQLException{
		boolean ret;
		if(record instanceof TextNLSRecord){
			ret = textTable.queryNLS(loc, (TextNLSRecord)record);
		}else{
			ret = fontTable.queryNLS(loc, (FontNLSRecord)record);
		}
		return ret;
	}
	
	public int saveNLS(Locale loc, List records) throws SQLException{
		List textRecords = new ArrayList();
		List fontRecords = new ArrayList();
		
		for(int i=0; i<records.size(); i++){
			NLSRecord record = (NLSRecord)records.get(i);
			if(record instanceof TextNLSRecord){
				textRecords.add((TextNLSRecord)record);
			}else{
				fontRecords.add((FontNLSRecord)record);
			}
		}
		// Both tables are always saved, each under its own lock call, so a list holding only text
		// records still deletes every font row for the locale.
		int count = textTable.saveNLS(loc, textRecords) + fontTable.saveNLS(loc, fontRecords);
		return count;
	}
	
	public int deleteNLS(Locale loc) throws SQLException{
		int count = textTable.deleteNLS(loc) + fontTable.deleteNLS(loc);
		return count;
	}
}
