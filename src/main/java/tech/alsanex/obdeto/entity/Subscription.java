package tech.alsanex.obdeto.entity;

/**
 * A route and the stop on it that the user rides in one slot.
 */
public class Subscription {
    private Route route;
    private Stop stop;

    public Subscription() {
    }

    public Subscription(Route route, Stop stop) {
        this.route = route;
        this.stop = stop;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }
}
