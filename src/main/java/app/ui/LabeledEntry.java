package app.ui;

/**
 * One step of the onboarding tour: a title, its text ({@code url}, shown as the body) and the
 * target to highlight ({@code insetsListener}; null centres the card with no spotlight).
 */
public final class LabeledEntry {
    public final String title;
    public final String url;
    public final InsetsPaddingListener insetsListener;

    public LabeledEntry(String title, String url, InsetsPaddingListener insetsListener) {
        this.title = title;
        this.url = url;
        this.insetsListener = insetsListener;
    }
}
