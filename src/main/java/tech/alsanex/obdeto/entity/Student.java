/*
 * Holds one student whose fields are filled from JSON through Gson, with SerializedName mapping
 * the keys. id has no annotation, so it comes from a key named id. The Type enum names the
 * groupings a student list can show and gives each one a title and the HttpUtils method to query.
 */
package tech.alsanex.obdeto.entity;

import com.google.gson.annotations.SerializedName;

import tech.alsanex.obdeto.database.NotSupposedToUse;
import tech.alsanex.obdeto.http.HttpUtils;

@NotSupposedToUse
public class Student {
    private int id;
    @SerializedName("user")
    private String username;
    @SerializedName("student_name")
    private String name;
    @SerializedName("student_class")
    private String klass;
    @SerializedName("student_sec")
    private String section;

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
     * StudentsActivity passes these as ordinals in an intent, so reordering or inserting constants
     * changes which type an existing ordinal selects.
     */
    public enum Type {
        KLASS, SECTION, MORNING_ROUTE, EVENING_ROUTE, MORNING_STOP, EVENING_STOP;
        public String getTitle() {
            // Each constant has a case, so the empty default is replaced for any non-null value.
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

        public String getUrl() {
            // Class and section share the user-list query, and each morning/evening pair shares
            // one route or stop query. Nothing here tells morning from evening.
            String url = null;
            switch (this) {
                case KLASS:
                case SECTION:
                    url = HttpUtils.METHOD_QUERY_USER_LIST;
                    break;
                case MORNING_ROUTE:
                case EVENING_ROUTE:
                    url = HttpUtils.METHOD_GET_ROUTE_USERS_SET;
                    break;
                case MORNING_STOP:
                case EVENING_STOP:
                    url = HttpUtils.METHOD_GET_STOP_USERS_SET;
                    break;
            }
            return url;
        }
    }
}
