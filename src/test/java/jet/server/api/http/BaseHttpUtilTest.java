package jet.server.api.http;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

public class BaseHttpUtilTest {
	@Test
	public void queryRoundTripKeepsSpecialCharacters() {
		Hashtable ht = new Hashtable();
		ht.put("jrs.report", "/Sales & Costs/a=b.cls");
		ht.put("name", "Zürich 100%");
		String query = BaseHttpUtil.makeQuery(ht);
		assertEquals(-1, query.indexOf(' '));
		assertEquals(1, query.split("&").length - 1);
		Properties back = BaseHttpUtil.parseQuery(query);
		assertEquals(ht, new Hashtable(back));
	}

	@Test
	public void escapesKeepOrEncodeTheSlash() {
		assertEquals("/a%20b/c%26d", BaseHttpUtil.encodeEsc("/a b/c&d"));
		assertEquals("%2Fa%20b", BaseHttpUtil.encodeEsc("/a b", true));
		assertEquals("/a b/c&d", BaseHttpUtil.decodeEsc("/a%20b/c%26d"));
		assertEquals("100% sure", BaseHttpUtil.decodeEsc("100% sure"));
	}

	@Test
	public void tempResultKeyDropsExtensionAndPageSuffix() {
		assertEquals("r123", BaseHttpUtil.getTempResultKey("r123_4.html"));
		assertEquals("r123", BaseHttpUtil.getTempResultKey("r123"));
		assertEquals(null, BaseHttpUtil.getTempResultKey(null));
	}
}
