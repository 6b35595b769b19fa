// Stand-in for the platform's compare operators of QFilter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
