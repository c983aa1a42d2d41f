// Placeholder so that MainActivity compiles until issue 13 [float] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package floatwindow2;

import android.content.Context;

import cn.synenia.jkf.connectedmanager.ConnectedUser;

import java.util.ArrayList;
import java.util.List;

public class ConnectedUserManager {
    private static final ConnectedUserManager instance = new ConnectedUserManager();
    private final List<ConnectedUser> users = new ArrayList<>();

    public static ConnectedUserManager getInstance(Context context) {
        return instance;
    }

    public List<ConnectedUser> getUsers() {
        return users;
    }

    public void setUsers(List<ConnectedUser> users) {
    }

    public void refreshFloatWindow() {
    }
}
