/*
 * Static helpers for the HTTP side of the report server. They fold multi-valued request parameters
 * into one string per name, check directory contents through the resource manager, write status
 * and redirect responses, change a password from request values and read the User-Agent. Parameter
 * folding uses a delimiter setting, read from the remote server's options or from ServerEnv as the
 * shared isRemoteServer flag selects.
 */
package jet.server.api.http;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jet.JSvrResource;
import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.api.Authenticator;
import jet.server.api.PathInfo;
import jet.server.api.RptServerException;
import jet.server.schedule.SchdTools;
import jet.util.Base64;

public class BaseHttpUtil {
	public static final String PROP_OUTPUT_ENCODING = "output_encoding";
	public static final String CONTENT_LOCATION = "Content-Location";
	
	private static final String DELIM_SEMICOLON = ";";
	private static final String DELIM_SPACE = " ";
	private static final String DELIM_COMMA = ",";
	private static final String DELIM_COLON = ":";
	private static final String DELIM_QUOTE = "\"";
	private static final String DELIM_OPEN_BRACE = "{";
	private static final String DELIM_CLOSE_BRACE = "}";
	/**
	 * Chooses where getDelimiterType reads its setting: true means the HTTP report server's
	 * environment, false means the local ServerEnv.
	 */
	protected static boolean isRemoteServer = false;

	protected BaseHttpUtil() {
	}

	public static String makeQuery(Hashtable ht) 
	{
		return CSUtil.makeNoHeadQuery(ht);
	}
	
	public static Properties parseQuery(String query) 
	{
		return CSUtil.parseQuery(query);
	}
	
	/**
	 * Collect all parameters from HttpServletRequest.
	 * Convert all multiple values of parameter to a single value.
	 */
	public static Properties getParameters(HttpServletRequest req){
		// Modes 0 to 3 and any unknown mode join distinct values with a delimiter. Mode 4 wraps
		// each distinct value in double quotes and mode 5 wraps each in braces, with nothing
		// between them. Example for values a, b, a: mode 2 gives a,b; mode 4 gives "a""b"; mode 5
		// gives {a}{b}.
		int delimtype = getDelimiterType();
		Properties results = new Properties();
		// Reused for each parameter name and cleared before each one; it records values already
		// added, so repeated values are dropped.
		Properties uniqueValues = new Properties();
		
		switch(delimtype){
		case 0:
			putJoinedParameters(req, results, DELIM_SEMICOLON);
			break;
		case 1:
			putJoinedParameters(req, results, DELIM_SPACE);
			break;
		case 2:
			putJoinedParameters(req, results, DELIM_COMMA);
			break;
		case 3:
			putJoinedParameters(req, results, DELIM_COLON);
			break;
		case 4:
		{
			Enumeration enu = req.getParameterNames();
			while(enu.hasMoreElements()){
				String name = (String)enu.nextElement();
				String[] values = req.getParameterValues(name);
				String value = null;
				int len = values.length;
				uniqueValues.clear();
				if(values.length >1){
					for(int i=0;i<len;i++){
						if(i==0){
							value = DELIM_QUOTE + values[0] + DELIM_QUOTE;
							uniqueValues.put(values[0], "");
						}
						else{
							if(uniqueValues.get(values[i])==null){
								value += DELIM_QUOTE + values[i] + DELIM_QUOTE;
								uniqueValues.put(values[i], "");
							}
						}
					}
				}
				else
					value = values[0];
				if(value != null)
					results.put(name, value);
			}
		}
			break;
		case 5:
		{
			Enumeration enu = req.getParameterNames();
			while(enu.hasMoreElements()){
				String name = (String)enu.nextElement();
				String[] values = req.getParameterValues(name);
				String value = null;
				int len = values.length;
				uniqueValues.clear();
				// As in mode 4, a lone value gets no braces; modes 4 and 5 do not check the
				// _isMultiple_ flag that putJoinedParameters honours.
				if(values.length >1){
					for(int i=0;i<len;i++){
						if(i==0){
							value = DELIM_OPEN_BRACE	
									+ values[0] + DELIM_CLOSE_BRACE;
							uniqueValues.put(values[0], "");
						}
						else{
							if(uniqueValues.get(values[i])==null){
								value += DELIM_OPEN_BRACE + values[i] 
								                                   + DELIM_CLOSE_BRACE;
								uniqueValues.put(values[i], "");
							}
						}
					}
				}
				else
					value = values[0];
				if(value != null)
					results.put(name, value);
			}
		}
			break;
		default:
			putJoinedParameters(req, results, DELIM_SEMICOLON);
		}
		
		return results;
	}
	
	/**
	 * Adds one entry per parameter name to results and returns the same object. Values keep the
	 * order in which they first appear; for a, b, a with a semicolon delimiter the entry is a;b.
	 */
	private static Properties putJoinedParameters(HttpServletRequest req, Properties results, String delim){
		Properties uniqueValues = new Properties();
		Enumeration enu = req.getParameterNames();
		while(enu.hasMoreElements()){
			String name = (String)enu.nextElement();
			String[] values = req.getParameterValues(name);
			// When a companion parameter named _isMultiple_ plus the name is non-blank, the raw
			// String array goes into results instead of a string, so callers that read such
			// entries as strings must check the type.
			String _isMultiple_Flag = req.getParameter("_isMultiple_" + name);
			
			/**
			 * 对于多值参数,因为做了特殊显示,所以不进行参数合并
			 */
			if(_isMultiple_Flag!=null &&
					_isMultiple_Flag.trim().length()>0){
				results.put(name, values);
				continue;
			}
			
			String value = null;
			int len = values.length;
			uniqueValues.clear();
			for(int i=0;i<len;i++){
				if(i==0){
					value = values[0];
					uniqueValues.put(values[0], "");
				}
				else{
					if(uniqueValues.get(values[i])==null){
						value += delim + values[i];
						uniqueValues.put(values[i], "");
					}
				}
			}
			if(value != null)
				results.put(name, value);
		}
		
		return results;
	}
	
	/**
	 * Maps the configured delimiter text to a mode for getParameters: null or empty gives 0,
	 * &nbsp; gives 1 (space), a comma 2, a colon 3, a double quote 4 and {} gives 5. Anything else
	 * falls back to 0, the semicolon.
	 */
	private static int getDelimiterType(){
		String delim = null;
		if(isRemoteServer)
			delim = HttpUtil.getHttpRptServer().getServerEnv().getWebPageOptions().getMultipleParameterValuesDelimiter();
		else
			delim = ServerEnv.getMultipleParameterValuesDelimiter();
		if(delim == null || delim.length()==0)
			return 0;
		if(delim.equals("&nbsp;")){
			return 1; 
		}
		if(delim.equals(",")){
			return 2;
		}
		if(delim.equals(":")){
			return 3;
		}
		if(delim.equals("\""))
			return 4;
		if(delim.equals("{}"))
			return 5;
		return 0; //default delimiter is ';'
	}
	
	public static String decodeEsc(String name){
		String result = CSUtil.convertEscapes(name);
		return  result;
	}
	
	public static String encodeEsc(String name){
		return CSUtil.replWithEsc(name);
	}
		
	/**
	 * Any exception from the resource lookup is swallowed and treated as an empty listing, which
	 * gives false. The result is true as soon as one entry is a catalog, and an exception from
	 * that check returns false.
	 */
	public static boolean dirIncludeCatalog(HttpRptServer httpRepServ, String pathName, String pass){
		Vector rptAndCatalogs = null;
		try{
			rptAndCatalogs = httpRepServ
				.getResourceManager().getSubpathsAndCatalogs(pass, pathName);
		}catch(Exception e){
		}
		int len = rptAndCatalogs== null ? 0 : rptAndCatalogs.size();
		if(len==0)
			return false;
		boolean catalogIncluded = false;
		for(int i=0; i<len; i++){
			PathInfo pathInfo = (PathInfo)rptAndCatalogs.elementAt(i);
			try{
				if(!pathInfo.isCatalog())
					continue;
				catalogIncluded = true;
				break;
				}catch(Exception cce){
					return false;
				}
		}
		return catalogIncluded;
	}
	
	/**
	 * Only RptServerException from the lookup is caught; other exceptions propagate. Returns true
	 * at the first entry that is a catalog, a report or a self-contained report, and false for an
	 * empty listing.
	 */
	public static boolean dirIncludeReport(HttpRptServer httpRepServ, String pathName, String pass){
		Vector rptAndCatalogs = null;
		try{
			rptAndCatalogs = httpRepServ
				.getResourceManager().getSubpathsAndCatalogs(pass, pathName);
		}catch(RptServerException e){
		}
		int len = rptAndCatalogs== null ? 0 : rptAndCatalogs.size();
		if(len==0)
			return false;
		String tempPath = pathName;
		if(!pathName.endsWith("/"))
			tempPath += "/";
		for(int i=0; i<len; i++){
			PathInfo pathInfo = (PathInfo)rptAndCatalogs.elementAt(i);
			if(pathInfo.isDir()){
				
			}
			boolean bIsCatalog = pathInfo.isCatalog();
			boolean bIsCatalogableRpt = pathInfo.isSelfContainReport();
			boolean bIsRpt = pathInfo.isReport();
			
			String showName = encodeEsc(pathInfo.getName());

			if(bIsCatalog || bIsRpt || bIsCatalogableRpt)
				return true;
		}
		return false;
	}
	
	public static String encodeEsc(String name, boolean isEscSlash){
		return CSUtil.replWithEsc(name, isEscSlash);
	}

	public static void sendMessage(HttpServletRequest req, HttpServletResponse resp,
			int status, String message) { sendStatusMessage(req, resp, status, message, null); }

	public static void sendMessage(HttpServletRequest req, HttpServletResponse resp,
			int status, Throwable e) { sendStatusMessage(req, resp, status, null, e); }

	private static void sendStatusMessage(HttpServletRequest req, HttpServletResponse resp,
			int status, String message, Throwable e){
		// A null message becomes empty so a stack trace can be appended; with a throwable the text
		// gains a localized label and the trace.
		if (message == null) message = "";
		// If a throwable is provided, we attach a stack trace 
		// to the response's message.
		if (e != null) {
			if (message != null){
				message += " -" + JSvrResource.getMessage("SLT_ERR_65") + ": \n";
			}
			message += SchdTools.getStackTraceString(e);
		}
		resp.setStatus(status);
		// The escaped message always goes into the JRS-MESSAGE header, whatever the status.
		resp.setHeader("JRS-MESSAGE", CSUtil.replWithEsc(message));
		
		try{
			// Only status 200 gets a written HTML page; other statuses go through sendError. Any
			// failure while writing is ignored, including the one sendError raises on an already
			// committed response.
			if(status == HttpServletResponse.SC_OK){
				ServletOutputStream os = resp.getOutputStream();
				resp.setContentType("text/html");
				os.println("<html>");
				os.println("<head>");
				os.println("<title>"	+ JSvrResource.getMessage("SLT_ERR_66") + "</title>");
				os.println("</head>");
				os.println("<body>");
				os.println("<H1>" + JSvrResource.getMessage("SLT_ERR_67") + "</H1>");
				os.write(escapeHtml(message).getBytes());
				os.println();
				os.println("</body>");
				os.println("</html>");
			} else 
			resp.sendError(status, message);
		} catch(Throwable ioe){}
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and copies all other characters; for
	 * example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeHtml(String str){
		StringBuffer sb = new StringBuffer(str.length());
		for(int i=0; i<str.length(); i++){
			char c = str.charAt(i);
			switch(c){
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * A blank uid returns the SLT_ERR_69 message before any decoding. When isEnc is set, the uid
	 * and each non-blank password are passed through swapAndReverse, Base64-decoded and read as
	 * ISO-8859-1. The authenticator is called only when the new and confirmation passwords are
	 * both null or equal, and its string is returned; otherwise the SLT_ERR_70 message comes back.
	 */
	public static String changePassword(Authenticator authent, String catalogPath
			, String userName, boolean isEnc, Hashtable params)throws IOException{
		String passStr = null;
		String uid = (String)params.get("jrs.uid");
		String oldPass = (String)params.get("jrs.password");
		String newPass = (String)params.get("jrs.new_password");
		String cfrmPass = (String)params.get("jrs.confirm_new_password");
		if(uid == null || uid.trim().length() == 0)
			return JSvrResource.getMessage("SLT_ERR_69");
		if(isEnc){
			uid = new String(Base64.decode(swapAndReverse(uid)), "ISO-8859-1");
		}
		if(isEnc){
			if(oldPass != null && oldPass.trim().length() != 0)
				oldPass = new String(Base64.decode(swapAndReverse(oldPass)), "ISO-8859-1");
			if(newPass != null && newPass.trim().length() != 0)
				newPass = new String(Base64.decode(swapAndReverse(newPass)), "ISO-8859-1");
			if(cfrmPass != null && cfrmPass.trim().length() != 0)
				cfrmPass = new String(Base64.decode(swapAndReverse(cfrmPass)), "ISO-8859-1");
		}
		if((newPass == null && cfrmPass == null) ||
				(newPass != null && cfrmPass != null && newPass.equals(cfrmPass))){
			passStr = authent.changePassword(catalogPath, userName, uid
					, oldPass, newPass);
		}
		else
			passStr = JSvrResource.getMessage("SLT_ERR_70");
		return passStr;
	}
	
	/**
	 * Walks inward from both ends, swapping a pair only when the left index is even, then reverses
	 * the whole string. Example: abcdef swaps positions 0 and 5 to give fbcdea, skips 1 and 4,
	 * swaps 2 and 3 to give fbdcea, and the reversal gives aecdbf.
	 */
	private static String swapAndReverse(String str){
		StringBuffer newSB = new StringBuffer(str);
		int len = newSB.length()-1;
		for(int ix=0;ix<len;ix++, len--){
			if(ix % 2 == 0){
				char buf = newSB.charAt(ix);
				newSB.setCharAt(ix, newSB.charAt(len));
				newSB.setCharAt(len, buf);
			}
		}
		return newSB.reverse().toString();
	}
	
	/**
	 * True if any space-separated User-Agent token starts, ignoring case, with one of the three
	 * client names. Failing that, a non-null options table passes its jrs.is_plain value to
	 * CSUtil.getBoolean with false as the default.
	 */
	public static boolean isJRClient(HttpServletRequest req, Hashtable options){
		boolean bIsJRClient = false;
		String userAgentHeader = req.getHeader("User-Agent");
		if(userAgentHeader != null){
			StringTokenizer st = new StringTokenizer(userAgentHeader, " ");
			while (st.hasMoreTokens()) {
				String tok = st.nextToken().trim();
				if (tok.toLowerCase().startsWith("JRViewer".toLowerCase())
						||tok.toLowerCase().startsWith("JRClient-API".toLowerCase())
						||tok.toLowerCase().startsWith("JRptClient".toLowerCase())){
					bIsJRClient = true;
					break;
				}
			}
		}
		if(!bIsJRClient && options != null){
			bIsJRClient = CSUtil.getBoolean((String)options.get("jrs.is_plain"), false);
		}
		
		return bIsJRClient;
	}
	
	/**
	 * Matches only the client API token, ignoring case; unlike isJRClient, there is no fallback to
	 * an option.
	 */
	public static boolean isClientAPI(HttpServletRequest req, Hashtable options){
		boolean isClientAPI = false;
		String userAgentHeader = req.getHeader("User-Agent");
		if(userAgentHeader != null){
			StringTokenizer st = new StringTokenizer(userAgentHeader, " ");
			while (st.hasMoreTokens()) {
				String tok = st.nextToken().trim();
				if (tok.toLowerCase().startsWith("JRClient-API".toLowerCase())){
					isClientAPI = true;
					break;
				}
			}
		}
		return isClientAPI;
	}
	
	/**
	 * Cuts at the last period, then at the first underscore of what remains; for example
	 * abc_1.html becomes abc_1 and then abc. A null resultID is returned as null.
	 */
	public static String getTempResultKey(String resultID){
		String key = resultID;
		if(key != null){
			int lastPeriod = key.lastIndexOf(".");
			if(lastPeriod >= 0)
				key = key.substring(0, lastPeriod);
			int firstUnderscore = key.indexOf("_");
			if(firstUnderscore >= 0)
				key = key.substring(0, firstUnderscore);
		}
		return key;
	}
	

	/**
	 * Sends a 301 with Location and Content-Location set to url, then a short HTML page that links
	 * to it. It closes out, so nothing more can be written to it afterwards.
	 */
	public static void redirect(HttpServletResponse response, PrintWriter out,
			String url, String text) throws IOException {
		response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
		response.setContentType("text/html");
		response.setHeader("Location", url);
		response.setHeader(CONTENT_LOCATION, url);
		out.println("<html><head><title>"
				+ JSvrResource.getMessage("SLT_PG_125") + "</title>");
		out.println("</head><body><H1>" + JSvrResource.getMessage("SLT_PG_125") + "</H1>");
		out.println(JSvrResource.getMessage("SLT_PG_126") + ":");
		out.println("<a href=\"" + url + "\">" + text + "</a></body></html>");
		out.close();
	}

	/**
	 * Writes the opening table tag, the caption and one header row of cells, and leaves the table
	 * open; the caller adds the data rows and the closing tag.
	 */
	public static void outputHtmlTableHeader(PrintWriter ps, String title,
			String[] headers) throws IOException {
		ps
				.println("<table style=\"font-family:Arial;font-size:10pt;\" bgColor=\"#dcdcdc\" border=\"0\" cellPadding=\"2\" cellSpacing=\"1\" width=100%>");
		ps
				.println("<caption align=\"left\"><b>" + title
						+ "</b></caption><tr bgcolor=\"#000000\">");

		for (int i = 0; i < headers.length; i++) {
			ps
					.print("<td align=\"center\"><b><font color=\"#ECECEC\">"
							+ headers[i] + "</td>");
		}
		ps.println("</tr>");
	}
	
	public static int getResultType(String format, int iReportType)
	{
		return CSUtil.getResultType(format, iReportType);
	}
	
	/**
	 * True only if a file exists at the name with its extension removed by CSUtil.removeExtName
	 * and .pgn appended; a relative name resolves against the working directory.
	 */
	public static boolean hasPageSecurity(String name){
		File f = new File(CSUtil.removeExtName(name) + ".pgn");
		return f.exists();
	}

}
