package jet.server.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import jet.cs.CSUtil;

/**
 * The server's log. Errors, events and debug messages go to one file in the logs folder
 * (log.file, by default <home>/logs/server.log), or to standard error before it is set up.
 * Levels run from 1 (most important) to 7 (trace); a message is written when its level is not above
 * the threshold of its kind (log.error.level, log.event.level, log.debug.level).
 * Numbered messages are written as their id and arguments.
 */
public class ServiceLogger {
	public static final int EVENT = 1;
	public static final int ERROR = 2;
	public static final int DEBUG = 4;

	private static int errorLevel = 6;
	private static int eventLevel = 6;
	private static int debugLevel = 3;
	private static File logFile;

	private ServiceLogger() {
	}

	/**
	 * Sets the log file and the thresholds from the settings: log.file, or logs/server.log under
	 * server.home (or monitor.server.bin.path's parent folder).
	 */
	public static synchronized void initErrorLog(Properties props) {
		String file = props.getProperty("log.file");
		if (file == null) {
			String home = props.getProperty("server.home");
			if (home != null)
				file = new File(new File(home, "logs"), "server.log").getPath();
			else if (props.getProperty("monitor.server.bin.path") != null)
				file = new File(new File(props.getProperty("monitor.server.bin.path")).getAbsoluteFile().getParentFile(),
						"logs" + File.separator + "server.log").getPath();
		}
		if (file != null) {
			logFile = new File(file);
			logFile.getParentFile().mkdirs();
		}
		errorLevel = CSUtil.parseInt(props.getProperty("log.error.level"), errorLevel);
		eventLevel = CSUtil.parseInt(props.getProperty("log.event.level"), eventLevel);
		debugLevel = CSUtil.parseInt(props.getProperty("log.debug.level"), debugLevel);
	}

	/** Whether a message of this kind (EVENT, ERROR, DEBUG) and level would be written. */
	public static boolean isLoggable(int logType, int level) {
		switch (logType) {
		case EVENT:
			return level <= eventLevel;
		case ERROR:
			return level <= errorLevel;
		default:
			return level <= debugLevel;
		}
	}

	public static void logError(Throwable t) {
		logError(t, 3);
	}

	public static void logError(Throwable t, int level) {
		if (t == null)
			return;
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		write(ERROR, level, sw.toString().trim());
	}

	public static void logError(String msg) {
		logError(msg, 3);
	}

	public static void logError(String msg, int level) {
		write(ERROR, level, msg);
	}

	public static void logError(int msgId, int level) {
		write(ERROR, level, format(msgId, null));
	}

	public static void logError(int msgId, Object arg, int level) {
		write(ERROR, level, format(msgId, arg));
	}

	public static void logError(int msgId, Object[] args, int level) {
		write(ERROR, level, format(msgId, args));
	}

	public static void logDebug(String msg) {
		logDebug(msg, 6);
	}

	public static void logDebug(String msg, int level) {
		write(DEBUG, level, msg);
	}

	public static void logDebug(int msgId, int level) {
		write(DEBUG, level, format(msgId, null));
	}

	public static void logDebug(int msgId, Object arg, int level) {
		write(DEBUG, level, format(msgId, arg));
	}

	public static void logDebug(int msgId, Object[] args, int level) {
		write(DEBUG, level, format(msgId, args));
	}

	public static void logEvent(int msgId, int level) {
		write(EVENT, level, format(msgId, null));
	}

	public static void logEvent(int msgId, String arg, int level) {
		write(EVENT, level, format(msgId, arg));
	}

	public static void logEvent(int msgId, Object[] args, int level) {
		write(EVENT, level, format(msgId, args));
	}

	private static String format(int msgId, Object arg) {
		StringBuffer sb = new StringBuffer().append('[').append(msgId).append(']');
		if (arg instanceof Object[]) {
			Object[] args = (Object[]) arg;
			for (int i = 0; i < args.length; i++)
				sb.append(i == 0 ? " " : ", ").append(args[i]);
		} else if (arg != null)
			sb.append(' ').append(arg);
		return sb.toString();
	}

	private static synchronized void write(int logType, int level, String msg) {
		if (!isLoggable(logType, level))
			return;
		String kind = logType == ERROR ? "ERROR" : logType == EVENT ? "EVENT" : "DEBUG";
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + kind + "("
				+ level + ") " + msg;
		if (logFile == null) {
			System.err.println(line);
			return;
		}
		try (FileWriter w = new FileWriter(logFile, true)) {
			w.write(line + System.lineSeparator());
		} catch (IOException e) {
			System.err.println(line);
		}
	}
}
