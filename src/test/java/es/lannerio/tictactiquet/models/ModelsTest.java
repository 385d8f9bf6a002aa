/*
 * Tests the model parsers: Ticket, Enrollment and Event built from org.json objects, and Ticket
 * read and written by Gson. Each test forces the default time zone to UTC and restores it
 * afterwards, so the formatted dates do not depend on the machine. The JSON is written with single
 * quotes, which both org.json and Gson's lenient fromJson accept.
 */
package es.lannerio.tictactiquet.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * A full answer shaped like the server's check-in: enrollment with a nested user, event,
     * top-level validation and related items.
     */
    private static final String TICKET = "{'error':false,'code':'F-002',"
            + "'enrollment':{'code_used':true,'code_used_date':1786806000,'units':2,'name':'VIP','area_name':'Platea',"
            + "'user':{'name':'Joan Vidal'}},"
            + "'event':{'id':1,'name':'Festa Major','date':1786806000,'allows_checkout':'1'},"
            + "'validation':{'total':3,'used':1,'pending':2},"
            + "'related':[{'name':'Parking','area_name':'P1','row_name':'A','seat_name':'7'}]}";

    private TimeZone zone;

    @Before
    public void utc() {
        // The zone is saved first so the @After method can put it back for the tests that follow.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void ticketFromJsonReadsTheWholeAnswer() throws Exception {
        Ticket ticket = Ticket.ticketFromJson(new JSONObject(TICKET));

        assertFalse(ticket.getError());
        assertTrue(ticket.getEnrollment().getCodeUsed());
        assertEquals(2, (int) ticket.getEnrollment().getUnits());
        // code_used_date holds seconds since the epoch, formatted as dd/MM/yyyy HH:mm in UTC.
        assertEquals("15/08/2026 15:00", ticket.getEnrollment().getDateUsed());
        assertEquals("Joan Vidal", ticket.getEnrollment().getUser().getName());
        assertEquals("Festa Major", ticket.getEvent().getName());
        assertEquals(1, (int) ticket.getValidation().getUsed());
        // The event object has no validation of its own, so the event's counts must come from the
        // top-level validation.
        assertEquals(2, (int) ticket.getEvent().getValidation().getPending());
    }

    @Test
    public void missingOrMalformedPartsComeBackNull() throws Exception {
        // An error value that is not a boolean makes the whole ticket null.
        assertNull(Ticket.ticketFromJson(new JSONObject("{'error':'maybe'}")));

        // With error true, a non-object enrollment and a null validation still parse. Those parts
        // and the absent event come back null, and the message is kept.
        Ticket bare = Ticket.ticketFromJson(new JSONObject("{'error':true,'message':'no','enrollment':'x','validation':null}"));
        assertEquals("no", bare.getMessage());
        assertNull(bare.getEnrollment());
        assertNull(bare.getEvent());
        assertNull(bare.getValidation());

        // A non-object user and a missing code_used both come back null, and a missing use date
        // formats as epoch zero.
        Enrollment enrollment = Enrollment.enrollmentFromJson(new JSONObject("{'enrollment':{'user':'x'}}"));
        assertNull(enrollment.getUser());
        assertNull(enrollment.getCodeUsed());
        assertEquals("01/01/1970 00:00", enrollment.getDateUsed());
        // A units value that is not a number fails the whole enrollment, not just that field.
        assertNull(Enrollment.enrollmentFromJson(new JSONObject("{'enrollment':{'units':'two'}}")));
    }

    @Test
    public void eventRulesForCheckoutDatesAndTicketLists() throws Exception {
        Event event = Event.eventFromJson(new JSONObject(
                "{'event':{'name':'Expo','date':1786806000,'allows_checkout':'0'},'tickets':['E-001','E-002']}"));
        // allows_checkout "0" forbids check-out, and the event date adds a trailing "h" to the
        // enrollment's format.
        assertFalse(event.isCheckoutAllowed());
        assertEquals("15/08/2026 15:00h", event.getDate());
        assertEquals(2, event.getQrList().size());
        assertNull(event.getValidation());

        // The string "false" still allows check-out, while a missing key does not.
        assertTrue(Event.eventFromJson(new JSONObject("{'event':{'allows_checkout':'false'}}")).isCheckoutAllowed());
        assertFalse(Event.eventFromJson(new JSONObject("{'event':{}}")).isCheckoutAllowed());
        // tickets set explicitly to null makes the event null, though a missing tickets key, as
        // just above, does not.
        assertNull(Event.eventFromJson(new JSONObject("{'event':{},'tickets':null}")));
        // Without an event key there is no event at all.
        assertNull(Event.eventFromJson(new JSONObject("{'validation':{}}")));

        // No events key gives an empty list, order is kept, and one entry that is not an object
        // makes the whole list null.
        assertEquals(0, Event.eventsFromJson(new JSONObject("{}")).size());
        assertEquals("B", Event.eventsFromJson(new JSONObject("{'events':[{'name':'A'},{'name':'B'}]}")).get(1).getName());
        assertNull(Event.eventsFromJson(new JSONObject("{'events':[{'name':'A'},'B']}")));
    }

    @Test
    public void gsonFormKeepsTheTicketThroughARoundTrip() {
        Gson gson = new Gson();
        // Parses, writes and parses again, so every field Gson reads must also survive being
        // written back.
        Ticket ticket = gson.fromJson(gson.toJson(gson.fromJson(TICKET, Ticket.class)), Ticket.class);

        assertEquals("F-002", ticket.getCode());
        assertEquals("VIP", ticket.getEnrollment().getName());
        assertEquals("Joan Vidal", ticket.getEnrollment().getUser().getName());
        // Gson fills the raw seconds directly, and getDateUsed must format them the same way as
        // the JSONObject path.
        assertEquals("15/08/2026 15:00", ticket.getEnrollment().getDateUsed());
        Related related = ticket.getRelated().get(0);
        // The related item keeps its area, row, seat and name through the round trip.
        assertEquals("P1 A 7 Parking", String.join(" ", related.getAreaName(), related.getRowName(),
                related.getSeatName(), related.getName()));
    }
}
