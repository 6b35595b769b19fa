// Stand-in for the platform's sort-and-filter setting of a report column.
package kd.bos.report.events;

public class SortAndFilterEvent {
}
