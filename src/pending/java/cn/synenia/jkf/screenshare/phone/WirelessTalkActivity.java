// Placeholder so that MainActivity compiles until issue 9 [talk] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package cn.synenia.jkf.screenshare.phone;

import androidx.appcompat.app.AppCompatActivity;

public class WirelessTalkActivity extends AppCompatActivity {
}
