package jet.server.jrc.resource.nls;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import jet.server.db.nls.FontNLSRecord;
import jet.server.db.nls.NLSType;
import jet.server.db.nls.TextNLSRecord;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.log.ServiceLogger;
import jet.server.util.RefResource;
import jet.server.util.ServerUtil;
import jet.util.nls.NLSDictionary;

/**
 * Static helpers that bridge report NLS settings, file names and locales to the global NLS
 * dictionary of the NLS manager.
 */
public class NLSUtil {
   public static String VALUES_CONCAT_CHAR = ",";

   /**
    * JET: Controller resource key of edit command.
    */
   public static String CMD_FONT_MAP_EDIT = "edit_nls_font_map";

   /**
    * JET: Controller resource key of new command.
    */
   public static String CMD_FONT_MAP_NEW = "new_nls_font_map";

   /**
    * JET: Controller resource key of NLS encoding of properties file.
    */
   public static String NLS_ENCODING = "nls_server_properties_encoding";

   /**
    * JET: Category key concat char. 
    * <li>mapping the category to a key of Properties
    */
   public static String CATEGORY_KEY_CONCAT_CHAR = "_";
   
   /**
    * JET: Version number of NLS sub reports.
    */
   public static int NLS_SUB_REPORT_VERSION_NUMBER = -1117;
   
   /**
    * JET: Report file extention
    */
   public static String RPT_FILE_EXTENSION = ".rpt";
   
   /**
    * JET: Class file extention
    */
   public static String CLS_FILE_EXTENSION = ".cls";
   
   /**
    * JET: XML file extension
    */
   public static String XML_FILE_EXTENSION = ".xml";
   
   /**
    * JET: File name concatenation char.
    */
   public static String FILENAME_CONCAT_CHAR = "_";
   
   /**
    * JET: Controller name char.
    */
   public static String CONTROLLER_NAME_CHAR = "controller";
   
   /**
    * JET: Get the name of a locale.
    */
   public static String getLocaleName(Locale locale) {
      return ServerUtil.getLocaleName(locale);
   }
   
   /**
    * JET: Parse a source string with VALUES_CONCAT_CHAR.
    */
   public static String[] parseFontContext(String srcContext) {
      // StringTokenizer skips empty tokens, so "A,,B" gives ["A", "B"] and "" gives an empty
      // array.
      StringTokenizer st = new StringTokenizer(srcContext, NLSUtil.VALUES_CONCAT_CHAR);
      Vector fonts = new Vector();
      while(st.hasMoreTokens()) {
         fonts.add(st.nextToken());
      }
      String[] context = new String[fonts.size()];
      for(int i = 0; i < fonts.size(); i++) {
         context[i] = (String)fonts.get(i);
      }
      
      return context;
   }
   
   /**
    * JET: Get a Locale.
    */
   public static Locale getLocale(String localeName) {
      return ServerUtil.getLocale(localeName);
   }
   
   /**
    * JET: Get a locale's font map definition.
    */
   public static Properties getFontMapInfo(Locale locale) {
      Properties fontMap = new Properties();
      
      // Get nls font map of the locale
      NLSFontMap nlsFontMap = UserDataToolkit.getNLSManager().getFontMap(locale, "admin");
      // With no font map for the locale, the result is null rather than empty Properties.
      if(nlsFontMap == null) {
         return null;
      }
      
      for(Enumeration fontInfos = nlsFontMap.getFontInfos().elements(); fontInfos.hasMoreElements(); ) {
         NLSFontInfo fontInfo = (NLSFontInfo)fontInfos.nextElement();
         
         String originalSize = fontInfo.getOriginalFontSize() + "";
         if(fontInfo.isIgnoreSize()) {
            // An ignored size is written as "*". For example the key is "Arial_*" and the value is
            // "SimSun_12_false". This is the same layout as GlobalNLSRecord, without the
            // "FONT_TXT_" prefix.
            originalSize = "*";
         }
         
         String key = fontInfo.getOriginalFontFace() + NLSUtil.CATEGORY_KEY_CONCAT_CHAR + originalSize;
         String value = fontInfo.getTargetFontFace() + NLSUtil.CATEGORY_KEY_CONCAT_CHAR + fontInfo.getTargetFontSize()
         + NLSUtil.CATEGORY_KEY_CONCAT_CHAR + fontInfo.isRelative();
         fontMap.put(key, value);
      }

      // Set nls encoding to the locale properties
      String encoding = nlsFontMap.getEncoding();
      // The encoding shares these Properties with the font entries, under the NLS_ENCODING key.
      fontMap.setProperty(NLSUtil.NLS_ENCODING, encoding);
      
      return fontMap;
   }
   
   /**
    * JET: Create a nls controller file name for the report with an locale.
    * 
    * <p>
    * The returned file name is in the such format:
    * <li>ReportName_locale_controller.xml
    * @param reportName an report name with an extension name.
    * <li>The extension name of an report is .rpt or .cls.
    * <li>The name of an report must not include the concatenation char(_).
    * <li>locale Nls locale.
    * @return nls controller file name for the report with an locale.
    */
    public static String getNLSControllerFileNameFromReportName(String reportName, Locale locale) {
       // "sales.rpt" with locale zh_CN gives "sales_zh_CN_controller.xml". Other names are cut at
       // their first ".", so "a.b.xml" gives base "a". A name with no "." makes substring throw
       // StringIndexOutOfBoundsException.
       String baseFileName = reportName;
       if(reportName.endsWith(CLS_FILE_EXTENSION)) {
          baseFileName = baseFileName.substring(0, reportName.length() - CLS_FILE_EXTENSION.length());
       }
       else if(reportName.endsWith(RPT_FILE_EXTENSION)) {
          baseFileName = baseFileName.substring(0, reportName.length() - RPT_FILE_EXTENSION.length());
       }
       else {
          baseFileName = baseFileName.substring(0, reportName.indexOf("."));
       }
       
       return baseFileName + NLSUtil.FILENAME_CONCAT_CHAR + locale + NLSUtil.FILENAME_CONCAT_CHAR + NLSUtil.CONTROLLER_NAME_CHAR + NLSUtil.XML_FILE_EXTENSION;
    }

   /**
    * JET: Get display name of a nls key.
    * <p>
    * todo:
    * <li>escape the key, such as _ ...
    * <li>translate from param name of report, such as param1 to "parameter1"
    */
   public static String getNLSPropertyDisplayName(String nlsKey, int propertyType) {
      return nlsKey;
   }
   
   /**
    * JET: Get display name of a nls key.
    * <p>
    * todo: validate map value
    */
   public static String getNLSPropertyDisplayName(String nlsKey, int propertyType, Map map) {
      if(map == null) {
         return nlsKey;
      }
      
      if(map.containsKey(nlsKey)) {
         return (String)map.get(nlsKey);
      }
      
      return nlsKey;
   }

   /**
    * RDE: Map nls property type to the runtime nls type value.
    */
   private static int mapType(int type)
   {
      // Types outside 0 to 5 map to 0, the same as type 0.
      switch (type) {
         case 0:
            return 0;
         case 1:
            return 2;
         case 2:
            return 4;
         case 3:
            return 1;
         case 4:
            return 5;
         case 5:
            return 6;
      }

      return 0;
   }

   public static String getTypeName(int type)
   {
      // This uses the numbering that mapType takes as input (1 is Format, 3 is Column, 4 is
      // Prompt). That differs from the TYPE_ constants of GlobalNLSRecord, where 1 is column and 2
      // is prompt.
      switch (type){
         case 0:
            return "Label";
         case 1:
            return "Format";
         case 2:
            return "FontFace/Name";
         case 3:
            return "Column";
         case 4:
            return "Prompt";
         case 5:
            return "TOC";
      }

      return "";
   }

   /**
    * Clear "" keys in NLS properties.
    */
   public static Map clearEmptyProperty(Map orginalMap, int currentNLSReportPropertyType) {
      Map targetProperty = new Hashtable();

      if (orginalMap != null) {
         Iterator iterator = orginalMap.keySet().iterator();
         while (iterator.hasNext()) {
            String key = (String)iterator.next();
            if (key.length() != 0)
               targetProperty.put(key, orginalMap.get(key));
         }
      }

      return targetProperty;
   }

   /**
    * Get the dictionary of Html Nav from Global nls dictionary.
    */
   public static Properties getHtmlNavNLS(Locale locale) {
      return UserDataToolkit.getNLSManager().getHtmlNavNLS(locale);
   }

   /**
    * RDE: Translate text from Global nls dictionary.
    */
   public static String fetchDisplayFromGlobal(Locale locale, int type, String key) {
      int runtimeType = mapType(type);

      // Compatible previous nls
      switch(runtimeType) {
         case 0: runtimeType = 0; break;
         case 1: runtimeType = 1; break;
         case 5: runtimeType = 2; break;
         case 6: runtimeType = 3; break;
      }

      TextNLSRecord ret = UserDataToolkit.getNLSManager().getGlobalNLS(locale, runtimeType,
            key);
      ServiceLogger.logDebug("NLSUtil::fetchDisplayFromGlobal(): locale=" + locale
            + ", type=" + runtimeType + ", text=" + key + ", ret=" + ret);
      // Null means the dictionary has no entry for this locale, type and key.
      return null == ret ? null : ret.getValueText();
   }

   /**
    * RDE: Translate text from Global nls dictionary.
    */
   public static String[] fetchFontFromGlobal(Locale locale, String originalFontFace,
         int originalFontSize)
   {
      FontNLSRecord record = UserDataToolkit.getNLSManager().getGlobalNLS(locale, originalFontFace,
               originalFontSize);
      // The record is wrapped so that getAbsoluteTargetFontSize resolves relative sizes. A
      // relative target of 2 on an original size of 10 returns {face, "12"}. The result is null
      // when nothing is mapped.
      GlobalNLSRecord mapRecord = null == record ? null : new GlobalNLSRecord(
            record.getOrginalFace(), record.getOrginalSize(), record.getTargetFace(),
            record.getTargetSize(), record.isRelative());

      String ret[] = null;
      if (null != mapRecord)
         ret = new String[] { mapRecord.getTargetFontFace(),
            String.valueOf(mapRecord.getAbsoluteTargetFontSize()) };

      String retStr = ret == null ? "null" : "[" + ret[0] + "," + ret[1] + "]";
      ServiceLogger.logDebug("NLSUtil::fetchFontFromGlobal(): locale=" + locale
            + ", orginalFace=" + originalFontFace + ", orginalPointSize=" + originalFontSize
            + ", ret=" + retStr);

      return ret;
   }

   /**
    * RDE: Add a pair of key and value to Global nls dictionary.
    */
   public static void addDisplayToGlobal(Locale locale, int type, String key, String value) {
      int runtimeType = mapType(type);
      // Compatible previous nls
      switch(runtimeType) {
         case 0: runtimeType = 0; break;
         case 1: runtimeType = 1; break;
         case 5: runtimeType = 2; break;
         case 6: runtimeType = 3; break;
      }

      ServiceLogger.logDebug("NLSUtil::addDisplayToGlobal(): locale=" + locale + ", type="
            + runtimeType + ", text=" + key + ", value=" + value);

      NLSType nlsType = NLSType.fromTypeValue(runtimeType);
      // The font type (runtime 4) has no stored text type; fonts go through addFontToGlobal. A
      // record without a type would make every later save of the locale fail.
      if(null == nlsType)
         return;
      TextNLSRecord record = new TextNLSRecord(nlsType, key, value);
      List list = new ArrayList();
      list.add(record);

      UserDataToolkit.getNLSManager().addGlobalNLS(locale, list);
   }

   /**
    * RDE: Add font face/name and size's map to Global nls dictionary.
    *
    * @param locale the specified locale.
    * @param originalFontFace the original font's name.
    * @param originalPointSize the original font's size, 0 is means all font's size.
    * @param targetFontFace the mapped font's name.
    * @param targetPointSize the mapped font's size.
    */
   public static void addFontToGlobal(Locale locale, String originalFontFace,
         int originalPointSize, String targetFontFace, int targetPointSize)
   {
      ServiceLogger.logDebug("NLSUtil::addFontToGlobal(): locale=" + locale + ", orginalFace="
            + originalFontFace + ", orginalPointSize=" + originalPointSize + ", targetFace="
            + targetFontFace + ", targetPointSize=" + targetPointSize);

      // Fonts added here are always stored with absolute (non-relative) target sizes.
      FontNLSRecord record = new FontNLSRecord(originalFontFace, originalPointSize,
            targetFontFace, targetPointSize, false);

      List list = new ArrayList();
      list.add(record);
      UserDataToolkit.getNLSManager().addGlobalNLS(locale, list);
   }

   /**
    * RDE: Global nls dictionary.
    */
   public static NLSDictionary getGlobalNLSDictionary()
   {
      return GlobalNLSDictionary.create(UserDataToolkit.getNLSManager());
   }

   /**
    * RDE: Identify the report file is multi-locale or not.
    */
   public static boolean isReportNationalLanguageSupport(String fileName)
   {
      return RefResource.isNationalLanguageSupport(fileName);
   }

   /**
    * RDE: Sort locale array.
    */
   public static Locale[] sortLocale(Locale[] locales)
   {
      // Sorts the given array in place by toString and returns that same array. A null element
      // compares as equal to everything.
      Arrays.sort(locales, new Comparator() {
         public int compare(Object o1, Object o2)
         {
            return (o1 == null || o2 == null) ? 0 : o1.toString().compareTo(o2.toString());
         }
      });
      return locales;
   }

   private static final String FILE_PREFIX = "NLS";
   private static final String FILE_SUFFIX = ".properties";
   /**
    * Case sensitivity is probed once, at class load, by comparing File("A") with File("a").
    */
   private static final boolean fileSystemCaseSensitive =
      !(new File("A")).equals(new File("a"));

   /**
    * RDE: Convert a properties file name to Locale.
    * If file name does'nt match locale of the properties, the method return null.
    */
   public static Locale fileName2Locale(String fileName) {
      int start = FILE_PREFIX.length();
      // The length check keeps both substring calls in range for short names such as "NLS.txt".
      if (!(
            fileName.length() >= start + FILE_SUFFIX.length() &&
            (fileSystemCaseSensitive ?
                  fileName.startsWith(FILE_PREFIX) :
                  fileName.substring(0, start).equalsIgnoreCase(FILE_PREFIX)) &&
            (fileSystemCaseSensitive ?
                  fileName.endsWith(FILE_SUFFIX) :
                  fileName.substring(fileName.length() - FILE_SUFFIX.length()).
                  equalsIgnoreCase(FILE_SUFFIX))
      )) return null;

      // For example "NLS_zh_CN.properties" gives "_zh_CN", and then "zh_CN". "NLS.properties"
      // gives the empty name.
      String nameLocale =
         fileName.substring(FILE_PREFIX.length(), fileName.length() - FILE_SUFFIX.length());
      // A non-empty locale part must start with '_'
      if (nameLocale.length() > 0) {
         if (nameLocale.charAt(0) != '_')
            return null;
         else
            nameLocale = nameLocale.substring(1);
      }

      Locale locale = getLocale(nameLocale);
      if (locale == null)
         return null;

      // The name must round-trip exactly through locale2FileName. locale2FileName never produces a
      // name like "NLS_.properties", so such names return null.
      String filenameNormalized = locale2FileName(locale);
      if (fileSystemCaseSensitive ?
            filenameNormalized.equals(fileName) :
               filenameNormalized.equalsIgnoreCase(fileName))
         return locale;

      return null;
   }

   public static String locale2FileName(Locale locale) {
      // The root locale gives "NLS.properties". zh_CN gives "NLS_zh_CN.properties".
      String localeName = locale.toString();
      if (localeName.length() > 0)
         localeName = "_" + localeName;
      return FILE_PREFIX + localeName + FILE_SUFFIX;
   }

   // Returns the next more general locale, or null for the root locale.
   static Locale normalizeLocale(Locale locale) {
      if (locale == null)
         return null;

      // The chain runs zh_CN_V, then zh_CN, then zh, then the root locale, then null. A locale
      // such as ("", "US") steps to new Locale(""), and then to null.
      if(locale.getVariant().length() > 0)
         // drop the variant
         return new Locale(locale.getLanguage(), locale.getCountry());

      if (locale.getCountry().length() > 0)
         return new Locale(locale.getLanguage());

      if (locale.getLanguage().length() > 0)
         return new Locale("", "");

      return null;
   }
}
