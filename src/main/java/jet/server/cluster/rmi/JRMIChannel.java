/*
 * Carries cluster traffic between members over RMI. startup() binds a local Endpoint that forwards
 * incoming messages and requests to the MessageReceiver, and each send looks up the destination's
 * endpoint in that member's registry on every call. One-way messages go out on the caller's
 * thread. Requests run on a cached thread pool, so several members are asked at once while the
 * caller waits on Futures. verifyView() pings the candidates to build the view of reachable
 * members and of those that share memory; startup() must run before any request, and shutdown()
 * stops the pool and unbinds.
 */
package jet.server.cluster.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jet.server.api.cluster.ClusterException;
import jet.server.cluster.ClusterEnv;
import jet.server.cluster.core.JRMemberService;
import jet.server.cluster.core.JRMessage;
import jet.server.cluster.core.JRView;
import jet.server.cluster.core.MembershipListener;
import jet.server.cluster.core.MessageReceiver;
import jet.server.jrc.JRMember;
import jet.server.log.ServiceLogger;
import jet.server.rmi.RemoteObjectFactory;

/**
 * Messages, requests and view checks between members over RMI. The local endpoint is bound in
 * the server's RMI registry under NAME; the other members' endpoints are found in theirs, at
 * JRMember.getHost() and getPort().
 */
public class JRMIChannel {
	/**
	 * The same binding name is used on every member, which is how lookup() finds a remote endpoint
	 * from only its host and port.
	 */
	public static final String NAME = JRMIChannel.class.getName();

	/** A member's endpoint. */
	public interface RemoteChannel extends Remote {
		void handleMessage(JRMessage msg) throws RemoteException;

		Serializable handleRequest(JRMessage msg) throws RemoteException;

		/** Answers whether the member is a shared-memory member. */
		boolean ping() throws RemoteException;
	}

	private final JRMember local;
	private final MessageReceiver receiver;
	private final JRMemberService memberService;
	/**
	 * Set by startup() and cleared by shutdown(), both synchronized; a null pool, before startup
	 * or after shutdown, is what submit() reports as not started.
	 */
	private Endpoint endpoint;
	private ExecutorService pool;

	public JRMIChannel(JRMember local, MessageReceiver receiver, MembershipListener listener, JRMemberService memberService) {
		this.local = local;
		this.receiver = receiver;
		this.memberService = memberService;
	}

	/** Binds the local endpoint. */
	public synchronized void startup() throws ClusterException {
		try {
			// The shared-memory flag is read once here, and ping() answers with this copy until
			// the next startup.
			endpoint = new Endpoint(receiver, ClusterEnv.isShareMemory());
			RemoteObjectFactory.bind(NAME, endpoint);
			// The pool is made only after the bind succeeds, so a failed startup starts no
			// threads; a cached pool grows with the number of requests in flight.
			pool = Executors.newCachedThreadPool();
		} catch (Exception e) {
			throw new ClusterException(e);
		}
	}

	/** Unbinds the local endpoint. */
	public synchronized void shutdown() throws ClusterException {
		// The pool goes first, so shutdownNow() interrupts requests still waiting on remote
		// members before the endpoint disappears.
		if (pool != null)
			pool.shutdownNow();
		pool = null;
		if (endpoint != null) {
			// Unbinding and unexporting are tried independently; a failure of either is only
			// logged, so the endpoint field is still cleared.
			try {
				LocateRegistry.getRegistry(local.getHost(), local.getPort()).unbind(NAME);
			} catch (Exception e) {
				ServiceLogger.logDebug("JRMIChannel:: unbind: " + e, 5);
			}
			try {
				// With force true the endpoint is unexported even while remote calls on it are in
				// progress.
				java.rmi.server.UnicastRemoteObject.unexportObject(endpoint, true);
			} catch (Exception e) {
				ServiceLogger.logDebug("JRMIChannel:: unexport: " + e, 5);
			}
			endpoint = null;
		}
	}

	/**
	 * The view of the group's members that answer over RMI, less the suspects; the local member is
	 * always in it. The old view is returned when nothing changed.
	 */
	public JRView verifyView(JRView oldView, Set suspects, JRView groupView) throws ClusterException {
		List members = new ArrayList();
		List shared = new ArrayList();
		// Without a group view only the local member is considered, and the result is a view of
		// just that member.
		List candidates = groupView == null ? new ArrayList() : groupView.getMembers();
		if (!candidates.contains(local))
			candidates.add(local);
		for (Iterator it = candidates.iterator(); it.hasNext();) {
			JRMember m = (JRMember) it.next();
			// The local member is never pinged or dropped as a suspect; whether it shares memory
			// comes from ClusterEnv directly.
			if (m.equals(local)) {
				members.add(m);
				if (ClusterEnv.isShareMemory())
					shared.add(m);
				continue;
			}
			// Suspects are left out without being pinged.
			if (suspects != null && suspects.contains(m))
				continue;
			try {
				// A member that answers is kept whatever ping() returns; the answer only decides
				// whether it is also listed as sharing memory. Any failure to look it up or call
				// it drops it from the view.
				if (lookup(m).ping())
					shared.add(m);
				members.add(m);
			} catch (Exception e) {
				ServiceLogger.logDebug("JRMIChannel:: member does not answer: " + m + ": " + e, 4);
			}
		}
		boolean merge = groupView != null && groupView.isMergeView();
		// Members must match in order, while shared members are compared as sets. For example,
		// with old view [A,B] and shared {A}: if B no longer answers, members become [A] and a new
		// view is built; if both answer and only A shares memory, oldView itself is returned. A
		// merge view always yields a new view.
		if (oldView != null && !merge && oldView.getMembers().equals(members)
				&& oldView.getSharedMemoryMembers().containsAll(shared)
				&& shared.containsAll(oldView.getSharedMemoryMembers()))
			return oldView;
		JRView view = new JRView(members, merge);
		for (Iterator it = shared.iterator(); it.hasNext();)
			view.addSharedMemoryMember((JRMember) it.next());
		return view;
	}

	private RemoteChannel lookup(JRMember m) throws Exception {
		return (RemoteChannel) RemoteObjectFactory.getRemoteObject(m.getHost(), m.getPort(), NAME);
	}

	/**
	 * Resolves a destination id against the member service's current view; an id not in it is an
	 * error rather than a skipped send.
	 */
	private JRMember member(int id) throws ClusterException {
		JRMember m = (JRMember) memberService.getView().getMemberById(id);
		if (m == null)
			throw new ClusterException("JRMIChannel:: no member " + id + " in the view");
		return m;
	}

	/** The members of the list (ids), or all members but the local one for null. */
	private List dests(List ids) throws ClusterException {
		List l = new ArrayList();
		if (ids == null) {
			for (Iterator it = memberService.getView().getMembers().iterator(); it.hasNext();) {
				JRMember m = (JRMember) it.next();
				if (!m.equals(local))
					l.add(m);
			}
		} else {
			for (Iterator it = ids.iterator(); it.hasNext();) {
				// Ids may be any Number; ids not in the view and the local id are skipped
				// silently, so the result can be empty.
				int id = ((Number) it.next()).intValue();
				JRMember m = (JRMember) memberService.getView().getMemberById(id);
				if (m != null && !m.equals(local))
					l.add(m);
			}
		}
		return l;
	}

	public void sendMessage(JRMessage msg) throws ClusterException {
		try {
			lookup(member(msg.getDest())).handleMessage(msg);
		} catch (ClusterException e) {
			// Rethrown as is, so the no-member error from member() is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new ClusterException(e);
		}
	}

	public void castMessage(JRMessage msg) throws ClusterException {
		castMessage(null, msg);
	}

	/** Sends to each member in turn; a member that fails is logged and the others still get it. */
	public void castMessage(List destIds, JRMessage msg) throws ClusterException {
		// Members are sent to one after another on the caller's thread, each call waiting for the
		// remote handleMessage to return.
		for (Iterator it = dests(destIds).iterator(); it.hasNext();) {
			JRMember m = (JRMember) it.next();
			try {
				lookup(m).handleMessage(msg);
			} catch (Exception e) {
				ServiceLogger.logError("JRMIChannel:: cannot send " + msg + " to " + m + ": " + e, 4);
			}
		}
	}

	/** The answer of msg's destination; a timeout of 0 or less waits without limit. */
	public Object sendRequest(JRMessage msg, long timeout) throws ClusterException {
		final JRMember m = member(msg.getDest());
		return await(submit(m, msg), timeout, m);
	}

	public List castRequest(JRMessage msg, long timeout) throws ClusterException {
		return castRequest(null, msg, timeout);
	}

	/** The answers of the members, in their order; a member that fails gives no answer. */
	public List castRequest(List destIds, JRMessage msg, long timeout) throws ClusterException {
		List ms = dests(destIds);
		// All requests are submitted before any is awaited, so the members work in parallel. Each
		// await's timeout starts when that wait begins, so later members also get the time spent
		// waiting on earlier ones.
		List futures = new ArrayList();
		for (Iterator it = ms.iterator(); it.hasNext();)
			futures.add(submit((JRMember) it.next(), msg));
		List answers = new ArrayList();
		for (int i = 0; i < futures.size(); i++) {
			try {
				answers.add(await((Future) futures.get(i), timeout, (JRMember) ms.get(i)));
			} catch (ClusterException e) {
				ServiceLogger.logError(e);
			}
		}
		return answers;
	}

	/**
	 * The first non-null answer in the members' order; with fastReturn, the first to arrive.
	 */
	public Object castRequestAndReturnFirstResult(List destIds, JRMessage msg, boolean fastReturn, long timeout)
			throws ClusterException {
		List ms = dests(destIds);
		List futures = new ArrayList();
		for (Iterator it = ms.iterator(); it.hasNext();)
			futures.add(submit((JRMember) it.next(), msg));
		// A timeout of 0 or less sets no deadline; the loop then ends only when every future is
		// done or a non-null answer is found.
		long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		try {
			while (!futures.isEmpty() && System.currentTimeMillis() < end) {
				for (int i = 0; i < futures.size(); i++) {
					Future f = (Future) futures.get(i);
					// Without fastReturn only the head of the list is checked, so answers are
					// taken in member order. For example, with members [B,C] where C answers "x"
					// first, the loop waits on B. If B answers null it is removed, the index steps
					// back, and C, now the head, is checked in the same pass and "x" is returned.
					if (!fastReturn && i > 0)
						break;
					if (!f.isDone())
						continue;
					// Removing the future and stepping the index back keeps the next future at the
					// same position.
					futures.remove(i--);
					try {
						Object o = f.get();
						if (o != null)
							return o;
					} catch (Exception e) {
						ServiceLogger.logDebug("JRMIChannel:: no answer: " + e, 4);
					}
				}
				// Polls every 5 ms; the deadline is checked only between passes.
				Thread.sleep(5);
			}
		} catch (InterruptedException e) {
			throw new ClusterException(e);
		} finally {
			// Whether an answer was found, the deadline passed or the thread was interrupted,
			// requests still running are cancelled with interruption.
			for (Iterator it = futures.iterator(); it.hasNext();)
				((Future) it.next()).cancel(true);
		}
		// Null when no member gave a non-null answer before the deadline.
		return null;
	}

	private Future submit(final JRMember m, final JRMessage msg) throws ClusterException {
		// Reads the field once, so a concurrent shutdown() cannot null it between the check and
		// the submit.
		ExecutorService p = pool;
		if (p == null)
			throw new ClusterException("JRMIChannel:: not started");
		return p.submit(new Callable() {
			public Object call() throws Exception {
				// The remote endpoint is looked up inside the task, so a slow or failed lookup
				// also counts against the caller's timeout.
				return lookup(m).handleRequest(msg);
			}
		});
	}

	private Object await(Future f, long timeout, JRMember m) throws ClusterException {
		try {
			// On a timeout, a failed remote call or an interrupt, the task is cancelled and the
			// cause is wrapped with the member named.
			return timeout > 0 ? f.get(timeout, TimeUnit.MILLISECONDS) : f.get();
		} catch (Exception e) {
			f.cancel(true);
			throw new ClusterException(new Exception("request to " + m + " failed: " + e, e));
		}
	}

	/** The local endpoint: hands what arrives to the receiver. */
	static class Endpoint implements RemoteChannel {
		private final MessageReceiver receiver;
		private final boolean shareMemory;

		Endpoint(MessageReceiver receiver, boolean shareMemory) {
			this.receiver = receiver;
			this.shareMemory = shareMemory;
		}

		public void handleMessage(JRMessage msg) {
			// Runs on the RMI thread that took the call, so the sender blocks until the receiver
			// returns.
			receiver.handleMessage(msg);
		}

		public Serializable handleRequest(JRMessage msg) {
			return receiver.handleRequest(msg);
		}

		public boolean ping() {
			return shareMemory;
		}
	}
}
