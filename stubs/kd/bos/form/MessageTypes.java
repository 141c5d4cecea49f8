// Plain stand-in of the platform's MessageTypes: the kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Commit
}
