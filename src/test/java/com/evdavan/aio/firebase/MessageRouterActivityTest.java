/*
 * Starts the push trampoline with a message link in its extra and checks what it opens. route
 * asserts the activity is already finishing once set up and returns the next activity it started,
 * or null. A web link must come back as an ACTION_VIEW intent with the same data string.
 */
package com.evdavan.aio.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push trampoline opens a message's web link and closes itself. */
@RunWith(RobolectricTestRunner.class)
public class MessageRouterActivityTest {

    private Intent route(String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageRouterActivity.class)
                .putExtra(MessageRouterActivity.URI_KEY, uri);
        Activity router = Robolectric.buildActivity(MessageRouterActivity.class, intent).setup().get();
        assertTrue(router.isFinishing());
        return shadowOf(router).getNextStartedActivity();
    }

    @Test
    public void pushOpensItsWebLinkAndOtherwiseJustCloses() {
        Intent open = route("http://news.example/a");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://news.example/a", open.getDataString());
        // With no link the router still has to finish, but it starts nothing.
        assertNull(route(null));
    }
}
