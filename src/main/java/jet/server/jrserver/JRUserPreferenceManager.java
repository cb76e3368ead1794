/*
 * Supplies the general per-user preference kind on top of JRUserPreferenceManagerBase. It builds
 * the application defaults in code and keeps every key on save, including keys that have no
 * default. The defaults are fixed string values for list columns, skin, language and export
 * options. One more entry is added for each custom field name that the resource manager reports as
 * enabled. The base builds these defaults once while constructing the manager and layers the saved
 * realm-wide values and the per-user values over them.
 */
package jet.server.jrserver;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import jet.server.api.UserPreferenceManager;
import jet.server.api.cluster.ClusterException;
import jet.server.api.http.HttpUtil;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.util.HeadlessHelper;

public class JRUserPreferenceManager extends JRUserPreferenceManagerBase implements UserPreferenceManager
{
    private static final String PREFERENCE_TYPE = "preference";

    /**
     * Construction needs the HTTP report server to be reachable. The base calls getAppDefaultPref,
     * which asks that server's resource manager for custom field names, and in cluster mode the
     * base also asks the server for its data service.
     */
    JRUserPreferenceManager( String baseDir, String realmName ) throws Exception
    {
        super(baseDir, realmName, PREFERENCE_TYPE);
    }

    /**
     * The merged result is discarded. The call is made for its side effect: it loads the saved
     * realm-wide set into the cluster map if that set is not already cached.
     */
    public void loadDefaultPref()
    {
        super.getDefaultUserPreference();
    }
    
    /**
     * Does the same for one user, and also loads the default set on the way. A null or empty name
     * resolves to the default key.
     */
    public void loadPreference(String user)
    {
        super.getUserPreference(user);
    }
    
    /**
     * Passes on the names of users whose cached sets are still wanted; the base builds the key
     * list from them.
     */
    public void removePreferencesByValidUserNames( Enumeration valid )
    {
        super.unloadInvlaidUserPreferences(valid);
    }

    protected ClusterMap getPrefClusterMap() throws ClusterException {
        // Keys in this map start with preference, which keeps them distinct from the
        // dhtmlPreference keys of the other kind.
        return MapFactory.getMapForRealm(realmName, MapAttr.USER_PREFERENCE_MANAGER);
    }
    
    protected boolean isFilterInvalidKeysOnSave() {
    	// Keys with no application default are still saved. This lets custom field keys that were
    	// enabled after construction persist.
    	return false;
    }
    
	protected Properties getAppDefaultPref() {
		// Every value stored here is a String. Properties.getProperty returns null for a value
		// that is not a String, which is why numbers go through String.valueOf.
		Properties p = new Properties();
	    // Numeric codes are stored exactly as written; nothing in this class reads or checks them.
	    p.put("page_style", String.valueOf(1));
	    p.put("default_view_format", String.valueOf(8));
	    p.put("days_definition_for_completed", "0");
	    p.put("parameters_display_size", "100");
	    // Column display flags for the reports, scheduled, active and completed lists, each stored
	    // as the string true or false.
	    p.put("reports_name", "true");
	    p.put("reports_type", "true");
	    p.put("reports_description", "true");
	    p.put("reports_status", "true");
	    p.put("reports_last_modified", "true");
	    p.put("scheduled_task_id", "false");
	    p.put("scheduled_task_name", "true");
	    p.put("scheduled_catalog", "false");
	    p.put("scheduled_report", "true");
	    p.put("scheduled_reports", "false");
	    p.put("scheduled_submitter", "false");
	    p.put("scheduled_launch_type", "false");
	    p.put("scheduled_next_run_at", "true");
	    p.put("scheduled_last_run_at", "false");
	    p.put("scheduled_is_successful", "false");
	    p.put("scheduled_task_type", "true");
	    p.put("scheduled_is_enable", "true");
	    p.put("active_task_id", "false");
	    p.put("active_task_name", "true");
	    p.put("active_started_time", "true");
	    p.put("active_engine_status", "false");
	    p.put("active_catalog", "false");
	    p.put("active_report", "true");
	    p.put("active_reports", "false");
	    p.put("active_launch_type", "false");
	    p.put("active_task_type", "true");
	    p.put("active_submitter", "false");
	    p.put("active_parameters", "false");
	    p.put("active_parameters_values", "true");
	    p.put("completed_task_id", "false");
	    p.put("completed_task_name", "true");
	    p.put("completed_completed_time", "true");
	    p.put("completed_is_successful", "true");
	    p.put("completed_catalog", "false");
	    p.put("completed_report", "true");
	    p.put("completed_reports", "false");
	    p.put("completed_parameter_file", "false");
	    p.put("completed_parameters", "false");
	    p.put("completed_result_files", "false");
	    p.put("completed_launch_type", "false");
	    p.put("completed_task_type", "true");
	    p.put("completed_submitter", "false");
	    p.put("completed_error_message", "false");
	    p.put("completed_engine_status", "false");
	    // The same flag pattern applies to the on-demand and background lists.
	    p.put("ondemands_report", "true");
	    p.put("ondemands_time", "true");
	    p.put("ondemands_time_elapse", "false");
	    p.put("ondemands_started_time", "true");
	    p.put("ondemands_catalog_version", "false");
	    p.put("background_status", "true");
	    p.put("background_format", "true");
	    p.put("ondemands_report_version", "false");
	    p.put("ondemands_catalog", "false");
	    p.put("ondemands_parameter", "false");
	    p.put("ondemands_cancelled", "false");
	    // Version list columns for outputs, documents, catalogs and reports; every one of them is
	    // switched on.
	    p.put("version_output", "true");
	    p.put("version_number", "true");
	    p.put("version_creator", "true");
	    p.put("version_parameters", "true");
	    p.put("version_parameters_values", "true");
	    p.put("doc_version_output", "true");
	    p.put("doc_version_number", "true");
	    p.put("doc_version_creator", "true");
	    p.put("doc_version_parameters", "true");
	    p.put("doc_version_parameters_values", "true");
	    p.put("cat_version_number", "true");
	    p.put("rpt_version_number", "true");
	    // The crd lists repeat the column-flag pattern for their list, scheduled, running and
	    // completed views.
	    p.put("crd_list_name", "true");
	    p.put("crd_list_path", "false");
	    p.put("crd_list_catalog", "true");
	    p.put("crd_list_data_source", "true");
	    p.put("crd_list_data_type", "false");
	    p.put("crd_list_last_modified", "true");
	    p.put("crd_scheduled_name", "true");
	    p.put("crd_scheduled_path", "false");
	    p.put("crd_scheduled_catalog", "true");
	    p.put("crd_scheduled_data_source", "true");
	    p.put("crd_scheduled_data_type", "false");
	    p.put("crd_scheduled_last_modified", "false");
	    p.put("crd_scheduled_next_run_time", "true");
	    p.put("crd_scheduled_last_run_time", "true");
	    p.put("crd_scheduled_is_successful", "false");
	    p.put("crd_running_name", "true");
	    p.put("crd_running_path", "false");
	    p.put("crd_running_catalog", "true");
	    p.put("crd_running_data_source", "true");
	    p.put("crd_running_data_type", "false");
	    p.put("crd_running_start_time", "true");
	    p.put("crd_running_paramters", "false");
	    p.put("crd_completed_name", "true");
	    p.put("crd_completed_path", "false");
	    p.put("crd_completed_catalog", "true");
	    p.put("crd_completed_data_source", "true");
	    p.put("crd_completed_data_type", "false");
	    p.put("crd_completed_is_successful", "true");
	    p.put("crd_completed_completed_time", "true");
	    // Skin and waiting-page settings mix file names, font settings and booleans, all kept as
	    // strings.
	    p.put("skin_style", "Default");
	    p.put("skin_enable_waitting_page", "true");
	    p.put("skin_format", "standard");
	    p.put("skin_enable_loading_statue", "true");
	    p.put("skin_waitting_statue", "loadingxp.gif");
	    p.put("skin_waitting_page", "waiting.jsp");
	    p.put("skin_tip_font_family", "Tahoma");
	    p.put("skin_tip_font_size", "11");
	    p.put("skin_tip_font_isblod", "true");
	    p.put("skin_tip_font_isitalic", "false");
	    p.put("skin_tip_font_isunderline", "false");
	    p.put("skin_statue_align", "Bottom");
	    p.put("popup_dhtml_window", "true");
	    p.put("only_css_style", "true");
	    p.put("jrs.enable_to_prefer_server", "true");
	    p.put("jrs.use_section508_compliant_page", "false");
	    p.put("locale_nls", "en_US");
	    p.put("enable_setting_display_language", "false");
	    p.put("is_forced_language", "false");
	    p.put("jrs.zip_result", "false");	        
	    // Both resolution defaults are taken from HeadlessHelper when the base builds its
	    // defaults, which happens once per manager. They are not recomputed for each request.
	    p.put("jrs.dhtml_resolution", String.valueOf(HeadlessHelper.getScreenResolution( )));
	    // From here on, export options sit under the jrs. prefix, so a getUserPreference(user,
	    // "jrs.") query returns all of them, including those coming from defaults.
	    p.put("jrs.no_margin_html", "false");
	    p.put("jrs.is_multi_files", "false");
	    p.put("jrs.embedded_css", "false");
	    p.put("jrs.has_hyperlink", "true");
	    p.put("jrs.has_page_number", "true");
	    p.put("jrs.relative_font_size", "false");
	    p.put("jrs.drilldown", "false");
	    p.put("jrs.use_section508_output", "false");
	    p.put("jrs.use_html_table", "false");
	    p.put("jrs.is_applet_chart", "true");
	    p.put("jrs.format_chart", "0");
	    p.put("jrs.html_resolution", String.valueOf(HeadlessHelper.getScreenResolution( )));
	    p.put("jrs.web_browser", "0");
	    p.put("jrs.text_overflow", "1");
	    p.put("jrs.no_margin_pdf", "false");
	    p.put("jrs.compress_image_pdf", "20");
	    p.put("jrs.print_mode_pdf", "false");
	    p.put("jrs.toc_pdf", "false");
	    p.put("jrs.drilldown_pdf", "false");
	    p.put("jrs.pdf_encrypt", "false");
	    p.put("jrs.pdf_sign", "false");
	    p.put("jrs.is_wordwrap", "0");
	    p.put("jrs.excel2000", "false");
	    p.put("jrs.excel_layout", "true");
	    p.put("jrs.has_shapes", "false");
	    p.put("jrs.excel_advanced", "false");
	    // An empty string is a real value. getProperty returns it instead of falling back to a
	    // lower level, so a user who saves an empty header keeps it empty.
	    p.put("jrs.print_header", "");
	    p.put("jrs.print_footer", "");
	    p.put("jrs.print_gridlines", "false");
	    p.put("jrs.is_norm_txt", "true");
	    p.put("jrs.is_quotemark", "true");
	    p.put("jrs.is_repeat", "false");
	    p.put("jrs.delimiter", "");
	    p.put("jrs.is_text_delimiter", "jrs.is_csv");
	    p.put("jrs.txt_compress", "false");
	    p.put("jrs.udchar_width", "");
	    p.put("jrs.udchar_height", "");
	    p.put("jrs.hasHeadFoot", "true");
	    p.put("jrs.txt_windows", "true");
	    p.put("jrs.best_editing_rtp", "false");
	    p.put("jrs.no_margin_rtf", "false");
	    p.put("jrs.is_only_data", "false");
	    p.put("jrs.no_margin_ps", "false");
	    p.put("jrs.frameapplet", "true");
	    p.put("jrs.zip_applet_result", "false");
	    p.put("jrs.applet_type", String.valueOf(3));
	    p.put("jrs.pdf_compatibitly", "1");
	    // PDF password and signing fields start empty and stay empty until a user saves a value
	    // for them.
	    p.put("jrs.password_pdf", "");
	    p.put("jrs.has_pdf_permis_pasw", "false");
	    p.put("jrs.pdf_permis_pasw", "");
	    p.put("jrs.pdf_printallow", "0");
	    p.put("jrs.pdf_changallow", "0");
	    p.put("jrs.pdf_check_enablecopy", "false");
	    p.put("jrs.pdf_check_enableaccess", "true");
	    p.put("jrs.pdf_sign_method", "0");
	    p.put("jrs.pdf_digital_path", "");
	    p.put("jrs.pdf_user_pasw", "");
	    p.put("jrs.pdf_document_reson", "None");
	    p.put("jrs.pdf_edit_yourself", "");
	    p.put("jrs.pdf_location", "");
	    p.put("jrs.pdf_contact_inf", "");
	    // Display flags for the last login and last logout times.
	    p.put("jrs.user_last_login_time", "true");
	    p.put("jrs.user_last_logout_time", "false");
	    p.put("max_autocomplete_list_num", "3");
        p.put("jrs.enable_save_used_parameter_values", "false");
        p.put("jrs.enable_set_default_timezone", "false");
        // The time zone default is a literal string; this class does not parse it.
        p.put("default_timezone", "GMT +0:00");
        
        // This runs only when the base builds its defaults in its constructor. A field enabled
        // later gets no default entry, but because filtering is off, its saved values are still
        // kept.
        Vector enabledNames = HttpUtil.getHttpRptServer().getResourceManager().getEnabledCustomFieldNames();
        if( enabledNames != null )
        {
            // A null vector adds nothing, and each element must be a String or the cast fails.
            // Example: enabled names Region and Owner add PREFERENCE_NAME_Region=true and
            // PREFERENCE_NAME_Owner=true; a repeated name only sets the same key again.
            for( int i=0; i<enabledNames.size(); i++)
            {
                String name = (String) enabledNames.elementAt(i);
                name = "PREFERENCE_NAME_" + name;
                p.put( name, "true" );
            }
        }
        
	    
	    return p;
	}

}
