/*
 * Enumerates text NLS kinds, each tied to the integer stored in the text table's NLS_TYPE column.
 */
package jet.server.db.nls;

public enum NLSType {
	LABEL(0),
	COLUMN(1),
	PROMPT(2),
	TOC(3);
	
	public final static int LABEL_ID =0;
	
	public final static int COLUMN_ID = 1;
	
	public final static int PROMPT_ID = 2;
	
	public final static int TOC_ID = 3;
	
	public final static int FONT_ID = 4;
	
	private final int typeValue;
	
	NLSType(int typeValue){
		this.typeValue = typeValue;
	}
	
	public int getTypeValue(){
		return this.typeValue;
	}
	
	/**
	 * Scans the constants in order and returns null for values without a constant, including
	 * FONT_ID (4).
	 */
	public static NLSType fromTypeValue(int typeValue){
		NLSType[] values = NLSType.values();
		for(int i=0; i<values.length; i++){
			NLSType type = values[i];
			if(type.typeValue == typeValue){
				return type;
			}
		}
		return null;
	}
}
