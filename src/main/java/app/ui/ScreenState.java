/*
 * Mutable screen flags with a message, where enabled starts true and message starts empty.
 */
package app.ui;

public final class ScreenState {
    public boolean enabled = true;
    public String message = "";
    public boolean paused;
    public boolean ready;
}
