package jet.server.schedule;

import guitools.toolkit.JDebug;

import java.util.Hashtable;

import jet.controls.JetObject;
import jet.controls.JetRootable;
import jet.controls.JetSet;
import jet.controls.JetString;
import jet.jetc.ReportLoader;
import jet.server.log.ServiceLogger;
import jet.util.TreeIterater;

/**
 * Holds a named set of schedule objects, saved to and loaded from a file through ReportLoader
 * under the tag "JetSchds". It keeps two naming tables alongside the children. clearMem deletes
 * every child and drops the tables and the name.
 */
public class JetSchds extends JetSet implements JetRootable{

	public JetSchds() {
	}

	public JetSchds(String name)
	{
		this.name.set(name);
	}

	public String getName()
	{
		return name.get();
	}
	
	/**
	 * A null path is ignored. Save failures are logged, not thrown.
	 */
	public void saveToFile(String path)
	{
		if (path == null)
		{
			return;
		}
		ReportLoader loader = new ReportLoader();
		try
		{
			loader.save(this, "JetSchds", path);
		}
		catch(Exception ex)
		{
			JDebug.WARNING(ex);
			ServiceLogger.logError(ex);
		}
	}
	
	/**
	 * Returns null for a null path, or when loading or the cast fails, since both are caught and
	 * logged.
	 */
	public static JetSchds loadFromFile(String path)
	{
		if (path == null)
		{
			return null;
		}
		ReportLoader loader = new ReportLoader(path);
		JetSchds schdss = null;
		try
		{
			schdss = (JetSchds)loader.loadObject();
		}
		catch(Exception ex)
		{
			JDebug.WARNING(ex);
			ServiceLogger.logError(ex);
		}
		return schdss;		
	}

	public void setNamingTable(Hashtable table)
	{
		namingTable = table;
	}

	public Hashtable getNamingTable()
	{
		return namingTable;
	}

	public void setNamingCount(Hashtable table)
	{
		namingCount = table;
	}

	/**
	 * Created on first use, so callers always get a table after construction, after
	 * setNamingCount(null) and after clearMem.
	 */
	public Hashtable getNamingCount()
	{
		if (namingCount == null)
		{
			namingCount = new Hashtable();
		}
		return namingCount;
	}

	/**
	 * Walks the tree with TreeIterater and deletes each child. It then clears the tables before
	 * nulling them, so any other holder of the same table also sees it emptied.
	 */
	public void clearMem()
	{
		try
		{
			TreeIterater iter = new TreeIterater(this, true);
			JetObject child;
			while((child = (JetObject)iter.next()) != null)
			{
				child.delete();
			}
			if (namingTable != null)
			{
				namingTable.clear();
				namingTable = null;
			}
			if (namingCount != null)
			{
				namingCount.clear();
				namingCount = null;
			}
			name = null;
		}
		catch(Throwable th)
		{
			JDebug.WARNING(th);
			ServiceLogger.logError(th);
		}
	}

//////////////////// implement JetRootable interface ////////////////////

	public int getRefCount() {
		// Reference counting and caching are no-ops: the count stays 0 and isCached is always
		// false.
		return 0;
	}

	public void refer() {
	
	}

	public void free() {

	}

	/**
	 * Default version returned by getVersion until setVersion replaces it.
	 */
	private int version = 65570;

	public void setCached(boolean cached) {

	}

	public boolean isCached() {
		return false;
	}
	
	public void setVersion(int version)
	{
		this.version = version;
	}
	
	public int getVersion()
	{
		return version;
	}

//////////////////// implement JetRootable interface ////////////////////

	public JetString name = new JetString(this, "Name");

	private Hashtable namingTable = new Hashtable();

	private Hashtable namingCount = null;
}
