// Placeholder so that MainActivity compiles until issue 11 [controller] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package cn.synenia.jkf.controller;

import androidx.appcompat.app.AppCompatActivity;

public class ControllerActivity extends AppCompatActivity {
}
