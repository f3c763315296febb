package com.microsoft.azure.engagement.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.microsoft.azure.engagement.EngagementConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngagementServiceTest {
    @Test
    public void withoutConnectionStringSpoolsAndSendsNothing() {
        ConfigHolder.setConfiguration(new EngagementConfiguration());
        EngagementService service = Robolectric.buildService(EngagementService.class).create().get();
        SpoolingChannel channel = ((EngagementService.LocalBinder) service.onBind(new Intent())).getChannel();

        XmlElement event = new XmlElement("event");
        event.setAttribute("name", "launch");
        channel.send(event);
        channel.send(new XmlElement("activity"));

        assertEquals("Uninit", channel.state.toString());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("engagement.channel.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "spool"));
        assertEquals("<event name=\"launch\" xmlns=\"urn:ubikod:ermin:0\" />",
                DatabaseUtils.stringForQuery(db, "SELECT xml FROM spool ORDER BY oid LIMIT 1", null));
        db.close();
    }
}
