/*
 * A bare Activity that adds no behaviour beyond the platform class.
 */
package com.fw.luvline.activity;

import android.app.Activity;

public class MainActivity extends Activity {



}
