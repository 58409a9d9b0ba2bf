/*
 * Callback pair that reports success or failure of an operation without passing data.
 */
package ir.landalor;

/**
 * Interface used to report results through method callbacks.
 */
public interface ResultCallback {

	public void onSuccess();

	public void onFailure();

}
