/*
 * Binds a list of chat Message objects to notice rows in a RecyclerView, showing each message's
 * body and how long ago it was sent under a fixed sender name. The list is kept by reference, so
 * the caller must notify the adapter after changing it.
 */
package tech.alsanex.obdeto.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sked.xibchat.entities.Message;
import com.sked.xibchat.utils.UIHelper;

import java.util.List;

import tech.alsanex.obdeto.R;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeItemViewHolder> {
    private Context context;
    private List<Message> messages;

    public NoticeAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public NoticeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without a parent, because RecyclerView attaches item views itself
        // when laying them out.
        View itemView = LayoutInflater.from(context).inflate(R.layout.notice, null);
        return new NoticeItemViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(NoticeItemViewHolder holder, int position) {
        Message message = messages.get(position);
        // Every notice is shown as coming from Admin, whatever the message's sender.
        holder.name.setText("Admin");
        holder.body.setText(message.getBody());
        // UIHelper builds the relative time from the message's merged sent timestamp.
        String formattedTime = UIHelper.readableTimeDifferenceFull(context, message.getMergedTimeSent());
        holder.date.setText(formattedTime);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class NoticeItemViewHolder extends RecyclerView.ViewHolder {
        private TextView name, body, date;

        NoticeItemViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            body = itemView.findViewById(R.id.notification);
            date = itemView.findViewById(R.id.date);
        }
    }
}
