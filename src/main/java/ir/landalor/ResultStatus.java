/*
 * The constant names are the exact strings the replies carry, as in {"respond":"ERROR"}.
 */
package ir.landalor;

/**
 * Values of the "respond" field in the ad server's replies.
 */
public enum ResultStatus {
    OK, NO_DATA, ERROR
}
