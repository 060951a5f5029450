package com.lantetia.upraise.platform;

import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;

import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import org.junit.After;
import org.junit.Test;

/**
 * The access gate every BaseWebAction command passes first. A command marked @HasAccess is refused with
 * 400 {errorMessages:{access}} when the plugin role of the signed-in user lacks the permission; with it, the
 * command itself runs (here up to its own licence check).
 */
public class AccessGateTest {

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void okrSettingsCommandNeedsTheManageSettingsPermission() throws Exception {
        TestHost.signIn("alice", false);
        TestHost.signIn("admin", true);
        String path = "/secure/upraise/objectives/URObjectiveCycleAction!DeleteObjectiveCycle.jspa";

        Http.Answer user = Http.postForm(path, "alice", "id=1");
        assertEquals(400, user.status);
        assertEquals("{\"errorMessages\":{\"access\":\"" + text("upraise.cant.manage.okr.settings.action.permission")
                + "\"}}", user.body);

        Http.Answer admin = Http.postForm(path, "admin", "id=1");
        assertEquals(400, admin.status);
        assertEquals("{\"errorMessages\":[\"" + text("upraise.plugin.license.invalid") + "\"]}", admin.body);
    }
}
