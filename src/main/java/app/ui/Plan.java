package app.ui;

/** Um plano do catálogo (teste grátis ou plano pago). */
public final class Plan {
    /** Plan code, e.g. "trial", "monthly". */
    public final String id;
    public final String name;
    public final int priceCents;
    public final int periodDays;
    /** Length in hours; the trial plan uses it for its duration. */
    public final int durationHours;
    public final int devices;
    /** Sort key of the paid plans (SortComparator kind 2): the period in hours, shortest first. */
    public final int weight;

    public Plan(String code, String name, int priceCents, int durationDays, int durationHours, int deviceLimit) {
        this.id = code;
        this.name = name;
        this.priceCents = priceCents;
        this.periodDays = durationDays;
        this.durationHours = durationHours;
        this.devices = deviceLimit;
        this.weight = durationDays * 24 + durationHours;
    }
}
