/*
 * Stand-in for the phone's messaging API (JSR 120), which the emulator lacks: only the members
 * that the game and the operator stand-in call.
 */
package javax.wireless.messaging;

/**
 * Lacks JSR 120's getAddress, setAddress and getTimestamp.
 */
public interface Message {
}
