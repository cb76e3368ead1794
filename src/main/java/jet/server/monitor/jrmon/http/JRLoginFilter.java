/*
 * Guards every request to the monitor's web server. A session that is already logged in passes
 * straight through. Otherwise the Basic Authorization header is decoded and checked against the
 * report server's administrators, and on success the user is recorded in the session so later
 * requests skip the check. A missing or rejected login gets a 401 with a Basic challenge.
 */
package jet.server.monitor.jrmon.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jet.server.monitor.jrmon.MonitorEnv;

/**
 * Lets a request through when its session is logged in; otherwise logs the user in with HTTP
 * Basic credentials, which the report server must accept as an administrator's.
 */
public class JRLoginFilter implements Filter {
	private final JRHttpUserSessionManager sessions;

	public JRLoginFilter(JRHttpUserSessionManager sessions) {
		this.sessions = sessions;
	}

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		if (sessions.getUserSession(request) == null) {
			String[] cred = basicCredentials(request.getHeader("Authorization"));
			if (cred == null || !MonitorEnv.isAdminUser(MonitorEnv.AUTH_SCHEME_BASIC, cred[0], cred[1])) {
				String realm = MonitorEnv.getActiveRealm();
				// Falls back to realm monitor when no realm is active; the charset parameter asks
				// browsers to send the credentials in UTF-8.
				response.setHeader("WWW-Authenticate", MonitorEnv.AUTH_SCHEME_BASIC + " realm=\""
						+ (realm == null ? "monitor" : realm) + "\", charset=\"UTF-8\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			sessions.login(request, cred[0], MonitorEnv.getActiveRealm());
		}
		chain.doFilter(req, res);
	}

	/** The user and password of a Basic Authorization header, or null. */
	static String[] basicCredentials(String header) {
		// The scheme prefix is compared ignoring case; any other header, or no header at all,
		// yields null.
		if (header == null || !header.regionMatches(true, 0, MonitorEnv.AUTH_SCHEME_BASIC + " ", 0, 6))
			return null;
		String text;
		try {
			text = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// Splits at the first colon, so a decoded admin:pa:ss yields user admin and password
		// pa:ss.
		int colon = text.indexOf(':');
		if (colon < 0)
			return null;
		return new String[] { text.substring(0, colon), text.substring(colon + 1) };
	}
}
