// Plain stand-in of the platform's OperationStatus: the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
