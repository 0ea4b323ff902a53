/*
 * Shows a three-entry account settings menu and opens the matching screen when an entry is tapped.
 * Each label and drawable id is paired by index into a map, and a SimpleAdapter binds these maps
 * onto the row layout. The tapped row's position then picks which activity to start, so the array
 * order must match the switch cases.
 */
package tech.alsanex.obdeto.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.activity.ChangePasswordActivity;
import tech.alsanex.obdeto.activity.ClassAndSectionActivity;
import tech.alsanex.obdeto.activity.ProfileActivity;

public class AccountSettingFragment extends Fragment {

    /**
     * Labels are positional: indexes 0, 1 and 2 line up with cases 0, 1 and 2 in onItemClick, and
     * with images by the same index.
     */
    private String[] items = {"Change Password", "Edit Profile", "Edit Class and Section"};
    private int[] images = {R.drawable.ic_menu_manage, R.drawable.ic_person_black_24dp,
            R.drawable.ic_group_white_24dp
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_settings, container, false);
        List<HashMap<String, String>> aList = new ArrayList<>();

        // Bounding by the shorter array means a length mismatch drops the trailing rows instead of
        // throwing ArrayIndexOutOfBoundsException.
        for (int i = 0; i < Math.min(items.length,images.length); i++) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("item", "" + items[i]);
            // SimpleAdapter binds strings only. For an ImageView it reads a numeric string as a
            // drawable resource id, so the id is stored as its decimal text.
            hm.put("image", Integer.toString(images[i]));
            aList.add(hm);
        }
        // from and to pair by index: "item" fills parenttxt and "image" fills flagparent.
        String[] from = {"item", "image"};
        int[] to = {R.id.parenttxt, R.id.flagparent};
        SimpleAdapter adapter= new SimpleAdapter(getActivity(), aList,
                R.layout.parent_conec_lay, from, to);
        ListView listView = rootView.findViewById(R.id.account_list);
        listView.setAdapter(adapter);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                // Any position other than 0 to 2 matches no case, so nothing is started.
                switch (position){
                    case 0:
                        Intent changePasswordIntent = new Intent(
                                getActivity(),
                                ChangePasswordActivity.class);
                        startActivity(changePasswordIntent);
                        break;
                    case 1:
                        Intent editProfileIntent = new Intent(getActivity(),
                                ProfileActivity.class);
                        startActivity(editProfileIntent);
                        break;
                    case 2:
                        Intent addClassAndSectionIntent = new Intent(getActivity(), ClassAndSectionActivity.class);
                        startActivity(addClassAndSectionIntent);
                        break;
                }
            }
        };
        listView.setOnItemClickListener(itemClickListener);
        return rootView;
    }
}
