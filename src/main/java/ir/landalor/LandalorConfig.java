/*
 * Holds the service name that log messages use as a prefix; it cannot be instantiated.
 */
package ir.landalor;

public abstract class LandalorConfig implements noProguard{
    public static String service_name = "Landalor";

    private LandalorConfig() {
    }
}
