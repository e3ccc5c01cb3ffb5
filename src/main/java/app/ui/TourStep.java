package app.ui;

/**
 * One step of the onboarding tour: a title, its text and the
 * target to highlight ({@code target}; null centres the card with no spotlight).
 */
public final class TourStep {
    public final String title;
    public final String body;
    public final TourTarget target;

    public TourStep(String title, String body, TourTarget target) {
        this.title = title;
        this.body = body;
        this.target = target;
    }
}
