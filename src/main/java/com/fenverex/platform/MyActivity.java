/*
 * Empty FragmentActivity subclass that adds nothing to the support-library base.
 */
package com.fenverex.platform;

import android.support.v4.app.FragmentActivity;

public class MyActivity extends FragmentActivity {
}
