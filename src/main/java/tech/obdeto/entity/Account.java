/*
 * Holds one account's session, account id, display name, type and device list, all read once from
 * a JSON object in the constructor. After that the class only exposes them through getters.
 */
package tech.obdeto.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    private String session;
    private String account;
    private String name;
    private String type;
    private List<String> devices = new ArrayList<String>();

    /**
     * Every key is required, so a missing key aborts construction with a JSONException. The
     * devices keep the order of the JSON array.
     */
    public Account(JSONObject account) throws JSONException {
        this.session = account.getString("session");
        this.account = account.getString("account");
        this.name = account.getString("display_name");
        this.type = account.getString("type");
        JSONArray devices = account.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            this.devices.add(devices.getString(i));
        }
    }

    public String getSession() {
        return session;
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this account's
     * devices.
     */
    public List<String> getDevices() {
        return this.devices;
    }
}
