// Placeholder so that MainActivity compiles until issue 8 [tvscreen] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package cn.synenia.jkf.tvscreen;

import androidx.appcompat.app.AppCompatActivity;

public class TvScreenActivity extends AppCompatActivity {
}
