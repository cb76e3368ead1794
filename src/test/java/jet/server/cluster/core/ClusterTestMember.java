/*
 * Runs a report server in its own JVM and exposes an RPC handler through which a test in another
 * process inspects and drives it: the cluster view, the pending-report count, global NLS labels,
 * running launches and scheduled tasks, and forced exceptions. main starts the server first, then
 * registers the handler, and only then prints READY. A parent process waiting for that line
 * therefore finds the server up and the handler reachable.
 */
package jet.server.cluster.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import jet.server.api.http.HttpUtil;
import jet.server.db.nls.NLSType;
import jet.server.db.nls.TextNLSRecord;
import jet.server.jrc.JRMember;
import jet.server.jrc.resource.nls.NLSManagerImpl;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrserver.JRRptServer;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.storage.StorageException;

/**
 * The second member of ClusterTest, in its own JVM: a report server started as the README starts
 * it, with this object as the RPC handler "ClusterTestMember" through which the test looks at it.
 */
public class ClusterTestMember {
	public static void main(String[] args) throws Exception {
		JRRptServer.main(args);
		RemoteObjectFactory.registerRpcHandler("ClusterTestMember", new ClusterTestMember());
		System.out.println("READY");
	}

	private static JRRptServer server() {
		// The cast is needed because getTaskManager, used by the task methods below, is called on
		// JRRptServer.
		return (JRRptServer) HttpUtil.getHttpRptServer();
	}

	/** The server names of the view, the coordinator first. */
	public String members() {
		StringBuffer b = new StringBuffer();
		// A comma is added only once the buffer holds a name, so two members give "s1,s2" with no
		// leading separator.
		for (Iterator it = ClusterServer.getChannel().getMemberService().getMembers().iterator(); it.hasNext();)
			b.append(b.length() > 0 ? "," : "").append(((JRMember) it.next()).getServerName());
		return b.toString();
	}

	public void setPending(int n) {
		ClusterServer.getMemberService().setPenddingReports(n);
	}

	public String nls(String lang, String key) {
		// Returns null when no LABEL record exists for the key in that language.
		TextNLSRecord r = ((NLSManagerImpl) UserDataToolkit.getNLSManager()).getGlobalNLS(new Locale(lang), NLSType.LABEL_ID, key);
		return r == null ? null : r.getValueText();
	}

	public void addNls(String lang, String key, String value) {
		((NLSManagerImpl) UserDataToolkit.getNLSManager()).addGlobalNLS(new Locale(lang),
				Arrays.asList(new Object[] { new TextNLSRecord(NLSType.LABEL, key, value) }));
	}

	public int localRuns() {
		return server().getTaskManager().getActiveLaunches().size();
	}

	public int activeTasks() {
		return server().getTaskManager().getScheduleTaskManager().getActiveTasks().size();
	}

	public boolean stopActiveTask(String taskId) {
		return server().getTaskManager().getScheduleTaskManager().stopActiveTask(taskId);
	}

	/**
	 * With io true the caller gets an IOException, otherwise a StorageException, so either checked
	 * type can be made to cross the RPC boundary.
	 */
	public void fail(boolean io) throws IOException, StorageException {
		if (io)
			throw new IOException("io");
		throw new StorageException("storage");
	}
}
