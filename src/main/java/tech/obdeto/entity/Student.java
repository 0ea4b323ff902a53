/*
 * Holds a student's identity and class placement, and defines the kinds of choice a student can
 * make, each with a display title. Only klass and section have setters here; id, username and name
 * have no writer in this class and keep their defaults of 0 and null.
 */
package tech.obdeto.entity;

public class Student {
    private int id;
    private String username;
    private String klass;
    private String section;
    private String name;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getKlass() {
        return klass;
    }

    public String getSection() {
        return section;
    }

    public void setKlass(String klass) {
        this.klass = klass;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Six kinds of choice: class, section, and a route and a stop for each of the morning and
     * evening slots.
     */
    public enum Type {
        KLASS, SECTION, MORNING_ROUTE, EVENING_ROUTE, MORNING_STOP, EVENING_STOP;

        public String getTitle() {
            // Starting from an empty string keeps the result non-null for any constant the switch
            // does not list. All six constants have a case, so, for example, EVENING_STOP yields
            // "Evening Stop".
            String title = "";
            switch (this) {
                case KLASS:
                    title = "My Class";
                    break;
                case SECTION:
                    title = "My Section";
                    break;
                case MORNING_ROUTE:
                    title = "Morning Route";
                    break;
                case EVENING_ROUTE:
                    title = "Evening Route";
                    break;
                case MORNING_STOP:
                    title = "Morning Stop";
                    break;
                case EVENING_STOP:
                    title = "Evening Stop";
                    break;
            }
            return title;
        }
    }
}
