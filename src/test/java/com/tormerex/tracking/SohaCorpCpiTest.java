/*
 * Checks SohaCorpCpi's static calls against a Robolectric application. The device ID is read from
 * Settings.Secure ANDROID_ID, and sendLogConfirm with an empty URL returns false. getNPPAddress
 * returns a resource file's text, or an empty string when the file is missing.
 */
package com.tormerex.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SohaCorpCpiTest {
	@Test
	public void nativeCallsAnswerAndTheAddressIsReadFromAResource() {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertTrue(SohaCorpCpi.getLibVersion().length() > 0);
		assertEquals("a1b2c3", SohaCorpCpi.getDeviceID(app));
		assertTrue(SohaCorpCpi.sendLogInstall(app, "http://track.example/install"));
		assertFalse(SohaCorpCpi.sendLogConfirm(app, ""));
		assertTrue(SohaCorpCpi.sendLogAction(app, "7", "http://track.example/action"));
		assertTrue(SohaCorpCpi.sendLogClickBanner(app, "c1", "Launch", "p1", "7"));

		// The assertion shows the resource's whole text comes back as is.
		assertEquals("sdk=35", SohaCorpCpi.getNPPAddress("robolectric.properties"));
		assertEquals("", SohaCorpCpi.getNPPAddress("missing.txt"));
	}
}
