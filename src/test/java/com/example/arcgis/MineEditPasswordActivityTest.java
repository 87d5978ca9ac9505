/*
 * Tests MineEditPasswordActivity's form: submit() fills the old, new and confirm fields, then taps
 * the submit button. Empty or mismatched input is rejected with a toast and no navigation. A valid
 * change is sent to the Backend, whose user record the test reads and restores afterwards. A
 * separate test replaces the server with one that answers 200 with no body, and expects the form
 * to treat that as a failure.
 */
package com.example.arcgis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.example.arcgis.activity.MineActivity;
import com.example.arcgis.activity.MineEditPasswordActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class MineEditPasswordActivityTest {

    private MineEditPasswordActivity edit;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        TestSupport.logIn("zhangsan");
        // A fresh activity is built per test, after login, so field contents and toasts do not
        // carry over.
        edit = Robolectric.buildActivity(MineEditPasswordActivity.class).setup().get();
    }

    private EditText field(int id) {
        return (EditText) edit.findViewById(id);
    }

    private void submit(String old, String neu, String confirm) {
        field(R.id.tv_old_password).setText(old);
        field(R.id.tv_new_password).setText(neu);
        field(R.id.tv_resume_password).setText(confirm);
        edit.findViewById(R.id.submit).performClick();
    }

    @Test
    public void emptyOrMismatchedFieldsAreRejected() {
        String please = RuntimeEnvironment.getApplication().getString(R.string.please_input_password);
        submit("", "", "");
        assertEquals(please, ShadowToast.getTextOfLatestToast());
        submit("123456", "abc", "abd");
        assertEquals("两次输入的密码不一致,请修改！", ShadowToast.getTextOfLatestToast());
        // A mismatch also clears the confirm field.
        assertEquals("", field(R.id.tv_resume_password).getText().toString());
        // The third submit expects the same toast text as the first, so resetting ensures the
        // assertion sees a new toast.
        ShadowToast.reset();
        submit("123456", "abc", "");
        assertEquals(please, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void backendChangesPasswordOrRejectsWrongOldOne() {
        // The test reads and changes this record directly, because the server answers password
        // changes from it.
        Backend.User zhangsan = TestSupport.backend().data.users.stream()
                .filter(u -> u.userName.equals("zhangsan")).findFirst().get();
        try {
            submit("wrong", "abc123", "abc123");
            TestSupport.idleUntil(() -> "修改失败！".equals(ShadowToast.getTextOfLatestToast()));
            // A wrong old password must leave the stored password at "123456".
            assertEquals("123456", zhangsan.userPass);
            submit("123456", "abc123", "abc123");
            TestSupport.idleUntil(edit::isFinishing);
            assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
            assertEquals("abc123", zhangsan.userPass);
            assertEquals(MineActivity.class.getName(),
                    shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restores the password so later logins with 123456 still succeed.
            zhangsan.userPass = "123456";
        }
    }

    @Test
    public void emptyReplyIsAFailure() throws Exception {
        Backend.stop();
        // Binds to the port given by the "backend.port" property, so the app's configured address
        // reaches this server instead of the Backend.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.port")), 0);
        empty.createContext("/", exchange -> {
            // Status 200 with length -1 sends headers and no body, which is the empty reply under
            // test.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            submit("123456", "abc123", "abc123");
            TestSupport.idleUntil(() -> "修改失败！".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(edit.isFinishing());
        } finally {
            empty.stop(0);
            // Stops the empty server first so the port is free, then brings the Backend back for
            // other tests.
            TestSupport.backend();
        }
    }
}
