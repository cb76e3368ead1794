/*
 * Holds the metadata of one stored result version and builds a table of result-file sets keyed by
 * result name. That table comes from per-result detail info when some is given, or else from a
 * single destination file. The constructor replaces null strings with "", defaults the created
 * time to now and defaults the expiration to 100 years ahead. getAllResultFiles picks one
 * preferred entry from the table, and getResultFile, getRealPath and toProperties read through
 * that choice. toProperties flattens the state into a Properties map, and hasOnlyRSDorWST inspects
 * the table's entries.
 */
package jet.server.jrc.resource;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jet.cs.CSUtil;
import jet.server.api.ResultFiles;
import jet.server.api.ResultVersionRecord;
import jet.server.db.version.ResultDetailedInfo;
import jet.server.schedule.JRResultFiles;

public class ResultVersionRecordImpl implements ResultVersionRecord {

    private String versionId;

    private String versionName;
    
    private String catalogFile;
    
    private String reportFile;
    
    private String paramFile;
    
    private String resultFile;
    
    private String taskId;

    private String creator;

    /**
     * Holds the constructor's resultFormats argument; a nonzero value selects the format-based
     * JRResultFiles constructor both here and in initResultFiles.
     */
    private long resultId;

    private Date createdTime;

    private Date expirationTime;

    private int launchType;

    private int versionNumber;

    private String resourcePath;
    
    private int expirationMethod;
    
    /**
     * Maps a result name such as "jrs.report_result" to its JRResultFiles; the constructor
     * replaces it with a new table, and getAllReportResultFiles hands out this same table.
     */
    private Hashtable resultFiles = null;
    
    /**
     * Passed through unchanged to every format-based JRResultFiles built by this record.
     */
    private int resultSecBits = -1;
    
    public ResultVersionRecordImpl(String versionId, String versionName, int versionNumber, String catalogFile, String reportFile, String paramFile, String destFiles, String taskId, String creator,
            long resultFormats, Date createdTime, Date expirationTime, int launchType, String resourceLocation, int expireMethod, int resultSecBits, Hashtable detailedRstInfo) {
        this.versionId = versionId;
        
        // Nulls become "" because toProperties puts these strings into a Properties table, whose
        // put throws NullPointerException on a null value.
        versionName = versionName == null? "": versionName;
        this.versionNumber = versionNumber;
        
        catalogFile = catalogFile == null?"":catalogFile;
        reportFile = reportFile == null? "": reportFile;
        paramFile = paramFile == null? "" : paramFile;
        // Normalizing destFiles also keeps the destFiles.length() check further down from throwing
        // on null.
        destFiles = destFiles == null? "": destFiles;
        taskId = taskId == null? "": taskId;
        creator = creator == null? "": creator;
        
        this.versionName = versionName;
        this.catalogFile= catalogFile;
        this.reportFile = reportFile;
        this.paramFile = paramFile;
        this.resultFile = destFiles;
        this.taskId = taskId;
        this.creator = creator;
        this.resultId = resultFormats;
        
        
        // A missing created time falls back to the moment of construction, which toProperties
        // later writes as milliseconds.
        createdTime = createdTime == null? new Date(): createdTime;
        this.createdTime = createdTime;
        
        // without an expiration time the version expires in 100 years
        if( expirationTime == null ) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.add(Calendar.YEAR, 100);
            this.expirationTime = cal.getTime();
        }
        else {
            this.expirationTime = expirationTime;
        }
        
        this.expirationMethod = expireMethod;
        this.launchType = launchType;
        this.resourcePath = resourceLocation;
        this.resultSecBits = resultSecBits;
        resultFiles = new Hashtable();
        // A non-empty detail table wins; otherwise a non-empty destFiles gives one entry under
        // "jrs.report_result", and an empty destFiles leaves the table empty, so getAllResultFiles
        // returns null.
        if(detailedRstInfo != null && detailedRstInfo.size() > 0) {
            initResultFiles(detailedRstInfo);
        }
        else {
            if(destFiles.length() > 0) {
                JRResultFiles result = null;
                // Nonzero formats build a format-based result set; zero splits destFiles into base
                // name and extension with CSUtil.
                if(resultFormats != 0){
                    result = new JRResultFiles(destFiles, resultFormats, 0, 0, 0, resultSecBits);
                }else{
                    result = new JRResultFiles(CSUtil.getNameWithoutExt(destFiles), CSUtil.getExtName(destFiles));
                }
                resultFiles.put("jrs.report_result", result);
            }
        }
      }

    public String getCatalogFile() {
        return catalogFile;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    /**
     * Returns the value of launchType.
     */
    public int getLaunchType() {
        return launchType;
    }

    public String getParamFile() {
        return paramFile;
    }

    public String getReportFile() {
        return reportFile;
    }

    public String getResultFile() {
        ResultFiles rsts = getAllResultFiles();
        // Returns the first file name of the preferred set, or null when the table is empty;
        // elementAt(0) throws if that set holds no names.
        return rsts != null ? (String)rsts.getResultFileNames().elementAt(0) : null;
    }

    // prefers report, rst, rsd and wst results in that order, else any entry
    public ResultFiles getAllResultFiles() {
        // When none of the four known keys is present, the first key enumerated is used, and a
        // Hashtable gives no fixed key order, so which entry is chosen is not predictable.
        Enumeration keys = resultFiles.keys();
        if(keys.hasMoreElements()) {
            Object res = resultFiles.get("jrs.report_result");
            if(res == null)
                res = resultFiles.get("jrs.rst_result");
            if(res == null)
                res = resultFiles.get("jrs.rsd_result");
            if(res == null)
                res = resultFiles.get("jrs.wst_result");
            if(res == null){
                String key = (String)keys.nextElement();
                res = resultFiles.get(key);
            }
            return (ResultFiles)res;
        } else {
            return null;
        }        
    }
    
    public Hashtable getAllReportResultFiles() {
        return resultFiles;
    }
    
    /**
     * Every key must be a String and every value a ResultDetailedInfo, or the casts throw. Known
     * kinds are matched case-insensitively, but each entry is stored under its original key.
     */
    private void initResultFiles(Hashtable detailedRstInfo) {
        JRResultFiles jrst = null;
        for (Enumeration resultFileNames = detailedRstInfo.keys(); resultFileNames.hasMoreElements();) {
            String resultName = (String)resultFileNames.nextElement();
            ResultDetailedInfo info = (ResultDetailedInfo)detailedRstInfo.get(resultName);
            String fileName = info.getResult();
            long formats = info.getViewedFormats();
            long plsBits = info.getPlsResultBits();
            long secConstraints = info.getSecConstraintBits();
            
            if(resultName.equalsIgnoreCase("jrs.rst_result")){
                // A matching extension is stripped because it is passed separately, so "out.rst"
                // becomes the base name plus ".rst"; endsWith is case-sensitive, so "out.RST" is
                // kept whole.
                if(fileName.endsWith(".rst"))
                    fileName = CSUtil.getNameWithoutExt(fileName);
                jrst = new JRResultFiles(fileName, ".rst", formats, plsBits, secConstraints);
            }
            else if(resultName.equalsIgnoreCase("jrs.rsd_result")){
                if(fileName.endsWith(".rsd"))
                    fileName = CSUtil.getNameWithoutExt(fileName);
                jrst = new JRResultFiles(fileName, ".rsd", formats, plsBits, secConstraints);
            }
            else if(resultName.equalsIgnoreCase("jrs.wst_result")){
                if(fileName.endsWith(".wst"))
                    fileName = CSUtil.getNameWithoutExt(fileName);
                jrst = new JRResultFiles(fileName, ".wst", formats, plsBits, secConstraints);
            }
            else{
                // Any other key is treated as a report result. With nonzero resultId, formats 0,
                // 12 and 13 are dropped and the report name and display name are set; otherwise
                // the file name is split into name and extension.
                if(resultId != 0){
                    jrst = new JRResultFiles(fileName, resultId, formats, plsBits, secConstraints, resultSecBits);
                    jrst.removeFormat(0);
                    jrst.removeFormat(12);
                    jrst.removeFormat(13);
                    
                    String displayName = resolveDisplayName(info, resultName);
                    jrst.setReportName(resultName);
                    jrst.setReportDisplayName(displayName);
                    
                } else{
                    jrst = new JRResultFiles(CSUtil.getNameWithoutExt(fileName), CSUtil.getExtName(fileName));
                }
            }
            // Each key of the detail table yields exactly one entry; an entry is replaced only if
            // the same key is put twice.
            resultFiles.put(resultName, jrst);
        }
    }
    
    /**
     * Uses the stored display name when there is one. A null name falls back to resultName except
     * for rst and rsd keys, which keep null; initResultFiles only calls this for other keys, so
     * the fallback applies there.
     */
    private String resolveDisplayName(ResultDetailedInfo info, String resultName){
        String displayName = info.getReportDisplayname();
        boolean isJRVersionForRst = (resultName.equalsIgnoreCase("jrs.rst_result") || resultName.equalsIgnoreCase("jrs.rsd_result"));
        if(displayName == null && isJRVersionForRst == false)
            displayName = resultName;
        return displayName;
    }

    public String getSubmitter() {
        return creator;
    }
    
    public String getTaskID() {
        return taskId;
    }

    public String getVersionID() {
        return versionId;
    }

    public String getVersionName() {
        return this.versionName;
    }
    
    public int getVersionNumber() {
        return versionNumber;
    }
   
    /**
     * Fills the given Properties, or a new one when prop is null, and returns it. Note that
     * "jrs.version_id" receives the task id rather than versionId, and resourcePath is not
     * written.
     */
    public Properties toProperties(Properties prop) {
        Properties result = prop;

        if (result == null) {
            result = new Properties();
        }

        result.put("jrs.version_id", this.taskId);

        result.put("jrs.catalog", this.catalogFile);
        result.put("jrs.report", this.reportFile);
        result.put("jrs.param_file", this.paramFile);
        // "jrs.report_result" is the first preference of getAllResultFiles, so only that set's
        // names are written here.
        if(resultFiles.get("jrs.report_result") != null){
            JRResultFiles rst = (JRResultFiles)getAllResultFiles();
            result.put("jrs.result", (rst == null? null:rst.getResultFileNames()));
        }
        else{
            // Without a report entry, the names of every set are concatenated in the table's
            // enumeration order, which is unspecified.
            Vector totalResultFileNames = new Vector();
            Enumeration resultFileList = resultFiles.keys();
            while (resultFileList.hasMoreElements()){
                String resultName = (String)resultFileList.nextElement();
                Vector resultFileNames = ((JRResultFiles)resultFiles.get(resultName)).getResultFileNames();
                for (int i = 0; i < resultFileNames.size(); i++) {
                    totalResultFileNames.add(resultFileNames.elementAt(i));
                }
            }
            result.put("jrs.result", totalResultFileNames); 
        }
        // Times are written as decimal strings of milliseconds since the epoch.
        result.put("jrs.created_time", String.valueOf(this.createdTime.getTime()));
        result.put("jrs.expired_time", String.valueOf(this.expirationTime.getTime()));
        result.put("jrs.uid", this.creator);
        result.put("jrs.version_number", String.valueOf(this.versionNumber));
        result.put("jrs.version_name", this.versionName);
        return result;
    }

    public String getCreator() {
        return this.creator;
    }

    public String getResourcePath() {
        return this.resourcePath;
    }

    public String getRealPath() {
        return getResultFile();
    }

    public int getExpirationMethod() {
        return expirationMethod;
    }
    
    /**
     * Returns false for an empty table. With a single rsd or wst entry it returns true at once;
     * otherwise it scans every entry.
     */
    public boolean hasOnlyRSDorWST() {
        boolean ret = false;
        if(resultFiles.size() == 1 && (resultFiles.containsKey("jrs.rsd_result") || resultFiles.containsKey("jrs.wst_result"))) {
            ret = true;
        } else {
            // rsd, wst and "jrs.report" keys, sets with no names, and sets holding one rsd or wst
            // file each set true. Any other set forces false and ends the loop; for example, {rsd,
            // report set with two files} yields false in either order.
            for (Enumeration e = resultFiles.keys(); e.hasMoreElements();) {
                String resultName = (String)e.nextElement();
                if(resultName.equals("jrs.rsd_result") || resultName.equals("jrs.wst_result") || resultName.equals("jrs.report")) {
                    ret = true;
                } else {
                    Object obj = resultFiles.get(resultName);
                    if(obj instanceof ResultFiles) {
                        ResultFiles rsts = (ResultFiles)obj;
                        int size = rsts.getResultFileNames().size();
                        if(size == 0) {
                            ret = true;
                        } else if(size == 1 && (rsts.hasRsdFile() || rsts.hasWstFile())) {
                            ret = true;
                        } else {
                            ret = false;
                            break;
                        }
                    } else {
                        continue;
                    }
                }
            }
        }
        return ret;
    }
}
