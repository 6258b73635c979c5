// Stand-in for the push service SDK: no push server is reached here. It only gives this install a
// stable device id, as the real service's registration would, so that login can send it.
package push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private final SharedPreferences prefs;

    public PushManager(Context context) {
        prefs = context.getSharedPreferences("push_standin", Context.MODE_PRIVATE);
    }

    /** The id this install is known by; made once and kept. */
    public String getBoardCastId() {
        String id = prefs.getString("id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
