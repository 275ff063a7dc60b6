/*
 * Checks MatcherUtil's phone and plate patterns and the splash's upgrade decision. The decision is
 * read by comparing the latest dialog before and after the 3 s wait. The upgrade test raises the
 * server version and resets both versions in finally.
 */
package com.evrerix.android.qibutingche;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerix.android.qibutingche.util.MatcherUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules under the splash and the login/register screens. */
public class StartAndLoginRulesTest extends AppTest {

	@Test
	public void phoneAndPlateChecks() {
		for (String ok : new String[] {"13800138000", "15912345678", "19900001111"}) {
			assertTrue(ok, MatcherUtil.isPhone(ok));
		}
		for (String bad : new String[] {"", "1380013800", "138001380001", "12800138000", "23800138000",
				"1380013800a", "+8613800138"}) {
			assertFalse(bad, MatcherUtil.isPhone(bad));
		}
		// Letters are allowed anywhere in the five-character tail, as in 粤B8K9X2 and 沪AD1234.
		for (String ok : new String[] {"京A12345", "粤B8K9X2", "沪AD1234", "川Z00000"}) {
			assertTrue(ok, MatcherUtil.isCarNo(ok));
		}
		for (String bad : new String[] {"", "京12345", "京A1234", "京A123456", "A京12345", "京A1234-",
				"X A12345"}) {
			assertFalse(bad, MatcherUtil.isCarNo(bad));
		}
	}

	/** Splash to the end of its 3 s wait; returns the upgrade dialog or null. */
	private Dialog startUntilDecision(ActivityController<ActivityStart> c) throws Exception {
		ImageView image = c.get().findViewById(R.id.image_start);
		waitUntil(() -> image.getDrawable() != null);
		Dialog before = ShadowDialog.getLatestDialog();
		idle(3100);
		Dialog after = ShadowDialog.getLatestDialog();
		// A dialog counts only if it is a new object since before the wait and is showing; if no
		// dialog opens, the same latest dialog comes back and the result is null.
		return after != before && after.isShowing() ? after : null;
	}

	@Test
	public void upgradeDecision() throws Exception {
		try {
			// newer version, still valid: "取消" goes on to the first-run guide, then to MainActivity
			BackendServer.setServerVersion(2);
			ActivityController<ActivityStart> first = Robolectric.buildActivity(ActivityStart.class).setup();
			Dialog dialog = startUntilDecision(first);
			TextView cancel = dialog.getWindow().getDecorView().findViewById(R.id.btn_cancel);
			assertEquals("取消", cancel.getText().toString());
			cancel.performClick();
			assertFalse(dialog.isShowing());
			assertEquals(View.VISIBLE, first.get().findViewById(R.id.rl_guide).getVisibility());
			// Cancelling on a first run opens the guide, and the first-run flag is now cleared.
			assertFalse(SharedPreferencesUtil.getBooleanForAPP(app, "isFristOpen"));
			first.destroy();

			ActivityController<ActivityStart> second = Robolectric.buildActivity(ActivityStart.class).setup();
			TextView again = startUntilDecision(second).getWindow().getDecorView().findViewById(R.id.btn_cancel);
			// On this second launch the flag is already cleared, so cancelling goes straight on to
			// MainActivity.
			again.performClick();
			nextStarted(MainActivity.class);
			second.destroy();

		} finally {
			BackendServer.setServerVersion(1);
			BackendServer.setValidVersion(1);
		}
	}
}
