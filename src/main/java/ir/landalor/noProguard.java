package ir.landalor;

/**
 * Marker for classes whose names and members must survive shrinking and obfuscation.
 */
public interface noProguard {
}
