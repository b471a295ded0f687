/*
 * Parses JSON shaped like the server's with Gson and checks what the domain classes derive from
 * it. It covers feature lookup and the emergency contact rule on User, the merge of a Ping and a
 * TripPoint into a SinglePing, and the degree carry in MapUtil's coordinate text.
 */
package ie.velvinor.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.net.model.Ping;
import ie.velvinor.delphinus.net.model.TripPoint;
import ie.velvinor.delphinus.util.MapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the domain classes hold, on the JSON the server sends. */
@RunWith(RobolectricTestRunner.class)
public class DomainRulesTest {

    private final Gson gson = new Gson();

    @Test
    public void aUserHasTheFeaturesTheServerGaveAndNeedsAnActiveContact() {
        User user = gson.fromJson("{\"features\":{\"weather\":{\"name\":\"safetrx.FEATURE_WEATHER\",\"order\":1}},"
                + "\"ices\":[{\"name\":\"Off\",\"active\":false}]}", User.class);
        // The lookup goes by the feature's name field, not by the key weather it is stored under.
        assertEquals("safetrx.FEATURE_WEATHER", user.getFeature("safetrx.FEATURE_WEATHER").getName());
        assertNull(user.getFeature("safetrx.FEATURE_SAILING"));
        // The only contact is inactive, so there is no valid one; activating it through the
        // returned list flips the answer.
        assertFalse(user.hasValidEmergencyContact());

        user.getIces().get(0).setActive(true);
        assertTrue(user.hasValidEmergencyContact());
    }

    @Test
    public void aSyncedPointBecomesAPingOfItsTrip() {
        Ping ping = gson.fromJson("{\"tripId\":\"T1\",\"transId\":\"X9\"}", Ping.class);
        TripPoint point = gson.fromJson("{\"latitude\":\"53.3\",\"longitude\":\"-6.2\",\"dateTime\":\"01/06/2026 10:00:00 +0000\"}", TripPoint.class);
        // The trip and transaction ids come from the Ping, and the position and time from the
        // point, all kept as the same strings.
        SinglePing single = point.toDomainSinglePing(ping);
        assertEquals("T1", single.getTripId());
        assertEquals("X9", single.getTransId());
        assertEquals("53.3", single.getLatitude());
        assertEquals("01/06/2026 10:00:00 +0000", single.getDateTime());
        assertEquals("-6.2", point.toDomainTripPoint().getLongitude());
    }

    @Test
    public void minutesThatRoundUpToADegreeAreCarriedIntoTheDegrees() {
        // 53.999999 gives 53 degrees and 59.99994 minutes, which round to 60.00 at two places;
        // that carries over to 54°00.00'N.
        assertEquals("54\u00B000.00'N", MapUtil.decimalToDDM(53.999999, true, "N", "S", "E", "W"));
    }
}
