/*
 * Represents one entry of the global NLS properties, either a display text (label, column, prompt
 * or TOC) or a font mapping, and converts it to and from a property key and value. A key is a type
 * prefix followed by a text key, or for fonts by a face and size. parse recognises the prefix to
 * set the type, then fills the display or font fields from the value. getPropKey and getPropValue
 * rebuild the pair from those fields. equals and hashCode look only at the numeric id, while
 * equalsNLSKey and equalsNLS compare the property contents.
 */
package jet.server.jrc.resource.nls;

import java.io.Serializable;

import jet.cs.CSUtil;
import jet.util.nls.NLSResource;

public class GlobalNLSRecord implements Serializable {
   public static final int TYPE_LABEL = 0;
   public static final int TYPE_COLUMN = 1;
   public static final int TYPE_PROMPT = 2;
   public static final int TYPE_TOC = 3;
   public static final int TYPE_FONT = 4;
   /**
    * Bounds of the type codes that parseKey tries. They are set in the static block at the end,
    * from TYPE_LABEL up to one less than the length of NLSResource.KEYPREFIXES.
    */
   private static final int KEY_PREFIX_INDEX;
   private static final int MAX_KEY_PREFIX_INDEX;
   public static final String CONCAT_CHAR = "_";
   public static final String WILDCARD_SIZE_CHAR = "*";

   /**
    * Maps a type code to the prefix of its property keys. A code without a named prefix falls back
    * to the number plus "_", so 7 gives "7_".
    */
   private static String getKeyPrefix(int type) {
      switch(type) {
      case TYPE_LABEL:
         return "LBL_TXT_";
      case TYPE_COLUMN:
         return "COL_TXT_";
      case TYPE_PROMPT:
         return "PARAM_PROMPTTXT_";
      case TYPE_TOC:
         return "TOC_TXT_";
      case TYPE_FONT:
         return "FONT_TXT_";
      default:
         return type + "_";
      }
   }

   /**
    * Returns null when the key has no known prefix, when a font key or value lacks its "_" parts,
    * when the value is null, or when any step throws.
    */
   public static GlobalNLSRecord parse(String propKey, String propValue) {
      try {
         GlobalNLSRecord record = new GlobalNLSRecord();
         if (record.parseKey(propKey)) {
            if (record.append(propValue)) {
               return record;
            }
         }
      } catch (Exception e) {
         // ignored
      }

      return null;
   }

   public static String getPropKeyOfDisplay(int type, String key) {
      return getKeyPrefix(type) + key;
   }

   public static String getPropKeyOfFont(String orginalFontFace, int orginalPointSize) {
      // Size 0 stands for every size and is written as the wildcard. ("Arial", 0) gives
      // "FONT_TXT_Arial_*", and ("Arial", 10) gives "FONT_TXT_Arial_10".
      return getKeyPrefix(TYPE_FONT) + orginalFontFace + "_" + (orginalPointSize == 0 ? "*" : String.valueOf(orginalPointSize));
   }

   public static String getPropValueOfFont(String targetFontFace, int targetPointSize, boolean isRelative) {
      // Joins face, size and relative flag, so ("Arial", 2, true) gives "Arial_2_true", the form
      // that append splits back.
      return targetFontFace + "_" + targetPointSize + "_" + isRelative;
   }

   // properties common
   private int id;
   private boolean isModified = false;
   private int type;

   public int getId() {
      return id;
   }

   protected void setId(int id) {
      this.id = id;
   }

   public boolean isModified() {
      return isModified;
   }

   protected void setIsModified(boolean isModified) {
      this.isModified = isModified;
   }

   // display properties
   private String key = "";
   private String value = "";

   // font properties
   private String orginalFontFace = "";
   private int orginalFontSize;
   private String targetFontFace = "";
   private int targetFontSize;
   private boolean isRelativeFontSize;

   /**
    * Type -1 matches no type. parse replaces it once the key prefix is recognised, and parse is
    * the only direct caller.
    */
   private GlobalNLSRecord() {
      this.type = -1;
   }

   public GlobalNLSRecord(int type, String key, String value) {
      this();

      this.setType(type);
      this.setKey(key);
      this.setValue(value);
   }

   public GlobalNLSRecord(String orginalFontFace, int orginalPointSize, String targetFontFace,
         int targetPointSize, boolean isRelativeFontSize) {
      this();

      this.setType(TYPE_FONT);
      this.setOrginalFontFace(orginalFontFace);
      this.setOrginalFontSize(orginalPointSize);
      this.setTargetFontFace(targetFontFace);
      this.setTargetFontSize(targetPointSize);
      this.setIsRelativeFontSize(isRelativeFontSize);
   }

   public String getPropKey() {
      if(isFontMap())
         return getPropKeyOfFont(getOrginalFontFace(), getOrginalFontSize());

      return getPropKeyOfDisplay(getType(), getKey());
   }

   /**
    * Display records return their value. Font records rebuild the value from the target fields, so
    * the value field is ignored for fonts.
    */
   public String getPropValue() {
      String propValue = getValue();

      if(isFontMap())
         propValue = getPropValueOfFont(getTargetFontFace(), getTargetFontSize(), isRelativeFontSize());

      if (null == propValue)
         propValue = "";

      return propValue;
   }

   private boolean parseKey(String propKey) {
      int type = -1;
      String key = null;
      if (null != propKey) {
         // The first prefix that matches wins, and the rest of the key becomes the text key or the
         // font face and size. No named prefix starts with another, so the order decides nothing
         // among them.
         for (int index = KEY_PREFIX_INDEX; index <= MAX_KEY_PREFIX_INDEX; index++) {
            String prefix = getKeyPrefix(index);
            if (propKey.startsWith(prefix)) {
               type = index;
               key = propKey.substring(prefix.length());
               break;
            }
         }
      }

      // A key equal to just a prefix still passes here, with an empty text key.
      if (type > -1 && null != key) {
         if (type != TYPE_FONT) {
            this.setType(type);
            this.setKey(key);

            return true;
         } else {
            // Splits at the last "_", so a face may contain "_". "Arial_10" gives face "Arial" and
            // size "10", and "Times_New_10" gives face "Times_New" and size "10". A key with no
            // "_" is rejected.
            String[] keyStr = key.split("_(?!.*_)", 2);
            if (keyStr.length == 2) {
               this.setType(type);
               this.setOrginalFontFace(keyStr[0]);
               this.setOrginalFontSize(CSUtil.parseInt(keyStr[1], 0));

               return true;
            }
         }
      }

      return false;
   }

   private boolean append(String propValue) {
      if (null == propValue)
         return false;

      if (isFontMap()) {
         // Splits at the last two "_", so any extra "_" stays in the face: "MS_Gothic_12_true"
         // yields face "MS_Gothic", size 12 and flag true.
         String[] valueStr = propValue.split("_(?=[^_]*(_[^_]*)?$)", 3);
         // A value with fewer than two "_" splits into fewer parts and is rejected, so parse
         // returns null.
         if (valueStr.length == 3) {
            this.setTargetFontFace(valueStr[0]);
            this.setTargetFontSize(CSUtil.parseInt(valueStr[1], 0));
            this.setIsRelativeFontSize(CSUtil.getBoolean(valueStr[2], false));

            return true;
         }
      } else {
         this.setValue(propValue);
         return true;
      }

      return false;
   }

   public String toString() {
      // For example, id 5 with label key "title" and value "Hello" gives
      // "NLS#5[LBL_TXT_title=Hello]".
      return "NLS#" + id + "[" + getPropKey() + "=" + getPropValue() + "]";
   }

   /**
    * Identity is the id alone, so records left at the default id 0 all compare equal. Use
    * equalsNLSKey or equalsNLS to compare contents.
    */
   public int hashCode() {
      return this.id;
   }

   public boolean equals(Object obj) {
      if(this == obj)
         return true;

      if(obj instanceof GlobalNLSRecord)
         return this.id == ((GlobalNLSRecord)obj).id;

      return false;
   }

   // True if both records have the same property key.
   public boolean equalsNLSKey(Object obj) {
      if(obj instanceof GlobalNLSRecord) {
         return this.getPropKey().equals(((GlobalNLSRecord)obj).getPropKey());
      }

      return false;
   }

   // True if both records have the same property key and value.
   public boolean equalsNLS(Object obj) {
      // The cast runs only after equalsNLSKey returned true, and that method has already checked
      // that obj is a GlobalNLSRecord.
      return this.equalsNLSKey(obj) && this.getPropValue().equals(((GlobalNLSRecord)obj).getPropValue());
   }

   // display properties
   public int getType() {
      return this.type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public String getKey() {
      return this.key;
   }

   public void setKey(String key) {
      // Null is rejected here and in the other string setters, so the string fields, which start
      // as "", stay non-null.
      if (null == key)
         throw new NullPointerException();

      this.key = key;
   }

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
      if (null == value)
         throw new NullPointerException();

      this.value = value;
   }

   // font properties
   public boolean isFontMap() {
      return this.type == TYPE_FONT;
   }

   public String getOrginalFontFace() {
      return this.orginalFontFace;
   }

   public void setOrginalFontFace(String orginalFontFace) {
      if (null == orginalFontFace)
         throw new NullPointerException();

      this.orginalFontFace = orginalFontFace;
   }

   public int getOrginalFontSize() {
      return this.orginalFontSize;
   }

   public void setOrginalFontSize(int orginalPointSize) {
      this.orginalFontSize = orginalPointSize;
   }

   public String getTargetFontFace() {
      return this.targetFontFace;
   }

   public void setTargetFontFace(String targetFontFace) {
      if (null == targetFontFace)
         throw new NullPointerException();

      this.targetFontFace = targetFontFace;
   }

   public void setTargetFontSize(int targetPointSize) {
      this.targetFontSize = targetPointSize;
   }

   public int getTargetFontSize() {
      return this.targetFontSize;
   }

   public int getAbsoluteTargetFontSize() {
      // A relative target is an offset from the original size: an original of 10 with a target of
      // 2 gives 12, and with -2 gives 8.
      if (isRelativeFontSize)
         return orginalFontSize + targetFontSize;

      return this.targetFontSize;
   }

   public boolean isRelativeFontSize() {
      return this.isRelativeFontSize;
   }

   public void setIsRelativeFontSize(boolean isRelativeFontSize) {
      this.isRelativeFontSize = isRelativeFontSize;
   }

   static {
      KEY_PREFIX_INDEX = TYPE_LABEL;
      // The last type code parseKey scans is the last index of NLSResource.KEYPREFIXES. Codes
      // above TYPE_FONT use the numeric fallback prefix.
      MAX_KEY_PREFIX_INDEX = NLSResource.KEYPREFIXES.length - 1;
   }
}
