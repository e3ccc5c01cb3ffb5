package app.dispatch;

/**
 * Links a preview card to the screen that hosts it: {@code activity} is the Activity the card
 * reports to (clicks, sync), {@code owner} the object that owns the catalogue store. On the main
 * screen both are the MainActivity.
 */
public final class ChannelProvider {
    public final Object activity;
    public final Object owner;

    public ChannelProvider(Object activity, Object owner) {
        this.activity = activity;
        this.owner = owner;
    }
}
