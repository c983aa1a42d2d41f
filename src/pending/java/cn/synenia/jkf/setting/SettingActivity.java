// Placeholder so that MainActivity compiles until issue 12 [settings] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package cn.synenia.jkf.setting;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {
}
