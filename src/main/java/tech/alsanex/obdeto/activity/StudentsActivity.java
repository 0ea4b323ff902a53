/*
 * Shows a list of students grouped by one Student.Type, chosen by an ordinal in the launching
 * intent. The type sets the action bar title and is exposed through getType and getSubtitle for
 * other code to read. Tapping a student opens a chat with that student.
 */
package tech.alsanex.obdeto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import tech.alsanex.obdeto.BaseActivity;
import tech.alsanex.obdeto.ChatActivity;
import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.entity.Student;
import tech.alsanex.obdeto.fragment.StudentsFragment;

public class StudentsActivity extends BaseActivity implements StudentsFragment.OnListFragmentInteractionListener {
    public static final String KEY_TYPE = "type";
    public Student.Type type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra holds an ordinal, so the order of the Student.Type constants matters. A
        // missing extra gives 0, which is KLASS, and an ordinal past the last constant throws.
        type = Student.Type.values()[getIntent().getIntExtra(KEY_TYPE, 0)];
        setContentView(R.layout.activity_students);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(type.getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back, and super still runs afterwards; its result is what gets
        // returned.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    public Student.Type getType() {
        return type;
    }

    @Override
    public void onListFragmentInteraction(Student item) {
        Intent in = new Intent(getApplicationContext(), ChatActivity.class);
        // ChatActivity receives the student's username as userId and the display name as name.
        in.putExtra("userId", item.getUsername());
        in.putExtra("name", item.getName());
        startActivity(in);
    }

    public int getSubtitle() {
        // Morning and evening variants share one subtitle string. Every constant has a case, so
        // the -1 start value is overwritten for any non-null type.
        int sub = -1;
        switch (type) {
            case KLASS:
                sub = R.string.title_students_class;
                break;
            case SECTION:
                sub = R.string.title_students_section;
                break;
            case MORNING_ROUTE:
            case EVENING_ROUTE:
                sub = R.string.title_students_route;
                break;
            case MORNING_STOP:
            case EVENING_STOP:
                sub = R.string.title_students_stop;
                break;
        }
        return sub;
    }
}
