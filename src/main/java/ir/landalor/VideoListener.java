/*
 * Callbacks VideoActivity fires when a video finishes, fails to load or is absent.
 */
package ir.landalor;

public interface VideoListener {
	public void OnVideoCompleted();
	public void OnVideoReadFailed();
	public void OnNoVideo();
}
