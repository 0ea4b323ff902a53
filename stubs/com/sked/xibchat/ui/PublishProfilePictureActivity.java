// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sked.xibchat.entities.Account;
import com.sked.xibchat.xmpp.jid.Jid;

/** Shows the account given in extra "account" with its avatar and a "Publish" button. */
public class PublishProfilePictureActivity extends BoundActivity {
    private static final int AVATAR_SIZE = 96;
    private ImageView avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView jid = new TextView(this);
        jid.setText(givenJid());
        avatar = new ImageView(this);
        Button publish = new Button(this);
        publish.setText("Publish");
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
        layout.addView(jid);
        layout.addView(avatar);
        layout.addView(publish);
        setContentView(layout);
    }

    @Override
    void onBackendConnected() {
        showAvatar();
    }

    private String givenJid() {
        String given = getIntent().getStringExtra("account");
        return given == null ? null : Jid.fromString(given).toBareJid().toString();
    }

    private Account matchingAccount() {
        if (service == null) {
            return null;
        }
        Account account = service.getAccount();
        String given = givenJid();
        if (account == null || given == null
                || !account.getJid().toBareJid().toString().equals(given)) {
            return null;
        }
        return account;
    }

    private void showAvatar() {
        Account account = matchingAccount();
        if (account != null) {
            avatar.setImageBitmap(service.getAvatarService().get(account, AVATAR_SIZE));
        }
    }

    private void publish() {
        Account account = matchingAccount();
        if (account == null) {
            return;
        }
        // No picture is chosen, cropped or uploaded in this stub; pressing Publish only gives the
        // matching account a new random avatar value, redraws it and closes the screen.
        service.publishAvatar(service.getAccount());
        showAvatar();
        finish();
    }
}
