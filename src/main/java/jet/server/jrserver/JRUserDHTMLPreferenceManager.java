/*
 * Supplies the DHTML kind of per-user preferences on top of JRUserPreferenceManagerBase. It reads
 * the application defaults from a properties resource beside this class and tells the base to drop
 * keys with no default on every save. Install properties can replace a default but cannot add a
 * key. The public load and remove methods only forward to the base, which does the merging and
 * caching.
 */
package jet.server.jrserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import jet.cs.ExProperties;
import jet.server.ServerEnv;
import jet.server.api.UserPreferenceManager;
import jet.server.api.cluster.ClusterException;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;

public class JRUserDHTMLPreferenceManager extends JRUserPreferenceManagerBase implements UserPreferenceManager
{
    private static String defaultPropFile = "dhtmlprefer.default.properties";
    
    private static final String DHTML_PREFERENCE_MANAGER = "dhtmlPreference";

    JRUserDHTMLPreferenceManager( String baseDir, String realmName ) throws Exception
    {
    	super(baseDir, realmName, DHTML_PREFERENCE_MANAGER);
    }

    public void loadDefaultPref()
    {
        super.getDefaultUserPreference();
    }
    
    public void loadPreference(String user)
    {
        super.getUserPreference(user);
    }
    
    public void removePreferencesByValidUserNames( Enumeration valid )
    {
        super.unloadInvlaidUserPreferences(valid);
    }

    protected ClusterMap getPrefClusterMap() throws ClusterException {
        return MapFactory.getMapForRealm(realmName, MapAttr.DHTML_PREFERENCE_MANAGER);
    }
    
    protected boolean isFilterInvalidKeysOnSave() {
    	return true;
    }
    
	protected Properties getAppDefaultPref() 
	{
		Properties p = getProperties(defaultPropFile);
	    
	    // install properties override only keys that already have a default
	    ExProperties installProps = ServerEnv.getInstallProps();
	    if( installProps != null && installProps.size() > 0 )
	    {
	        // The copy is needed because removing through keySet would delete entries from the
	        // shared install properties. Example: defaults a=1 with install a=2 and b=3 give a=2,
	        // and b is dropped.
	        Properties installProps2 = new Properties();
	        installProps2.putAll(installProps);
	        installProps2.keySet().retainAll(p.keySet());
	        p.putAll(installProps2);
	    }
	    return p;
	}
	
	/**
	 * Loads a properties resource relative to the calling class.
	 */
	public static Properties getProperties( String propFileName )
	{
		// Frame 0 is this method and frame 1 is its caller. The resource name is resolved against
		// the caller's class, so for getAppDefaultPref it resolves beside this class.
		StackTraceElement[] stackElements = new Throwable().getStackTrace( );
		Class callerClass = null;
		try
		{
			callerClass = Class.forName( stackElements[1].getClassName( ) );
		}
		catch ( ClassNotFoundException e )
		{
		}
		InputStream is = callerClass.getResourceAsStream( propFileName );
		Properties result = new Properties( );
		try
		{
			result.load( is );
		}
		catch ( IOException ex )
		{
			// On a read error the trace is printed and whatever loaded so far is returned.
			ex.printStackTrace( );
		}
		finally
		{		
			try
			{
				is.close( );
			}
			catch ( Exception ex )
			{
			}
		}
		return result;
    }
}
