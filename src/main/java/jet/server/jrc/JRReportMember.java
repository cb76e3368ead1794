package jet.server.jrc;

/**
 * A member of the cluster with its count of pending or running reports, for load balancing.
 */
public class JRReportMember extends JRMember {
	private static final long serialVersionUID = 1L;

	private int penddingReports;

	public JRReportMember(int id, String host, int port, String serverName) {
		super(id, host, port, serverName);
	}

	public synchronized int getPenddingReports() {
		return penddingReports;
	}

	public synchronized void setPenddingReports(int n) {
		penddingReports = n;
	}
}
