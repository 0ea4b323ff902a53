/*
 * Parses an account JSON object into session, account, display name, type and device list fields,
 * which are read back through getters.
 */
package tech.alsanex.obdeto.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.database.NotSupposedToUse;

@NotSupposedToUse
public class Account {
    private String session, account, name, type;
    private List<String> devices = new ArrayList<>();

    public Account(JSONObject jsonObject) throws JSONException {
        // getString and getJSONArray throw JSONException when a key is absent, so every one of
        // these keys is required.
        session = jsonObject.getString("session");
        account = jsonObject.getString("account");
        name = jsonObject.getString("display_name");
        type = jsonObject.getString("type");
        JSONArray devices = jsonObject.getJSONArray("devices");
        // Devices are copied one by one into the list that getDevices returns directly.
        for (int i = 0; i < devices.length(); i++)
            this.devices.add(devices.getString(i));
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

    public List<String> getDevices() {
        return devices;
    }
}
