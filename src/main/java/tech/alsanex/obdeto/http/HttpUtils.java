package tech.alsanex.obdeto.http;

/**
 * The server's address and the names of its methods. Every request goes to SERVER + method.
 */
public class HttpUtils {
    /**
     * The one server-address setting: the system property "server.url", else this machine.
     */
    public static String SERVER = System.getProperty("server.url", "http://localhost:8080/");

    public static final String METHOD_LOGIN = "login";
    public static final String METHOD_UPDATE_USER_PROP = "update_user_prop";
    public static final String METHOD_CHANGE_PASSWORD = "change_password";
    public static final String METHOD_GET_ROUTE_LIST2SLOT = "get_route_list2slot";
    public static final String METHOD_GET_STOP_LIST = "get_stop_list";
    public static final String METHOD_GET_ROUTE_PROP = "get_route_prop";
    public static final String METHOD_SUBSCRIBE_ROUTE_STOP_V3 = "subscribe_route_stop_v3";
    public static final String METHOD_GET_PENDING_REQUEST = "get_pending_request";
    public static final String METHOD_GET_LOCATION = "get_location";
    public static final String METHOD_QUERY_USER_LIST = "query_user_list";
    public static final String METHOD_GET_ROUTE_USERS_SET = "get_route_users_set";
    public static final String METHOD_GET_STOP_USERS_SET = "get_stop_users_set";
    public static final String METHOD_UN_SUBSCRIBE_USER = "un_subscribe_user";
}
