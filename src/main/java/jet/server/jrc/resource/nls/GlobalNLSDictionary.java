package jet.server.jrc.resource.nls;

import java.util.Locale;

import jet.server.db.nls.FontNLSRecord;
import jet.server.db.nls.TextNLSRecord;
import jet.server.intf.resource.NLSManager;
import jet.util.nls.NLSDictionary;
import jet.util.nls.NLSFontValue;
import jet.util.nls.NLSFontValueImpl;
import jet.util.nls.NLSValue;
import jet.util.nls.NLSValueImpl;

/**
 * NLSDictionary backed by the global NLS entries of an NLSManager; instances come from create().
 */
public class GlobalNLSDictionary implements NLSDictionary {
	
	private NLSManager nlsManager;
	
	private GlobalNLSDictionary(NLSManager manager) {
		this.nlsManager = manager;
	}

	/**
	 * For each locale, starting from the given one and continuing through the results of
	 * NLSUtil.normalizeLocale until it returns null, tries the exact size and then size 0. A match
	 * carries the locale it was found in. A miss gives a null face, size -1 and the requested locale.
	 */
	public NLSFontValue getFont(Locale locale, String orgFont, double orgSize) {
		NLSFontValue nlsFont = null;
		FontNLSRecord record = null;
		Locale current = locale;
		while(true) {
			record = nlsManager.getGlobalNLS(current, orgFont, (int)orgSize);
			if(null == record)
				record = nlsManager.getGlobalNLS(current, orgFont, 0);
			if(null != record)
				break;
			Locale parent = NLSUtil.normalizeLocale(current);
			if(null == parent)
				break;
			current = parent;
		}
		if(null != record) {
			GlobalNLSRecord nlsRec = new GlobalNLSRecord(record.getOrginalFace(), (int)orgSize, record.getTargetFace(), record.getTargetSize(), record.isRelative());
			if(null != nlsRec) {
				nlsFont = new NLSFontValueImpl(nlsRec.getTargetFontFace(),
											   nlsRec.getAbsoluteTargetFontSize(),
											   current);
			}
		}
		if(null == nlsFont) {
			nlsFont = new NLSFontValueImpl(null, -1D, locale);
		}
		return nlsFont;
	}


	/**
	 * Walks the same locale chain as getFont. A miss gives null text with the requested locale.
	 */
	public NLSValue getText(Locale locale, int nlsType, String valueId) {
		NLSValue nlsValue = null;
		TextNLSRecord record  = null;
		Locale current = locale;
		int type=nlsType;
		// map the requested text type to the stored NLS type value; other types pass through
		switch(nlsType) {
		case 0 :
			type = 0;
			break;
		case 1 :
			type = 1;
			break; 
		case 5 :
			type = 2;
			break; 
		case 6 :
			type = 3;
			break; 
		default:
			break;
		}
		while(true) {
			record = this.nlsManager.getGlobalNLS(current, type, valueId);
			if(null != record)
				break;
			Locale parent = NLSUtil.normalizeLocale(current);
			if(null == parent)
				break;
			current = parent;
		}
		if(null != record) {
			nlsValue = new NLSValueImpl(record.getValueText(), current);
		}
		if(null == nlsValue) {
			nlsValue = new NLSValueImpl(null, locale);
		}
		return nlsValue;
	}

	/**
	 * Returns false as soon as any locale in the chain has global NLS; it returns true only when
	 * none do.
	 */
	public boolean isEmpty(Locale locale) {
		boolean hasNLS = false;
		while(false == (hasNLS=nlsManager.hasGlobalNLS(locale))) {
			Locale parent = NLSUtil.normalizeLocale(locale);
			if(null == parent)
				break;
			locale = parent;
		}
		return !hasNLS;
	}
	
	static GlobalNLSDictionary create(NLSManager manager) {
		GlobalNLSDictionary dictionary = new GlobalNLSDictionary(manager);
		return dictionary;
	}

}
