/*
 * Builds a ParkingMarker from one spot's JSON with getParkingMarker and checks how the shown name
 * is cut at the first comma, that the position comes from the coordinates, and when removal votes
 * make a spot deleted.
 */
package com.garlabex.parkabled.json.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class ParkingMarkerTest {

    private static ParkingMarker spot(String name, String votes) {
        return ParkingMarker.getParkingMarker("{\"id\": \"1\", \"coordinates\": {\"latitude\": 53.3, \"longitude\": -6.2},"
                + " \"metadata\": {\"NAME\": \"" + name + "\", \"NUM_OF_LOCATIONS\": \"2\", \"REMOVAL_VOTES\": \""
                + votes + "\", \"TOTAL_REMOVAL_VOTES_TO_DELETE\": \"3\"}}");
    }

    @Test
    public void theNameDropsWhatComesBeforeTheFirstCommaOnce() {
        ParkingMarker spot = spot("12, Main St, Dublin", "0");
        // Called twice to show that the cut happens only once. The cut name is also written back
        // into the marker's JSON.
        assertEquals(" Main St, Dublin", spot.getName());
        assertEquals(" Main St, Dublin", spot.getName());
        assertTrue(spot.getJSONString().contains("\"NAME\":\" Main St, Dublin\""));
        // When the name starts with a comma, nothing before it is dropped and the name stays as it
        // is.
        assertEquals(",Quay", spot(",Quay", "0").getName());
        assertEquals(new LatLng(53.3, -6.2), spot.getPosition());
    }

    @Test
    public void aSpotIsDeletedOnceItsRemovalVotesReachTheTotal() {
        // A spot with 2 of 3 votes is kept and one with 3 of 3 is deleted; a blank vote count
        // reads as 0 instead of failing.
        assertFalse(spot("a", "2").isDeleted());
        assertTrue(spot("a", "3").isDeleted());
        assertEquals(0, spot("a", " ").getRemovalVoteCount());
    }
}
