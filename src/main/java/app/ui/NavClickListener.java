package app.ui;

import android.view.View;

/** The tour card's buttons: 0 skip (on the last step: the exit offered there), 1 back, 2 next. */
public final class NavClickListener implements View.OnClickListener {
    public final TourOverlay tour;
    public final int action;

    public NavClickListener(TourOverlay tour, int action) {
        this.tour = tour;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        TourOverlay tour = this.tour;
        boolean lastStep = tour.stepIndex >= tour.steps.size() - 1;
        switch (action) {
            case 0:
                // On the last step this button carries the closing label; it opens the plans only
                // when the main screen offers them there.
                tour.dismiss(lastStep && tour.mainScreen.activity.tourOffersPlans());
                return;
            case 1:
                if (tour.stepIndex > 0) {
                    tour.stepIndex--;
                    tour.showStep();
                }
                return;
            default:
                if (lastStep) {
                    tour.dismiss(false);
                } else {
                    tour.stepIndex++;
                    tour.showStep();
                }
        }
    }
}
