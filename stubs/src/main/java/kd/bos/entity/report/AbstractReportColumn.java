// Stand-in for the platform's report column base.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
