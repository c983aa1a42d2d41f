// Placeholder so that MainActivity compiles until issue 7 [media] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package cn.synenia.jkf.multimedia;

import androidx.appcompat.app.AppCompatActivity;

public class AudioActivity extends AppCompatActivity {
}
