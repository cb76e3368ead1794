package jet.server.api;

/**
 * A version of a report.
 */
public interface ReportVersionRecord extends VersionRecord {
}
