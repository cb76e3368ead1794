package jet.server.schedule.jrtasks;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import jet.cs.CustomTaskIntf;
import jet.server.crd.ExtCRDInfo;
import jet.server.api.http.HttpUtil;
import jet.server.jrc.JRRemoteCRDManager;
import jet.server.jrserver.JRRptServer;

/**
 * The task that publishes cached report data: it runs the CRDs whose task id is the task's
 * jrs.task_id through the server's CRD manager, with the parameter values of the task's
 * "@name" properties. A run that gives no result fails the task.
 */
public class PublishCRDTask implements CustomTaskIntf {
	private final Properties props;

	public PublishCRDTask(Properties props) {
		this.props = props;
	}

	public String getId() {
		return props.getProperty("jrs.task_id");
	}

	public Runnable getRunnableObj() {
		return new Runnable() {
			public void run() {
				JRRemoteCRDManager manager = ((JRRptServer) HttpUtil.getHttpRptServer()).getCRDManager();
				Hashtable params = new Hashtable();
				for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					if (name.startsWith("@"))
						params.put(name.substring(1), props.getProperty(name));
				}
				Vector failed = new Vector();
				int runs = 0;
				for (Iterator it = manager.getCRDs().iterator(); it.hasNext();) {
					ExtCRDInfo info = (ExtCRDInfo) it.next();
					if (getId() != null && getId().equals(info.getTaskId())) {
						runs++;
						if (!manager.runCRD(info.getId(), params, null, null))
							failed.addElement(info.getCRDKey());
					}
				}
				if (runs == 0)
					throw new IllegalStateException("no CRD has the task id " + getId());
				if (!failed.isEmpty())
					throw new IllegalStateException("CRD runs failed: " + failed);
			}
		};
	}

	public void toProperties(Properties p) {
		p.putAll(props);
	}
}
