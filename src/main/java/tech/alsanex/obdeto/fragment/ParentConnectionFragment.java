/*
 * Lists six student groupings (class, section, morning and evening route, morning and evening
 * stop) and opens StudentsActivity for the tapped one. Rows are built as in the account settings
 * list, from a label and an icon id at each index. On a tap, the row position is used as an index
 * into Student.Type.values(). The chosen constant's ordinal is sent as an int extra under
 * StudentsActivity.KEY_TYPE, so the labels must stay in the same order as the Student.Type
 * constants.
 */
package tech.alsanex.obdeto.fragment;

import android.content.Context;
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

import tech.alsanex.obdeto.BaseActivity;
import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.activity.StudentsActivity;
import tech.alsanex.obdeto.entity.Student;

/**
 * A simple {@link Fragment} subclass.
 */
public class ParentConnectionFragment extends Fragment {

    /**
     * Read by index in a loop with a fixed bound of 6, so items and icons both need at least six
     * entries. Every row uses the same drawable.
     */
    private String[] items = {"My Class", "My Section", "Morning Route", "Evening Route",
            "Morning Stop",
            "Evening Stop"};
    private int[] icons = {R.drawable.ic_people_black_24dp, R.drawable.ic_people_black_24dp,
            R.drawable.ic_people_black_24dp, R.drawable.ic_people_black_24dp,
            R.drawable.ic_people_black_24dp, R.drawable.ic_people_black_24dp};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_parent_connection, container, false);
        List<HashMap<String, String>> aList = new ArrayList<>();

        // The bound is a literal rather than items.length. Removing an entry throws
        // ArrayIndexOutOfBoundsException, and adding one leaves it out of the list.
        for (int i = 0; i < 6; i++) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("title", items[i]);
            hm.put("icon", Integer.toString(icons[i]));
            aList.add(hm);
        }
        // Paired by index: "icon" goes to flagparent and "title" goes to parenttxt. This is the
        // same pairing as the account settings list, with the keys listed in the other order.
        String[] from = {"icon", "title"};
        int[] to = {R.id.flagparent, R.id.parenttxt};
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), aList, R.layout.parent_conec_lay,
                from, to);
        ListView listView = rootView.findViewById(R.id.parents_connect);
        listView.setAdapter(adapter);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                // The position is used directly as an ordinal. For example, tapping the third row
                // gives position 2, which selects values()[2]; that constant must be MORNING_ROUTE
                // for "Morning Route" to open the right list. A position past the last constant
                // throws ArrayIndexOutOfBoundsException, and a constant with no case starts
                // nothing.
                switch (Student.Type.values()[position]){
                    case KLASS:
                        Intent klassIntent = new Intent(getActivity(),
                                StudentsActivity.class);
                        // The type travels as an int ordinal, not as the enum, so the value stays
                        // meaningful only while the constant order is unchanged.
                        klassIntent.putExtra(StudentsActivity.KEY_TYPE, Student.Type.KLASS.ordinal());
                        startActivity(klassIntent);
                        break;
                    case SECTION:
                        Intent sectionIntent = new Intent(
                                getActivity(),
                                StudentsActivity.class);
                        sectionIntent.putExtra(StudentsActivity.KEY_TYPE, Student.Type.SECTION.ordinal());
                        startActivity(sectionIntent);
                        break;
                    case MORNING_ROUTE:
                        Intent morningRouteIntent = new Intent(getActivity(), StudentsActivity.class);
                        morningRouteIntent.putExtra(StudentsActivity.KEY_TYPE, Student.Type.MORNING_ROUTE.ordinal());
                        startActivity(morningRouteIntent);
                        break;
                    case EVENING_ROUTE:
                        Intent eveningRouteIntent = new Intent(
                                getActivity(),
                                StudentsActivity.class);
                        eveningRouteIntent.putExtra(StudentsActivity.KEY_TYPE, Student.Type.EVENING_ROUTE.ordinal());
                        startActivity(eveningRouteIntent);
                        break;
                    case MORNING_STOP:
                        Intent morningStopIntent = new Intent(getActivity(), StudentsActivity.class);
                        morningStopIntent.putExtra(StudentsActivity.KEY_TYPE, Student.Type.MORNING_STOP.ordinal());
                        startActivity(morningStopIntent);
                        break;
                    case EVENING_STOP:
                        Intent eveningStopIntent = new Intent(getActivity(), StudentsActivity.class);
                        eveningStopIntent.putExtra(StudentsActivity.KEY_TYPE, Student.Type.EVENING_STOP.ordinal());
                        startActivity(eveningStopIntent);
                        break;
                }
            }
        };
        listView.setOnItemClickListener(itemClickListener);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the hosting context is not a BaseActivity.
        BaseActivity activity = (BaseActivity) context;
    }

}
