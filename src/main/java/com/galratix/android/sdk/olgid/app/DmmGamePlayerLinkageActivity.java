/*
 * Stores linkage IDs handed over in the launching intent, then hands control to the host app. The
 * "is_sandbox" extra selects one of two paths: the sandbox agent, which also saves a user ID, or
 * the emulator agent, which saves only the unique and secure IDs. Each path logs out first and
 * then saves the values. The activity then starts the launcher intent and finishes, so it never
 * shows its own screen.
 */
package com.galratix.android.sdk.olgid.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galratix.android.sdk.olgid.auth.emulator.DmmOlgIdEmulatorAuthAgent;
import com.galratix.android.sdk.olgid.auth.sandbox.DmmOlgIdSandboxAuthAgent;
import com.galratix.android.util.Util;

public final class DmmGamePlayerLinkageActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();

    // The extra is turned into text and parsed, so a boolean true or the string "true" in any
    // letter case gives true. Any other value gives false, and so does a missing extra.
    boolean isSandbox = (intent.hasExtra(Keys.IS_SANDBOX) ?
      Boolean.valueOf(intent.getExtras().get(Keys.IS_SANDBOX).toString()) : false);

    String uniqueId;
    String secureId;

    if (isSandbox) {
      uniqueId = intent.getStringExtra(Keys.Sandbox.UNIQUE_ID);
      secureId = intent.getStringExtra(Keys.Sandbox.SECURE_ID);

      String userId = intent.getStringExtra(Keys.Sandbox.USER_ID);

      DmmOlgIdSandboxAuthAgent agent = DmmOlgIdSandboxAuthAgent.getInstance(getApplicationContext());
      // Logout comes before the saves. A key that is missing from the intent yields a null from
      // getStringExtra, and that null is what gets saved.
      agent.logout();
      agent.saveUniqueId(uniqueId);
      agent.saveSecureId(secureId);
      agent.saveUserId(userId);

    } else {
      uniqueId = intent.getStringExtra(Keys.Production.UNIQUE_ID);
      secureId = intent.getStringExtra(Keys.Production.SECURE_ID);

      DmmOlgIdEmulatorAuthAgent agent = DmmOlgIdEmulatorAuthAgent.createInstance(getApplicationContext());
      agent.logout();
      agent.saveUniqueId(uniqueId);
      agent.saveSecureId(secureId);
    }

    final Intent appIntent = Util.findLauncherIntent(getApplicationContext());
    startActivity(appIntent);
    // Finishing right after the launch keeps this activity off the back stack.
    finish();

  }

  /**
   * Production and sandbox use different extra names, so a sender must use the set that matches
   * its "is_sandbox" value.
   */
  interface Keys {

    interface Production {

      String UNIQUE_ID = "unique_id";
      String SECURE_ID = "secure_id";

    }

    interface Sandbox {

      String UNIQUE_ID = "sandbox_unique_id";
      String SECURE_ID = "sandbox_secure_id";
      String USER_ID = "sandbox_user_id";

    }

    String IS_SANDBOX = "is_sandbox";

  }

}
