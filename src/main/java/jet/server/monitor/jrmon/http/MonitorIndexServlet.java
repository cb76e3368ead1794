/*
 * Serves the monitor's single HTML page, which the browser reloads at the refresh interval. A
 * request carrying action and taskID, while a task monitor runs, stops or kills that task and
 * redirects back. action=logout ends the session and redirects. Otherwise the page shows the user,
 * the counters, the four task lists (optionally filtered by a user parameter) and a table of
 * per-report statistics. All of these are read from the current task monitor at request time.
 */
package jet.server.monitor.jrmon.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jet.server.monitor.api.UserSession;
import jet.server.monitor.api.task.TaskInfo;
import jet.server.monitor.api.task.TaskStatistic;
import jet.server.monitor.jrmon.JRMonitorService;
import jet.server.monitor.jrmon.MonitorEnv;
import jet.server.monitor.jrmon.task.JRTaskMonitor;

/**
 * The monitor's web entry (monitor/index.jsp): the task monitor's counters, its task lists and the
 * per-report statistics. action=stop or action=kill with taskID stops or kills a task.
 */
public class MonitorIndexServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final JRHttpUserSessionManager sessions;

	public MonitorIndexServlet(JRHttpUserSessionManager sessions) {
		this.sessions = sessions;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// POST and GET run the same code, so a form may use either method.
		doGet(req, res);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		JRMonitorService service = JRMonitorService.getCurrent();
		JRTaskMonitor tm = service == null ? null : service.getTaskMonitor();
		String action = req.getParameter("action");
		String taskID = req.getParameter("taskID");
		// An unknown task id is ignored, but the redirect still happens; the redirect URL has no
		// action, so a reload never repeats it.
		if (tm != null && action != null && taskID != null) {
			TaskInfo ti = tm.getTask(taskID);
			if (ti != null && "stop".equals(action))
				tm.stopTask(ti);
			else if (ti != null && "kill".equals(action))
				tm.killTask(ti);
			res.sendRedirect("index.jsp");
			return;
		}
		// Checked after the task actions, and it needs no task monitor, so logout works even while
		// none runs.
		if ("logout".equals(action)) {
			sessions.logout(req);
			res.sendRedirect("index.jsp");
			return;
		}

		String enc = MonitorEnv.getOutputEncoding();
		res.setContentType("text/html; charset=" + (enc == null ? "UTF-8" : enc));
		PrintWriter out = res.getWriter();
		out.println("<html><head><title>Report server monitor</title>");
		// Converts milliseconds to seconds, with a minimum of 1: 5000 ms gives 5, while 400 ms
		// gives 0 and is raised to 1.
		out.println("<meta http-equiv=\"refresh\" content=\"" + Math.max(1, MonitorEnv.getDefaultRefreshInterval() / 1000)
				+ "\"></head><body>");
		out.println("<h1>Report server monitor</h1>");
		if (MonitorEnv.getShowVirtualApplianceWelcomePage())
			out.println("<p id=\"welcome\">Welcome to the report server appliance.</p>");
		UserSession us = sessions.getUserSession(req);
		out.print("<p>User " + esc(MonitorEnv.getUser(req)));
		// The login time appears only when a session exists and the setting asks for it.
		if (us != null && MonitorEnv.isDisplayUserLastLoginTime())
			out.print(", logged in " + time(us.getLoginTime()));
		out.println(" (<a href=\"index.jsp?action=logout\">log out</a>). Report server "
				+ esc(MonitorEnv.getAdminAddress()) + ".</p>");
		// Without a task monitor, the page ends after the user line.
		if (tm == null) {
			out.println("<p>The task monitor has not started.</p></body></html>");
			return;
		}

		out.println("<h2>Counters</h2><table border=\"1\">");
		row(out, "Waiting", tm.getWaitingRptNums());
		row(out, "Running", tm.getRunningRptNums());
		row(out, "Finished", tm.getFinishedRptNums());
		row(out, "Failed", tm.getAllFailedTasks().size());
		row(out, "Finished pages", tm.getFinishedRptPages());
		row(out, "Average processing time (ms)", tm.getAvgProcessTimeByRpt());
		row(out, "Average waiting time (ms)", tm.getAvgWaitTimeByRpt());
		row(out, "Average reports submitted by a user", tm.getAvgSubmitRptNumsByUser());
		out.println("</table>");

		String user = req.getParameter("user");
		// An empty user parameter counts as no filter.
		boolean byUser = user != null && user.length() > 0;
		if (byUser)
			out.println("<p>Tasks of user " + esc(user) + " (<a href=\"index.jsp\">all users</a>)</p>");
		// Only waiting and running tasks get stop and kill links.
		tasks(out, "Waiting", byUser ? tm.getWaitingTasksByUser(user) : tm.getAllWaitingTasks(), true);
		tasks(out, "Running", byUser ? tm.getRunningTasksByUser(user) : tm.getAllRunningTasks(), true);
		tasks(out, "Finished", byUser ? tm.getFinishedTasksByUser(user) : tm.getAllFinishedTasks(), false);
		tasks(out, "Failed", byUser ? tm.getFailedTasksByUser(user) : tm.getAllFailedTasks(), false);

		out.println("<h2>Reports</h2><table border=\"1\"><tr><th>Report</th><th>Runs</th><th>First submitted</th>"
				+ "<th>Last submitted</th><th>Last task</th><th>Last user</th><th>Catalog</th><th>Last pages</th></tr>");
		// One row per report, in the order the task monitor returns them.
		Vector stats = tm.getAllTaskStatistics();
		for (int i = 0; i < stats.size(); i++) {
			TaskStatistic s = (TaskStatistic) stats.elementAt(i);
			out.println("<tr><td>" + esc(s.getReportName()) + "</td><td>" + s.getRunTimes() + "</td><td>"
					+ time(s.getFirstSubmittedTime()) + "</td><td>" + time(s.getLastSubmittedTime()) + "</td><td>"
					+ esc(s.getLastTaskID()) + "</td><td>" + esc(s.getLastUser()) + "</td><td>"
					+ esc(s.getLastCatalogName()) + "</td><td>" + s.getLastPageNumber() + "</td></tr>");
		}
		out.println("</table></body></html>");
	}

	private static void row(PrintWriter out, String name, int value) {
		out.println("<tr><td>" + name + "</td><td>" + value + "</td></tr>");
	}

	/**
	 * Writes one table of tasks; the title shows the count, and each user name links back to this
	 * page filtered by that user.
	 */
	private static void tasks(PrintWriter out, String title, Vector tasks, boolean actions) {
		out.println("<h2>" + title + " tasks (" + tasks.size() + ")</h2><table border=\"1\"><tr><th>Task</th>"
				+ "<th>Report</th><th>User</th><th>Type</th><th>Status</th><th>Submitted</th><th>Started</th>"
				+ "<th>Finished</th><th>Pages</th><th>Information</th>" + (actions ? "<th></th>" : "") + "</tr>");
		for (int i = 0; i < tasks.size(); i++) {
			TaskInfo t = (TaskInfo) tasks.elementAt(i);
			// The id is encoded once and reused in both action links.
			String id = MonitorEnv.encodeEsc(t.getTaskID(), true);
			// The Information column shows the failure details for a task that failed to run, and
			// otherwise its reason.
			out.println("<tr><td>" + esc(t.getTaskID()) + "</td><td>" + esc(t.getReportName()) + "</td><td>"
					+ "<a href=\"index.jsp?user=" + MonitorEnv.encodeEsc(t.getUserName(), true) + "\">"
					+ esc(t.getUserName()) + "</a></td><td>" + esc(t.getTaskType()) + "</td><td>" + t.getTaskStatus()
					+ "</td><td>" + time(t.getSubmittedTime()) + "</td><td>" + time(t.getStartedTime()) + "</td><td>"
					+ time(t.getFinishedTime()) + "</td><td>" + t.getReportPages() + "</td><td>"
					+ esc(t.isFailedToRun() ? t.getFailedInfo() : t.getReason()) + "</td>"
					+ (actions ? "<td><a href=\"index.jsp?action=stop&amp;taskID=" + id + "\">stop</a> "
							+ "<a href=\"index.jsp?action=kill&amp;taskID=" + id + "\">kill</a></td>" : "")
					+ "</tr>");
		}
		out.println("</table>");
	}

	private static String time(long t) {
		// Zero or a negative value means not yet reached and prints empty; a new formatter on each
		// call keeps requests from sharing a SimpleDateFormat, which is not thread-safe.
		return t <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	/**
	 * Escapes the four characters that would break HTML text or a double-quoted attribute; null
	 * becomes an empty string, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	static String esc(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
