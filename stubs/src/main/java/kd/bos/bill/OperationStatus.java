// Stand-in for the platform's status a bill card opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
