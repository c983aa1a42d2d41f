/*
 * Holds the connected-user list for the whole process. BadgeView and FloatWindowController both
 * read this list directly. setUsers, updateSpeaker and updateLock change the list or its flags,
 * then ask FloatWindowController to refresh the overlay. Building the singleton also builds the
 * controller singleton, so the two share one lifetime.
 */
package floatwindow2;

import app.utils.AppConfig;

import android.content.Context;

import cn.synenia.jkf.connectedmanager.ConnectedUser;

import java.util.ArrayList;
import java.util.List;

public class ConnectedUserManager {

    private Context appContext;
    private FloatWindowController floatWindow;
    private List<ConnectedUser> users = new ArrayList<>();
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a half-built instance.
     */
    private volatile static ConnectedUserManager instance = null;

    /**
     * The context only matters on the first call. Later calls ignore it and return the existing
     * instance.
     */
    public static ConnectedUserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConnectedUserManager.class) {
                if (instance == null) {
                    instance = new ConnectedUserManager(context);
                }
            }
        }
        return instance;
    }

    private ConnectedUserManager(Context context) {
        // Only the application context is stored, so the singleton does not hold on to the
        // caller's context.
        appContext = context.getApplicationContext();
        floatWindow = FloatWindowController.getInstance(context);
    }

    public List<ConnectedUser> getUsers() {
        // This returns the live list, not a copy. Readers see later setUsers and flag updates
        // straight away.
        return users;
    }

    /**
     * A null list is ignored, so the previous users remain listed; an empty one clears them.
     */
    public void setUsers(List<ConnectedUser> users) {
        if (users != null) {
            if (this.users == null) {
                this.users = new ArrayList<>();
            } else {
                this.users.clear();
            }
            // The entries are copied into the manager's own list, so later changes to the caller's
            // list have no effect here.
            this.users.addAll(users);
            if (appContext != null) {
                floatWindow.updateIfAllowed();
            }
        }
    }

    public void updateSpeaker(long speaker) {
        for (ConnectedUser user : users) {
            // A user is marked as speaker only when its client matches and its mode counts as
            // phone mode. Every other user is cleared.
            user.setSpeaker(speaker == user.getClient() && AppConfig.isPhoneMode(user.getClientMode()));
        }
        refreshFloatWindow();
    }

    public void updateLock(long lockClient) {
        for (ConnectedUser user : users) {
            // Every user whose client equals lockClient is marked locked, and all the others are
            // unlocked.
            user.setLock(lockClient == user.getClient());
        }
        refreshFloatWindow();
    }

    /**
     * This goes through updateIfAllowed, which does nothing when the app may not draw overlays.
     */
    public void refreshFloatWindow() {
        if (appContext != null) {
            floatWindow.updateIfAllowed();
        }
    }
}
