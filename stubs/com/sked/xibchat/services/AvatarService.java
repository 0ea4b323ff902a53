// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.services;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sked.xibchat.entities.Account;

/** Paints a solid square whose colour follows the account's jid and avatar value. */
public class AvatarService {
    public Bitmap get(Account account, int size) {
        String key = account.getJid() + "|" + account.getAvatar();
        int h = key.hashCode();
        int colour = Color.rgb((h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }
}
